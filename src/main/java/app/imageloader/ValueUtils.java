/*
 * Static helpers for null-tolerant comparisons, dash-joined names, picking the best available
 * image URL from an image file's targets, and checking whether a box carries any extra data.
 */
package app.imageloader;

import common.FilePathUtils;

import com.cyrotia.model.FileTarget;
import com.cyrotia.model.ImageFile;
import com.cyrotia.model.ObjBox;
import com.cyrotia.model.TransferFile;

public final class ValueUtils {
    public static String joinWithDash(final String first, final String second) {
        return FilePathUtils.join(first, "-", second);
    }

    /**
     * Null-tolerant equality: two nulls are equal, a single null is not, and otherwise the first
     * argument's equals decides.
     */
    public static boolean equalsSafe(Object s1, Object s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null) return false;
        return s1.equals(s2);
    }

    public static boolean sameChars(CharSequence s1, CharSequence s2) {
        if (s1 == s2) return true;
        if (s1 == null || s2 == null || s1.length() != s2.length()) return false;
        int n = s1.length();
        if ((s1 instanceof String) && (s2 instanceof String))
            return s1.equals(s2);
        else if (s1 instanceof String && s2 instanceof String)
            return ((String) s1).regionMatches(false, 0, (String) s2, 0, n);
        else {
            // Mixed CharSequence types are compared char by char from index 0; the lengths already
            // match, so the loop runs length times, e.g. a StringBuilder "ab" against the String
            // "ab" gives true.
            int i1 = 0;
            int i2 = 0;
            int a1 = s1.length() - i1;
            int a2 = s2.length() - i2;
            if (n < 0 || a1 < n || a2 < n) return false;
            while (n-- > 0) if (s1.charAt(i1++) != s2.charAt(i2++)) return false;
            return true;
        }
    }

    /**
     * Returns null when the file or its map is null or empty; otherwise it tries the targets in
     * the order tablet, mobile, full, original, thumb, so a file holding only original and thumb
     * yields the original URL.
     */
    public static String getImageUrl(ImageFile file) {
        if (file == null
                || file.getFiles() == null
                || file.getFiles().size() == 0) return null;
        TransferFile transferFile = (TransferFile) file.getFiles().get(FileTarget.tablet);
        if (transferFile != null) return transferFile.getUrl();
        transferFile = (TransferFile) file.getFiles().get(FileTarget.mobile);
        if (transferFile != null) return transferFile.getUrl();
        transferFile = (TransferFile) file.getFiles().get(FileTarget.full);
        if (transferFile != null) return transferFile.getUrl();
        transferFile = (TransferFile) file.getFiles().get(FileTarget.original);
        if (transferFile != null)  return transferFile.getUrl();
        transferFile = (TransferFile) file.getFiles().get(FileTarget.thumb);
        return transferFile != null ? transferFile.getUrl(): null;
    }

    /**
     * True when any of the four fields is non-null; the box itself must not be null.
     */
    public static boolean hasExtras(ObjBox box) {
        return (box.getJournal() != null
                || box.getComment() != null
                || box.getUserVotes() != null
                || box.getPayload() != null);
    }
}
