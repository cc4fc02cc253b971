/*
 * Serves map tiles from a local MBTiles SQLite file opened read-only. query maps the requested
 * tile to a stored row, reads its blob, gunzips it when useGZIP is set, and passes it to the
 * decoder. Each call ends by reporting SUCCESS or FAILED to the sink. A tile deeper than the
 * file's highest stored zoom is read from its ancestor at that zoom, and the decoded output goes
 * through an OverzoomDataSink. While a read runs, its key and its thread sit in two static
 * collections that every instance shares.
 */
package com.cyrotia.audioguide.vtm.mvt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.ITileDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Reads tiles of an MBTiles file. A tile above the file's highest zoom level is cut out of its
 * ancestor at that level (through OverzoomDataSink), at most defaultOverzoom levels up.
 */
public class MBTilesDataSource implements ITileDataSource {
    public static final Logger log = LoggerFactory.getLogger(MBTilesDataSource.class);

    /** Tiles being read now, by "z/x/y", with the time the read started. */
    public static final Map<String, Long> tileLoads = new ConcurrentHashMap<>();
    /** Loader threads reading tiles now. */
    public static final Set<Thread> tileThreads = ConcurrentHashMap.newKeySet();

    public final TileSource tileSource;
    public final ITileDecoder decoder;
    public final boolean inverted;
    /**
     * When set, every stored blob is gunzipped before it reaches the decoder.
     */
    public final boolean useGZIP;
    /**
     * The most zoom levels above maxZoom that query still serves by reading the ancestor tile.
     */
    public final int defaultOverzoom;
    public final SQLiteDatabase database;
    public final int maxZoom;

    public MBTilesDataSource(TileSource tileSource, ITileDecoder decoder, String fileName, boolean inverted,
                             boolean useGZIP, int defaultOverzoom) {
        this.tileSource = tileSource;
        this.decoder = decoder;
        this.inverted = inverted;
        this.useGZIP = useGZIP;
        this.defaultOverzoom = defaultOverzoom;
        this.database = SQLiteDatabase.openDatabase(fileName, null, SQLiteDatabase.OPEN_READONLY);
        this.maxZoom = readMaxZoom();
    }

    /**
     * MAX over an empty tiles table gives SQL NULL, so an empty file yields 0 and every tile above
     * zoom 0 takes the overzoom path.
     */
    private int readMaxZoom() {
        try (Cursor cursor = database.rawQuery("SELECT MAX(zoom_level) FROM tiles", null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    @Override
    public void query(MapTile tile, ITileDataSink sink) {
        // The same "z/x/y" key that MemoryTileCache uses, so both name a tile alike.
        String key = MemoryTileCache.key(tile);
        tileLoads.put(key, System.currentTimeMillis());
        tileThreads.add(Thread.currentThread());
        boolean success = false;
        try {
            Tile source = tile;
            ITileDataSink target = sink;
            if (tile.zoomLevel > maxZoom) {
                // Example: with maxZoom 14, a zoom-16 tile at x 40000, y 26000 gives levels 2, and
                // shifting both by 2 picks the zoom-14 ancestor at 10000, 6500.
                int levels = tile.zoomLevel - maxZoom;
                if (levels > defaultOverzoom) {
                    // Beyond defaultOverzoom levels nothing is read, but the finally block still
                    // runs and reports FAILED.
                    return;
                }
                source = new Tile(tile.tileX >> levels, tile.tileY >> levels, (byte) maxZoom);
                target = new OverzoomDataSink(sink, source, tile);
            }
            byte[] data = readTile(source);
            if (data != null) {
                InputStream is = new ByteArrayInputStream(data);
                if (useGZIP) {
                    is = new GZIPInputStream(is);
                }
                success = decoder.decode(tile, target, is);
            }
        } catch (IOException | RuntimeException e) {
            // IO errors from gunzip or decode, and runtime errors such as SQLite failures, are
            // only logged, so success stays false.
            log.error("tile {}: {}", key, e.toString());
        } finally {
            tileLoads.remove(key);
            tileThreads.remove(Thread.currentThread());
            // completed is called once per query on every path, the early return included.
            sink.completed(success ? QueryResult.SUCCESS : QueryResult.FAILED);
        }
    }

    /** The stored data of a tile, or null; TMS files count rows from the bottom. */
    public byte[] readTile(Tile tile) {
        // Inverted rows count from the bottom: zoom 3 has 8 rows, so tileY 1 becomes row 8 - 1 - 1
        // = 6.
        int row = inverted ? (1 << tile.zoomLevel) - 1 - tile.tileY : tile.tileY;
        try (Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(tile.zoomLevel), String.valueOf(tile.tileX), String.valueOf(row)})) {
            // Only the first matching row is used; with no row the method returns null and query
            // reports FAILED.
            if (cursor.moveToFirst()) {
                return cursor.getBlob(0);
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        // The isOpen check lets dispose run more than once without closing the database twice.
        if (database.isOpen()) {
            database.close();
        }
    }

    @Override
    public void cancel() {
    }
}
