/*
 * Serves vector tiles to the map renderer by reading one file per tile from the "map" folder under
 * the app storage path and passing its stream to the supplied decoder. The constructor opens the
 * SQLite file at the given path through the inner helper, and dispose closes it; query builds its
 * path from the tile coordinates alone. Each query builds zoom/x/y.pbf.pict, optionally unwraps
 * gzip, decodes into the sink, and then finishes the sink with SUCCESS or FAILED on every path.
 */
package com.cyrotia.audioguide.vtm.mvt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrotia.audioguide.AGApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.ITileDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.state.AppState;

/**
 * Loads vector tiles from single tile files in the map folder of the app storage.
 */
public class MBTilesFileDataSource implements ITileDataSource {
    public static final Logger log = LoggerFactory.getLogger(MBTilesFileDataSource.class);

    public final TileSource mTileSource;
    public final ITileDecoder mTileDecoder;
    public final boolean mUseCache;
    /**
     * When true, rows are numbered from the opposite edge, so query flips the row before building
     * the file path.
     */
    public final boolean mInverted;
    /**
     * When true, every tile file is read through a gzip stream; there is no per-file detection of
     * compression.
     */
    public final boolean mUseGZIP;

    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase mDatabase;

    public MBTilesFileDataSource(TileSource tileSource, ITileDecoder tileDecoder, String filePath, boolean isInverted, boolean isUseGZIP) {
        mTileDecoder = tileDecoder;
        mTileSource = tileSource;
        mUseCache = tileSource.tileCache != null;
        mInverted = isInverted;
        mUseGZIP = isUseGZIP;

        dbHelper = new SQLiteMapHelper(AGApplication.context, filePath);
        // Opened once at construction so that dispose has a handle to close; with version 1 and
        // empty callbacks the helper makes no schema changes.
        mDatabase  = dbHelper.getReadableDatabase();
    }

    @Override
    public void query(MapTile tile, ITileDataSink mapDataSink) {

        ITileCache tileCache = mTileSource.tileCache;

        boolean xPressed = false;
        try {
            // Flip the tile row on the y axis for inverted tile numbering.
            int yy = mInverted ? (int) (Math.pow(2.0D, tile.zoomLevel) - 1.0D) - tile.tileY : tile.tileY;

            String folderPath = AppState.getStoragePath()+File.separator+"map"+File.separator;
            String zoom = String.valueOf((int) tile.zoomLevel);
            String x = String.valueOf(tile.tileX);
            // y is the possibly flipped row: at zoom 3 with inversion, row 1 becomes 2^3 - 1 - 1 =
            // 6.
            String y = String.valueOf(yy);
            // For zoom 3, column 5 and row 6 the path ends in map/3/5/6.pbf.pict.
            String tileFilePath =folderPath+zoom+File.separator+x+File.separator+y+".pbf.pict";

            File file = new File(tileFilePath);

            InputStream inputStream;
            // A missing file makes FileInputStream throw FileNotFoundException, which is an
            // IOException and ends the query as FAILED.
            if (mUseGZIP) {
                FileInputStream fis = new FileInputStream(file);
                inputStream = new GZIPInputStream(fis);
            } else inputStream = new FileInputStream(file);

            // The decoder reads the stream and pushes the decoded elements into the sink.
            mTileDecoder.decode(tile, mapDataSink, inputStream);

            // Reached only when decode returns without throwing, so this flag alone selects the
            // result reported below.
            xPressed = true;
        } catch (IOException ioe) {
            log.error("{} IO Error: {}", ioe);
        } finally {
            // The finally block makes sure the sink is completed exactly once, and it also reports
            // FAILED for runtime exceptions that are not caught here.
            if (xPressed) mapDataSink.completed(QueryResult.SUCCESS);
            else mapDataSink.completed(QueryResult.FAILED);
        }

    }

    @Override
    public void cancel() {
    }

    @Override
    public void dispose() {
        // The guard keeps a second dispose call from closing an already closed database.
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    /**
     * Helper class for opening the map database file
     */
    public class SQLiteMapHelper extends SQLiteOpenHelper {
        /**
         * A file with a lower version goes to onUpgrade and one with a higher version goes to
         * onDowngrade; both leave the file unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        public SQLiteMapHelper(Context context, String dbFileName) {
            super(context, dbFileName, null, DATABASE_VERSION);
        }

        /**
         * Left empty so that a new or empty file gets no tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Routing the call to the empty onUpgrade replaces the default SQLiteOpenHelper
            // behaviour, which throws on a downgrade, so such files still open.
            onUpgrade(db, oldVersion, newVersion);

        }
    }
}
