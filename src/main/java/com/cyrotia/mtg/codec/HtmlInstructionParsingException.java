/*
 * Checked exception whose constructors mirror those of Exception, plus one that records the raw
 * instruction string inside its message.
 */
package com.cyrotia.mtg.codec;

public class HtmlInstructionParsingException extends Exception {

  private static final long serialVersionUID = 606931733334410454L;

  
  public HtmlInstructionParsingException() {
    super();
  }

  public HtmlInstructionParsingException(String message) {
    super(message);
  }

  /**
   * Appends the input to the message: ("abc", "Bad token.") gives "Bad token. Original instruction
   * string: [abc]".
   */
  public HtmlInstructionParsingException(String instruction, String message) {
    this(message+" Original instruction string: ["+instruction+"]");
  }
  
  public HtmlInstructionParsingException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public HtmlInstructionParsingException(Throwable cause) {
    super(cause);
  }

  public HtmlInstructionParsingException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }


}
