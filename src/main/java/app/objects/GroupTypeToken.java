/*
 * Gson type token for ObjGr.GROUP, used when ObjBoxDeserializer reads the group field.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;
import com.cyrotia.model.ObjGr;

public final class GroupTypeToken extends TypeToken<ObjGr.GROUP> {
}
