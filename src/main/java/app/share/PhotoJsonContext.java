package app.share;

import com.facebook.share.model.SharePhoto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the photos met while converting share content into their JSON form.
 */
public interface PhotoJsonContext extends ShareJson.JsonContext {
    JSONObject toJson(SharePhoto photo) throws JSONException;
}
