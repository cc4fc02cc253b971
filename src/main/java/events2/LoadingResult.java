package events2;

/**
 * Field-free Event3; only its type carries meaning.
 */
public final class LoadingResult implements Event3 {
}
