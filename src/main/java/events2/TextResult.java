/*
 * Carries one string; the no-argument constructor leaves text null.
 */
package events2;

public final class TextResult implements Event3 {
    public String text;

    public TextResult() {
    }

    public TextResult(String text2) {
        this.text = text2;
    }

}
