/*
 * One request inside a SyncJob: the URL with its payload or DataBox, cookies and parameters, plus
 * fields that hold the response, its headers and any item strings.
 */
package app.objects;

import com.cyrotia.model.DataBox;
import com.cyrotia.mtg.model.misc.WebResp;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SyncTask {
    public DataBox box;
    public List<HttpCookie> cookies;
    public Object extra;
    public Object payload;
    public List<NameValue> params;
    public Map<String, List<String>> responseHeaders;
    public List<String> items;
    public WebResp response;
    public String url;

    /**
     * Creates the list on first use, so callers can add items without a null check.
     */
    public final List<String> getItems() {
        if (items == null) {
            this.items = new ArrayList<>();
        }
        return this.items;
    }
}
