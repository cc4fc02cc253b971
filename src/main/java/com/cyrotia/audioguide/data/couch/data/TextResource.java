package com.cyrotia.audioguide.data.couch.data;

/**
 * A text kept for the journal (title and text of an entry).
 */
public class TextResource {
    private String id;
    private String type;
    private String title;
    private String text1;

    /** The title and the text, one per line, without the missing ones. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }
        if (text1 != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(text1);
        }
        return sb.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }
}
