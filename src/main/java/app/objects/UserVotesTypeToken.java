/*
 * Gson type token for UserVotes, used when ObjBoxDeserializer reads the userVotes field.
 */
package app.objects;

import com.google.gson.reflect.TypeToken;
import com.cyrotia.mtg.model.misc.UserVotes;

public final class UserVotesTypeToken extends TypeToken<UserVotes> {
}
