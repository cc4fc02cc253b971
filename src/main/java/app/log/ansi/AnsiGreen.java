/*
 * Gives the ANSI display code "1;32" when variant is 0, and "37" for any other variant.
 */
package app.log.ansi;

public final class AnsiGreen extends AnsiColor {
    public int variant;
    
    @Override
    public final String code(Object object) {
        switch (variant) {
            case 0:
                return "1;32";
            default:
                return "37";      
        }
    }
}
