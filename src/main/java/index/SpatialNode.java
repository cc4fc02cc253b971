package index;

import java.util.Collection;
import java.util.List;

/**
 * Node of a spatial index over points P, bounded by a region R; N is the node type itself.
 */
public interface SpatialNode<P, R, N extends SpatialNode<P, R, N>> {
    Collection<N> splitOnX();

    Collection<N> splitOnY();

    List<N> getChildren();

    int getSize();
}
