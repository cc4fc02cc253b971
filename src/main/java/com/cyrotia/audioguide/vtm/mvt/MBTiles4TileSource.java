/*
 * Holds the settings for reading one MBTiles file: the Builder collects them, the protected
 * constructor copies them into final fields, and getDataSource passes them, with a new decoder, to
 * a data source that reads the tiles. open only checks that the file is there, and the source
 * itself keeps no file open.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.TileSource;

import java.io.File;

/**
 * Offline vector tiles from an MBTiles file (SQLite, format 4: gzipped or plain Mapbox vector
 * tiles). Rows may be stored in TMS order (inverted). Above the file's highest zoom level tiles
 * are cut out of that level's tiles, up to defaultOverzoom more levels.
 */
public class MBTiles4TileSource extends TileSource {
    public final String fileName;
    public final String locale;
    public final boolean inverted;
    public final boolean useGZIP;
    public final int defaultOverzoom;

    public static class Builder extends TileSource.Builder<Builder> {
        protected String fileName;
        protected String locale;
        protected boolean inverted;
        protected boolean useGZIP;
        protected int defaultOverzoom;

        /**
         * The zoom range defaults to 0 to 22; fields left unset stay null, false or 0, so without
         * defaultOverzoom no levels are cut out above the file's highest zoom.
         */
        public Builder() {
            zoomMin(0);
            zoomMax(22);
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return self();
        }

        public Builder locale(String locale) {
            this.locale = locale;
            return self();
        }

        public Builder inverted(boolean inverted) {
            this.inverted = inverted;
            return self();
        }

        public Builder useGZIP(boolean useGZIP) {
            this.useGZIP = useGZIP;
            return self();
        }

        public Builder defaultOverzoom(int defaultOverzoom) {
            this.defaultOverzoom = defaultOverzoom;
            return self();
        }

        @Override
        public MBTiles4TileSource build() {
            return new MBTiles4TileSource(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    protected MBTiles4TileSource(Builder builder) {
        super(builder);
        this.fileName = builder.fileName;
        this.locale = builder.locale;
        this.inverted = builder.inverted;
        this.useGZIP = builder.useGZIP;
        this.defaultOverzoom = builder.defaultOverzoom;
    }

    @Override
    public ITileDataSource getDataSource() {
        // Each call makes a new data source and a new decoder, and the locale goes to the decoder.
        return new MBTilesDataSource(this, new MvtTileDecoder(locale), fileName, inverted, useGZIP, defaultOverzoom);
    }

    @Override
    public OpenResult open() {
        // A null name or a missing file fails here, with the name in the message; the file's
        // content is not checked here.
        if (fileName == null || !new File(fileName).exists()) {
            return new OpenResult("no map file: " + fileName);
        }
        return OpenResult.SUCCESS;
    }

    @Override
    public void close() {
    }
}
