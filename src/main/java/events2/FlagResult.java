/*
 * Carries a single boolean flag, set in the constructor.
 */
package events2;

public final class FlagResult implements Event3 {
    public boolean flag;
    
    public FlagResult(boolean flag2) {
        this.flag = flag2;
    }
}
