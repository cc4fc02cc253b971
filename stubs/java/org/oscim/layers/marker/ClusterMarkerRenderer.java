/*
 * Stand-in for org.oscim.layers.marker.ClusterMarkerRenderer, which VTM 0.21.0 no longer has.
 * Written from this project's callers (ClusterBitmapRenderer, VtmMapViewAdapter): a marker renderer
 * that merges markers lying close together on the screen into one cluster symbol showing their
 * count. MarkerItem.NonClusterable items are always drawn on their own.
 */
package org.oscim.layers.marker;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.PointF;
import org.oscim.core.Tile;
import org.oscim.layers.marker.utils.ScreenUtils;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.geom.GeometryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterMarkerRenderer extends MarkerRenderer {
    /** Colours of a cluster symbol: the text and ring, and the fill. */
    public static class ClusterStyle {
        public final int foreground;
        public final int background;

        public ClusterStyle(int foreground, int background) {
            this.foreground = foreground;
            this.background = background;
        }
    }

    /** Markers whose screen positions fall in the same cell of this size (pixels) form a cluster. */
    public static int CLUSTER_GRID_SIZE_DP = 48;

    protected final int mStyleForeground;
    protected final int mStyleBackground;
    protected final float mClusterGridSize;
    private static final PointF CENTER = new PointF(0.5f, 0.5f);

    public ClusterMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultSymbol, ClusterStyle style) {
        super(markerLayer, defaultSymbol);
        mStyleForeground = style.foreground;
        mStyleBackground = style.background;
        mClusterGridSize = CLUSTER_GRID_SIZE_DP * CanvasAdapter.getScale();
    }

    /** The symbol of a cluster of the given number of markers. */
    protected Bitmap getClusterBitmap(int size) {
        return new ScreenUtils.ClusterDrawable(CLUSTER_GRID_SIZE_DP, mStyleForeground, mStyleBackground,
                String.valueOf(size)).getBitmap();
    }

    @Override
    public synchronized void update(GLViewport v) {
        if (!v.changed() && !mUpdate) {
            return;
        }
        mUpdate = false;

        double mx = v.pos.x;
        double my = v.pos.y;
        double scale = Tile.SIZE * v.pos.scale;
        mMarkerLayer.map().viewport().getMapExtents(mBox, 100);
        long flip = (long) (Tile.SIZE * v.pos.scale) >> 1;

        if (mItems == null) {
            buckets.clear();
            compile();
            return;
        }

        double angle = Math.toRadians(v.pos.bearing);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        // Screen positions of the visible items; the others are skipped.
        List<InternalItem> visible = new ArrayList<>();
        for (InternalItem it : mItems) {
            it.changes = false;
            it.x = (float) ((it.px - mx) * scale);
            it.y = (float) ((it.py - my) * scale);
            if (it.x > flip) {
                it.x -= (flip << 1);
            } else if (it.x < -flip) {
                it.x += (flip << 1);
            }
            if (!GeometryUtils.pointInPoly(it.x, it.y, mBox, 8, 0)) {
                it.visible = false;
                continue;
            }
            it.dy = sin * it.x + cos * it.y;
            it.visible = true;
            visible.add(it);
        }

        buckets.clear();
        mSymbolLayer.clearItems();
        if (visible.isEmpty()) {
            compile();
            return;
        }
        mMapPosition.copy(v.pos);
        mMapPosition.bearing = -mMapPosition.bearing;

        // Group clusterable items by grid cell of the rotated screen.
        Map<Long, List<InternalItem>> cells = new HashMap<>();
        List<InternalItem> single = new ArrayList<>();
        for (InternalItem it : visible) {
            if (it.item instanceof MarkerItem.NonClusterable) {
                single.add(it);
                continue;
            }
            float rx = cos * it.x - sin * it.y;
            long cx = (long) Math.floor(rx / mClusterGridSize);
            long cy = (long) Math.floor(it.dy / mClusterGridSize);
            long key = (cx << 32) ^ (cy & 0xffffffffL);
            List<InternalItem> cell = cells.get(key);
            if (cell == null) {
                cell = new ArrayList<>();
                cells.put(key, cell);
            }
            cell.add(it);
        }

        for (List<InternalItem> cell : cells.values()) {
            if (cell.size() == 1) {
                single.add(cell.get(0));
                continue;
            }
            float x = 0;
            float y = 0;
            for (InternalItem it : cell) {
                x += it.x;
                y += it.y;
            }
            SymbolItem s = SymbolItem.pool.get();
            s.set(x / cell.size(), y / cell.size(), getClusterBitmap(cell.size()), true);
            s.offset = CENTER;
            mSymbolLayer.pushSymbol(s);
        }

        InternalItem[] singles = single.toArray(new InternalItem[0]);
        sort(singles, 0, singles.length);
        for (InternalItem it : singles) {
            MarkerSymbol marker = it.item.getMarker();
            if (marker == null) {
                marker = mDefaultMarker;
            }
            SymbolItem s = SymbolItem.pool.get();
            if (marker.isBitmap()) {
                s.set(it.x, it.y, marker.getBitmap(), marker.isBillboard());
            } else {
                s.set(it.x, it.y, marker.getTextureRegion(), marker.isBillboard());
            }
            s.offset = marker.getHotspot();
            s.rotation = marker.getRotation();
            mSymbolLayer.pushSymbol(s);
        }

        buckets.set(mSymbolLayer);
        buckets.prepare();
        compile();
    }
}
