/*
 * An immutable code and message pair whose details is always null, since the only constructor sets
 * it so. Jackson's NON_NULL rule leaves null fields out of JSON.
 */
package errors;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class ErrorMessage {
  public final int code;
  public final String message;
  public final String details;

  public ErrorMessage(int code, String message) {
    this.code = code;
    this.message = message;
    this.details = null;
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder();
    out.append("ErrorMessage{");
    out.append("code=").append(code);
    out.append(", message='").append(message).append("'");
    // A null field prints as the text null inside the quotes, for example message='null'.
    out.append(", details='").append(details).append("'}");
    return out.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorMessage that = (ErrorMessage) o;
    // All three fields take part, consistent with hashCode. The int code is boxed for
    // Objects.equals.
    return Objects.equals(code, that.code) &&
           Objects.equals(message, that.message) &&
           Objects.equals(details, that.details);
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, message, details);
  }
}
