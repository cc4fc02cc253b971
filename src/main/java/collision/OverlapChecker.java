package collision;

import geo.shape.BoundingBox2;

/**
 * Tests two axis-aligned boxes for overlap.
 */
public final class OverlapChecker {
    /**
     * Boxes that only touch overlap when touchCounts is set; otherwise they must share some area.
     */
    public final boolean intersects(BoundingBox2 a, BoundingBox2 b, boolean touchCounts) {
        if (touchCounts) {
            return a.min.getX() <= b.max.getX() && b.min.getX() <= a.max.getX()
                    && a.min.getY() <= b.max.getY() && b.min.getY() <= a.max.getY();
        }
        return a.min.getX() < b.max.getX() && b.min.getX() < a.max.getX()
                && a.min.getY() < b.max.getY() && b.min.getY() < a.max.getY();
    }
}
