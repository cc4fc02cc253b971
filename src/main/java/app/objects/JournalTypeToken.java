/*
 * Gson type token for Journal, used when ObjBoxDeserializer reads the journal field.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;
import com.cyrotia.model.Journal;

public final class JournalTypeToken extends TypeToken<Journal> {
}
