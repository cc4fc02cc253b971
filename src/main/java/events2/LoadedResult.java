/*
 * No constructor sets loaded, so it stays false until assigned.
 */
package events2;

public final class LoadedResult implements Event3 {
    public boolean loaded;
}
