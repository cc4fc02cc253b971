/*
 * Holds one filter entry: its label, key, icon size, priority, tags, hidden and selected flags,
 * background colour and links to parent and child entries. Two items count as equal when their
 * keys match. loadImage resolves the icon of the item's linked node through AppData, reading a
 * cache supplied by the caller when there is one.
 */
package app.hotels.filter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FilterItem {

    public String label, key;

    public int
        size,
        priority;

    public String nodeId;

    public List<String> tags;

    public boolean
        hidden,
        selected;

    public int color;

    public List<FilterItem> parents;
    public List<Integer> ids;
    public ArrayList<FilterItem> children;

    public final List<FilterItem> getChildren() {
        // The children list is created on first access, so callers can add to the returned list
        // even on a fresh item.
        if (children == null)
            children = new ArrayList<>();
        return children;
    }

    public final List<String> getKeywords() {
        return tags;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality rests only on key, so items with the same key but different labels match in
        // List.contains or indexOf; an argument of another class makes the cast throw.
        FilterItem f = (FilterItem) obj;
        return key.equals(f.key);
    }

    public final Drawable loadImage(ImageView tv, Map<String, Drawable> cache) {
        Drawable img = null;

        try {
            Node n = AppData.getInstance().getNodeById(nodeId);
            // The node's first image entry is a String array: index 1 is the file name, also used
            // as the cache key, and index 2 names the folder whose base url cityMediaUrls
            // supplies.
            String imgName = ((String[]) n.getImages().get(0))[1];
            if (cache != null) {
                img = (Drawable) cache.get(imgName);
                if (img != null) {
                    return img;
                }
            }
                String imgFolder = ((String[]) n.getImages().get(0))[2];
                String oPathUrl = AppData.getInstance().getContainer().cityMediaUrls.get(imgFolder);
                img = AppData.getInstance().getImageByName(oPathUrl + imgName, tv, cache);
        } catch (Exception e) {
        }

        // Any exception above, such as an unknown node or no images, leaves img null, so callers
        // get null and choose their own fallback icon.
        return img;
    }

    public final void setUserComments(){
        this.key = "userThisDayComments";
    }
}
