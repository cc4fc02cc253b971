/*
 * Carries a count and an enabled flag; the constructor takes the count first.
 */
package events2;

public final class CountFlagResult implements Event3 {
    public boolean enabled;
    public int count;

    public CountFlagResult(int count2, boolean enabled2) {
        this.count = count2;
        this.enabled = enabled2;
    }
}
