/*
 * Turns share values into JSON-ready objects, recursing through nested values. Null becomes
 * JSONObject.NULL, and strings, booleans and the listed number types pass through unchanged.
 * Photos go to the PhotoJsonContext given as context. Open graph objects become JSONObjects key by
 * key, and lists become JSONArrays item by item, with the same context passed down each level.
 */
package app.share;

import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.ShareOpenGraphValueContainer;
import com.facebook.share.model.SharePhoto;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareJson {
    public interface JsonContext {
    }

    // Converts a share value into its JSON form; unsupported values and failed conversions yield null.
    @Nullable
    public static final Object toJsonValue(@Nullable Object obj, @Nullable JsonContext jsonContext) throws JSONException {
        Object result;
        if (obj == null) {
            result = JSONObject.NULL;
        } else if (!(obj instanceof String) && !(obj instanceof Boolean) && !(obj instanceof Double) && !(obj instanceof Float) && !(obj instanceof Integer) && !(obj instanceof Long)) {
            try {
                if (obj instanceof SharePhoto) {
                    // Photos need the context to be a PhotoJsonContext; a null or other context
                    // makes the call or cast throw, and the catch below turns that into null.
                    result = ((PhotoJsonContext)jsonContext).toJson((SharePhoto)obj);
                } else if (obj instanceof ShareOpenGraphObject) {
                    ShareOpenGraphValueContainer<?, ?> container = (ShareOpenGraphObject)obj;
                    JSONObject object = new JSONObject();
                    for (String key : container.keySet()) {
                        object.put(key, toJsonValue(container.get(key), jsonContext));
                    }
                    result = object;
                } else if (obj instanceof List) {
                    JSONArray array = new JSONArray();
                    for (Object item : (List<?>)obj) {
                        array.put(toJsonValue(item, jsonContext));
                    }
                    result = array;
                } else {
                    result = null;
                }
            } catch (Exception e) {
                result = null;
            }
        } else {
            result = obj;
        }
        return result;
    }
}
