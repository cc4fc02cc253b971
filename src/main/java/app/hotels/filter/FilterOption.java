/*
 * Holds one option of the full-screen filter list, with key, label, selected flag, linked node id,
 * tags and child options. Options are equal when their keys match. loadImage finds the linked
 * node's first image through AppData and returns it from the cache when the cache holds it.
 */
package app.hotels.filter;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FilterOption {

    public String label, key;

    public String nodeId;

    public List<String> tags;

    public boolean selected;

    public ArrayList<FilterOption> children;

    /**
     * tags and children start null here; getChildren creates the child list on demand.
     */
    public FilterOption(String key,
                        String label,
                        boolean selected,
                        String nodeId){
        this.key = key;
        this.label = label;
        this.selected = selected;
        this.nodeId = nodeId;
    }

    public final List<FilterOption> getChildren() {
        if (children == null)
            children = new ArrayList<>();
        return children;
    }

    @Override
    public final boolean equals(Object obj) {
        FilterOption f = (FilterOption) obj;
        // Only key takes part, so a null key on this option throws, and so does an argument of
        // another class.
        return key.equals(f.key);
    }

    public final Drawable loadImage(ImageView tv, Map<String, Drawable> cache) {
        Drawable img = null;

        try {
            Node n = AppData.getInstance().getNodeById(nodeId);
            // Index 1 of the first image entry is the file name and cache key; index 2 is the
            // folder mapped to a base url in cityMediaUrls.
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

        // A failure anywhere in the lookup returns null; the full-screen adapter then leaves the
        // row's icon untouched.
        return img;
    }
}
