/*
 * Pairs an integer code with a message; CODE_NEXT_POI_REQUEST and CODE_PREV_POI_REQUEST name the
 * codes 5 and 6.
 */
package events2;

public final class CodeMessageResult implements Event3 {
    public static final int CODE_NEXT_POI_REQUEST = 5;
    public static final int CODE_PREV_POI_REQUEST = 6;

    public int code;
    public String message;

    public CodeMessageResult(int code2, String message2) {
        this.code = code2;
        this.message = message2;
    }
}
