/*
 * Holds a mode, a low and a high index, and a map from keys 0, 1 and 2 to arrays. Each array holds
 * the matching ib, im or it value followed by that row's two entries from levels.
 */
package app.ui.support;

import java.util.HashMap;

public final class TriStateImages {
    public int mode, lowIndex, highIndex;
	public HashMap entries;

    /**
     * levels needs at least three rows with two entries each, or the constructor throws.
     */
    public TriStateImages(int mode, int ib, int im, int it, int[][] levels, int lowIndex, int highIndex) {
        this.mode = mode;
        this.lowIndex = lowIndex;
        this.highIndex = highIndex;
        entries = new HashMap();
        entries.put(0, new Integer[]{
                Integer.valueOf(ib), levels[0][0], levels[0][1]
        });
        entries.put(1, new Integer[]{
                Integer.valueOf(im), levels[1][0], levels[1][1]
        });
        entries.put(2, new Integer[]{
                Integer.valueOf(it), levels[2][0], levels[2][1]
        });
    }
}
