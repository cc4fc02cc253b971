/*
 * Gson type token for ObjRq.CMD, used when ObjBoxDeserializer reads the cmd field.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;
import com.cyrotia.model.ObjRq;

public final class CmdTypeToken extends TypeToken<ObjRq.CMD> {
}
