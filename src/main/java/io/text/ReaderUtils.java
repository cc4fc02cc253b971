/*
 * Reads a Reader to its end into a String, copying chunks of up to 8192 characters until read
 * returns a negative count. The reader is not closed here.
 */
package io.text;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;

public final class ReaderUtils {

    @NotNull
    public static String readAll(@NotNull Reader reader) throws IOException {
        StringWriter buffer = new StringWriter();
        char[] chars = new char[8192];
        int len = 0;
        while ((len = reader.read(chars)) >= 0) {
            buffer.write(chars, 0, len);
        }
        String str = buffer.toString();
        return str;
    }

}
