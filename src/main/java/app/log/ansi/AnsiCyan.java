/*
 * Gives the ANSI display code "1;36" when variant is 0, and "31" for any other variant.
 */
package app.log.ansi;

public final class AnsiCyan extends AnsiColor {
    public int variant;
    
    @Override
    public final String code(Object object) {
        switch (variant) {
            case 0:
                return "1;36";
            default:
                return "31";      
        }
    }
}
