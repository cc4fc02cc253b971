/*
 * Gson model whose "errors" list is final and starts as an immutable empty list.
 */
package app.util;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class ErrorResponse {
    @SerializedName("errors")
    public final List<ApiError> errors = Collections.emptyList();
}
