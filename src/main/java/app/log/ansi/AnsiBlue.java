/*
 * Gives the ANSI display code "1;34" when variant is 0, and "35" for any other variant.
 */
package app.log.ansi;

public final class AnsiBlue extends AnsiColor {
    public int variant;
    
    @Override
    public final String code(Object param1) {
        switch (variant) {
            case 0:
                return "1;34";
            default:
                return "35";      
        }
    }
}
