/*
 * Contract for listed items that expose a name, subtitle, image and integer id.
 */
package app.poi;

public interface LabelledItem {
    String getSubtitle();

    PhotoUrls getImage();

    int getId();

    String getName();
}
