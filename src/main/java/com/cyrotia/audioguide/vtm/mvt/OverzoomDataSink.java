/*
 * Wraps another tile sink so that data decoded for a lower-zoom parent tile can fill a higher-zoom
 * child tile. The constructor finds the child's offset inside the parent and the scale between the
 * two. process then tests each element against the child's area in parent coordinates, scales and
 * shifts it into child coordinates, and forwards it. completed and setTileImage pass straight
 * through.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.oscim.utils.geom.TileClipper;
import org.oscim.utils.geom.TileSeparator;

public class OverzoomDataSink implements ITileDataSink {
    private final ITileDataSink sink;
    private final TileClipper clipper;
    private final TileSeparator separator;
    private final float scale;
    private final float dx;
    private final float dy;

    public OverzoomDataSink(ITileDataSink sink, Tile in, Tile out) {
        this.sink = sink;

        // Example: parent zoom 14 (x 100, y 200) and child zoom 16 (x 401, y 802) give z = 2, dx =
        // 401 - 400 = 1, dy = 802 - 800 = 2, scale 4, and offsets of 1 and 2 tile widths.
        int z = out.zoomLevel - in.zoomLevel;
        int dx = out.tileX - (in.tileX << z);
        int dy = out.tileY - (in.tileY << z);

        this.dx = dx * Tile.SIZE;
        this.dy = dy * Tile.SIZE;
        this.scale = 1 << z;

        // Non-building elements are clipped to the child area widened by a 32-pixel margin scaled
        // for the display, so cut lines run past the tile edge; dividing by scale turns child
        // pixels into parent coordinates.
        float cw = 32 * CanvasAdapter.getScale();
        this.clipper = new TileClipper(
                (this.dx - cw) / this.scale,
                (this.dy - cw) / this.scale,
                (this.dx + Tile.SIZE + cw) / this.scale,
                (this.dy + Tile.SIZE + cw) / this.scale
        );
        // Buildings and building parts are tested through the separator against the exact child
        // bounds, with no margin, and are not clipped.
        this.separator = new TileSeparator(
                this.dx / this.scale,
                this.dy / this.scale,
                (this.dx + Tile.SIZE) / this.scale,
                (this.dy + Tile.SIZE) / this.scale
        );
    }

    @Override
    public void completed(QueryResult result) {
        this.sink.completed(result);
    }

    @Override
    public void process(MapElement element) {
        if (!element.isBuilding() && !element.isBuildingPart()) {
            if (!this.clipper.clip(element)) {
                return;
            }
        } else if (!this.separator.separate(element)) {
            return;
        }

        // Scaling comes first because dx and dy are in child-scale pixels, so the shift has to
        // follow the scaling.
        element.scale(this.scale, this.scale);
        element.translate(-this.dx, -this.dy);
        this.sink.process(element);
    }

    @Override
    public void setTileImage(Bitmap bitmap) {
        this.sink.setTileImage(bitmap);
    }
}
