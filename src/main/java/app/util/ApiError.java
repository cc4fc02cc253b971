package app.util;

/**
 * One error of an API error response.
 */
public final class ApiError {
    public String code;
    public String message;
}
