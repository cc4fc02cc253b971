package events2;

/**
 * Raised when a volume preference changes; listeners re-read the stored volume.
 */
public final class VolumeEvent implements Event3 {
}
