package stacktrace;

/**
 * Where the class of a stack frame was loaded from: the jar or folder and its version. exact is
 * false when the location was guessed.
 */
public final class PackagingInfo {
    public final String location;
    public final String version;
    public final boolean exact;

    public PackagingInfo(String location, String version, boolean exact) {
        this.location = location;
        this.version = version;
        this.exact = exact;
    }
}
