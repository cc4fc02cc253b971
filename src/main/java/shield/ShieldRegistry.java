package shield;

import java.util.HashSet;

/**
 * The objects that are shielded at present.
 */
public final class ShieldRegistry {
    public static final HashSet<Shieldable> entries = new HashSet<>();
}
