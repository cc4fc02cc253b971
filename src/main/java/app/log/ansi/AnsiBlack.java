/*
 * Gives the ANSI display code "30" when variant is 0, and "1;30" for any other variant.
 */
package app.log.ansi;

public final class AnsiBlack extends AnsiColor {
    public int variant;
    @Override
    public final String code(Object object) {
        switch (variant) {
            case 0:
                return "30";
            default:
                return "1;30";
        }
    }
}
