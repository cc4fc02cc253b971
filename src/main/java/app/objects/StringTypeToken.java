/*
 * Gson type token for String, used for each text field ObjBoxDeserializer reads.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;

public final class StringTypeToken extends TypeToken<String> {
}
