/*
 * Holds points in a two-dimensional k-d tree node. A leaf keeps its points twice, once sorted by x
 * and once by y. splitOnX and splitOnY cut a leaf at a median coordinate into two children. Each
 * child receives both orders already filtered, so no re-sort is needed. The split then nulls the
 * parent's lists, which marks the node as internal for queryBox and getSize. findWithinRadius
 * turns a circle into a degree box, collects the points of every leaf whose bounds overlap that
 * box, and narrows them to the true circle with RadiusFilter.
 */
package spatial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import collision.OverlapChecker;

import geo.shape.BoundingBox2;
import geo.shape.Circle;
import geo.shape.Coordinate;
import geo.shape.Point2;
import geo.shape.XComparator;
import geo.shape.YComparator;

import index.SpatialNode;

import app.ui.GuideUtils;

public final class KdNode<P extends Coordinate> implements SpatialNode<P, BoundingBox2, KdNode<P>> {
    /**
     * Area this node covers; a split cuts it along splitX or splitY to form the children's bounds.
     */
    public BoundingBox2 bounds;
    /**
     * Null while the node is a leaf; after a split it holds exactly two nodes, the lower side
     * first.
     */
    public ArrayList<KdNode<P>> children;
    /**
     * Non-null only while the node is a leaf, and then it holds the same points as ySorted.
     */
    public List<P> xSorted;
    public List<P> ySorted;
    public OverlapChecker overlapChecker = new OverlapChecker();

    @Override // index.SpatialNode
    public final Collection<KdNode<P>> splitOnX() {
        // Needs at least one point, because get on an empty list throws. Example: x values
        // 1,2,3,3,4 give median index 2 (x=3). The scan stops at index 1, so splitIndex is 1 and
        // splitX is 2; left gets 1,2 and right gets 3,3,4.
        int medianIndex = xSorted.size() / 2;
        Double medianX = xSorted.get(medianIndex).getX();
        // Step left past all points sharing the median's x, so equal values end up on one side
        int splitIndex = -1;
        int i = medianIndex;
        while (true) {
            // If every point up to the median shares its x, splitIndex stays -1. The left child is
            // then empty, and the split line falls back to the node's minimum x.
            if (i == -1) {
                break;
            } else if (Math.abs(xSorted.get(i).getX() - medianX) > 1.0E-6d) {
                splitIndex = i;
                break;
            } else {
                i--;
            }
        }
        List<P> leftList = xSorted.subList(0, splitIndex + 1);
        Double splitX = splitIndex >= 0 ? leftList.get(splitIndex).getX() : bounds.min.getX();
        List<P> rightList = xSorted.subList(splitIndex + 1, xSorted.size());
        Collection<P> ySource = ySorted;
        // Builds each side's y order by filtering ySorted with the same splitX test, which keeps
        // the y order without sorting again.
        ArrayList leftMatches = new ArrayList();
        for (P p : ySource) {
            P point = p;
            if (point.getX().doubleValue() <= splitX) {
                leftMatches.add(p);
            }
        }
        List<P> leftSortedList = leftMatches;
        Collection<P> ySource2 = ySorted;
        ArrayList rightMatches = new ArrayList();
        for (P p : ySource2) {
            P point = p;
            if (point.getX().doubleValue() > splitX) {
                rightMatches.add(p);
            }
        }
        List<P> rightSortedList = rightMatches;
        // Dropping the lists turns this node into an internal node; queryBox and getSize test
        // xSorted for null to tell leaf from internal.
        xSorted = null;
        ySorted = null;
        children = new ArrayList<>(2);
        // The left child spans from the node's minimum to splitX and the right from splitX to the
        // maximum, so both share the split line as an edge.
        children.add(new KdNode(new BoundingBox2(this.bounds.min, new Point2(splitX, this.bounds.max.getY())), leftList, leftSortedList));
        children.add(new KdNode(new BoundingBox2(new Point2(splitX, this.bounds.min.getY()), this.bounds.max), rightList, rightSortedList));
        return children;
    }

    @Override // index.SpatialNode
    public final Collection<KdNode<P>> splitOnY() {
        // Mirrors splitOnX on y: lower y values go to the first child, and the x order for each
        // side is rebuilt by filtering xSorted.
        int medianIndex = ySorted.size() / 2;
        Double medianY = ySorted.get(medianIndex).getY();
        // Step left past all points sharing the median's y, so equal values end up on one side
        int splitIndex = -1;
        int i = medianIndex;
        while (true) {
            if (i == -1) {
                break;
            } else if (Math.abs(ySorted.get(i).getY() - medianY) > 1.0E-6d) {
                splitIndex = i;
                break;
            } else {
                i--;
            }
        }
        List<P> bottomList = ySorted.subList(0, splitIndex + 1);
        Double splitY = splitIndex >= 0 ? bottomList.get(splitIndex).getY() : bounds.min.getY();
        List<P> topList = ySorted.subList(splitIndex + 1, ySorted.size());
        Collection<P> xSource = xSorted;
        ArrayList bottomMatches = new ArrayList();
        for (P p : xSource) {
            P point = p;
            if (point.getY().doubleValue() <= splitY) {
                bottomMatches.add(p);
            }
        }
        List<P> bottomSortedList = bottomMatches;
        Collection<P> xSource2 = xSorted;
        ArrayList topMatches = new ArrayList();
        for (P p : xSource2) {
            P point = p;
            if (point.getY().doubleValue() > splitY) {
                topMatches.add(p);
            }
        }
        List<P> topSortedList = topMatches;
        xSorted = null;
        ySorted = null;
        children = new ArrayList<>(2);
        // Arguments follow the constructor's order, x-sorted list first, so the filtered xSorted
        // list comes before the y sublist.
        children.add(new KdNode(new BoundingBox2(this.bounds.min, new Point2(this.bounds.max.getX(), splitY)), bottomSortedList, bottomList));
        children.add(new KdNode(new BoundingBox2(new Point2(this.bounds.min.getX(), splitY), this.bounds.max), topSortedList, topList));
        return children;
    }

    /**
     * Sorts two fresh copies of the input, so the caller's list keeps its order.
     */
    public KdNode(BoundingBox2 bounds2, List<P> nodes) {
        xSorted = new ArrayList(nodes);
        Collections.sort(xSorted, new XComparator());
        ySorted = new ArrayList(nodes);
        Collections.sort(ySorted, new YComparator());
        bounds = bounds2;
    }

    /**
     * Stores both lists as given with no sorting; callers must pass them already in x and y order.
     */
    public KdNode(BoundingBox2 bounds2, List<P> xsorted, List<P> ysorted) {
        xSorted = xsorted;
        ySorted = ysorted;
        bounds = bounds2;
    }

    public final List<P> findWithinRadius(Circle c) {
        Double maxY;
        Double minY;
        Double maxX;
        Double minX;
        // 6371008.8 is the mean Earth radius in metres
        maxY = Double.valueOf(c.center.getY() + Math.toDegrees(c.radius / 6371008.8d));
        minY = Double.valueOf(c.center.getY() - Math.toDegrees(c.radius / 6371008.8d));
        maxX = Double.valueOf(c.center.getX() + Math.toDegrees(c.radius / 6371008.8d));
        minX = Double.valueOf(c.center.getX() - Math.toDegrees(c.radius / 6371008.8d));
        BoundingBox2 bbox = new BoundingBox2(new Point2(minX, minY), new Point2(maxX, maxY));
        bbox.toString();
        List<P> cands = queryBox(bbox);
        cands.size();
        // queryBox returns every point of an overlapping leaf, so this exact distance test drops
        // points outside the circle, including those in the box corners.
        return GuideUtils.filter(cands, new RadiusFilter(c));
    }

    public final List<P> queryBox(BoundingBox2 bbox) {
        ArrayList<P> out = new ArrayList<>();
        List<P> list = out;
        // A node whose bounds miss the box contributes only the empty list.
        boolean overlaps = this.overlapChecker.intersects(bbox, this.bounds, false);
        Objects.toString(this.bounds);
        bbox.toString();
        if (overlaps) {
            if (this.xSorted != null) {
                // An overlapping leaf returns its own xSorted list whole, without testing each
                // point against the box. A caller that changes the result therefore changes the
                // leaf.
                list = this.xSorted;
            } else {
                for (KdNode<P> child : children) {
                    // Internal node: joins the results of both children into the fresh list.
                    out.addAll(child.queryBox(bbox));
                }
            }
        }
        return list;
    }

    @Override // index.SpatialNode
    public final List<KdNode<P>> getChildren() {
        return children;
    }

    @Override // index.SpatialNode
    public final int getSize() {
        // A leaf counts its own points; an internal node sums its children recursively.
        if (xSorted != null) {
            return xSorted.size();
        }
        int sum = 0;
        for (KdNode<P> child : children) {
            sum += child.getSize();
        }
        return sum;
    }
}
