package app.gatekeeper;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable pair of a name and a flag. Equality and hash code use both fields.
 */
public final class GateKeeper {

    @NotNull
    public final String name;
    public final boolean value;

    /**
     * @param name of gatekeeper
     * @param value for gatekeeper
     */
    public GateKeeper(@NotNull String name, boolean value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return string displaying this object
     */
    @NotNull
    @Override
    public final String toString() {
        return new StringBuilder().append("GateKeeper(name=").append(name).append(", value=").append(value)
                .append(")").toString();
    }

    /**
     * @return hash code for the object
     */
    @Override
    public final int hashCode() {
        String v;
        // The constructor does not check name, so a null name hashes the same as an empty name.
        if (name != null) {
            v = name;
        } else {
            v = "";
        }
        // Example: name "a" (hash 97) with value true gives 97 * 31 + 1 = 3008.
        int hashCode = v.hashCode() * 31;
        boolean hashCode1 = value;
        return hashCode + (hashCode1 ? 1 : 0);
    }

    /**
     * @param other object to compare with
     * @return <code>true</code> if two objects have same values
     */
    @Override
    public final boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof GateKeeper) {
                GateKeeper gateKeeper = (GateKeeper) other;
                if (Objects.equals(name, gateKeeper.name) && value == gateKeeper.value) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
