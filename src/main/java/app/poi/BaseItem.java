/*
 * Base LabelledItem that keeps an id, name, subtitle and image in public fields, which subclasses
 * such as RouteEntry set directly. findById scans a list in order and returns the first item whose
 * id matches, or null when none does or the list is empty.
 */
package app.poi;

import java.util.List;

public class BaseItem implements LabelledItem {
    public int itemId = 0;
    public String subtitle;
    public String name;
    public PhotoUrls image;

    /**
     * The no-argument form sets the id to -1, while the field initializer and the two-argument
     * constructor use 0.
     */
    public BaseItem() {
        super();
        itemId = -1;
    }

    public BaseItem(String name, String subtitle) {
        super();
        this.itemId = 0;
        this.name = name;
        this.subtitle = subtitle;
        this.image = null;
    }

    @Override
    public final String getSubtitle() {
        return subtitle;
    }

    @Override
    public final PhotoUrls getImage() {
        return image;
    }

    public final int getId() {
        return itemId;
    }

    @Override
    public final String getName() {
        return name;
    }

    public static LabelledItem findById(List<LabelledItem> items, int findId){
        for (LabelledItem item : items) {
            if (item.getId() == findId)
                return item;
        }
        return null;
    }
}
