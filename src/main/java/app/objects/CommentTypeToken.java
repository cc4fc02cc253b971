/*
 * Gson type token for Comment, used when ObjBoxDeserializer reads the comment field.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;
import com.cyrotia.model.Comment;

public final class CommentTypeToken extends TypeToken<Comment> {
}
