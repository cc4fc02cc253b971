/*
 * Gives the ANSI display code "1;35" when variant is 0, and "33" for any other variant.
 */
package app.log.ansi;

public final class AnsiMagenta extends AnsiColor {
    public int variant;

    @Override
    public final String code(Object object) {

        switch (variant) {
            case 0:
                return "1;35";
            default:
                return "33";
        }
    }
}
