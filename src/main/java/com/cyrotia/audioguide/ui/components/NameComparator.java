/*
 * Orders ILabelledImage items by name, with leading and trailing spaces trimmed and case ignored;
 * an item whose name is null sorts before the other.
 */
package com.cyrotia.audioguide.ui.components;

import com.cyrotia.mtg.model.mobile.ILabelledImage;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        ILabelledImage v1 = (ILabelledImage) a;
        ILabelledImage v2 = (ILabelledImage) b;
        String s1 = v1.getName();
        String s2 = v2.getName();
        if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        }
        s1 = s1.trim();
        s2 = s2.trim();
        int c = s1.compareToIgnoreCase(s2);
        return c;
    }
}
