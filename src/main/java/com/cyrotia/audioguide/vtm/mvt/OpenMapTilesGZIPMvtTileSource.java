/*
 * Configures a URL tile source for vector tiles through its Builder. Each getDataSource call
 * creates a UrlTileDataSource with a fresh decoder. When useGzip is set, that decoder is wrapped
 * so each tile's response stream is gunzipped before parsing; otherwise the MVT decoder reads the
 * stream as it is.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Online OpenMapTiles vector tiles: each tile is fetched from url + tilePath and decoded as a
 * Mapbox vector tile, gunzipped first when useGzip is set.
 */
public class OpenMapTilesGZIPMvtTileSource extends UrlTileSource {
    public final boolean useGzip;
    public final String locale;

    public static class Builder extends UrlTileSource.Builder<Builder> {
        protected boolean useGzip;
        protected String locale = "";

        public Builder() {
            // The base URL starts empty, and the tile path fills in zoom, column and row;
            // zoomMax(14) sets 14 as the source's highest zoom.
            super("", "/{Z}/{X}/{Y}.pbf");
            zoomMax(14);
        }

        public Builder useGzip(boolean useGzip) {
            this.useGzip = useGzip;
            // self() returns this builder typed as Builder, so calls can be chained.
            return self();
        }

        public Builder locale(String locale) {
            this.locale = locale;
            return self();
        }

        @Override
        public OpenMapTilesGZIPMvtTileSource build() {
            return new OpenMapTilesGZIPMvtTileSource(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    protected OpenMapTilesGZIPMvtTileSource(Builder builder) {
        super(builder);
        this.useGzip = builder.useGzip;
        this.locale = builder.locale;
    }

    @Override
    public ITileDataSource getDataSource() {
        // Each data source gets its own decoder, so data sources never share a decoder's
        // MapElement.
        final MvtTileDecoder decoder = new MvtTileDecoder(locale);
        ITileDecoder tileDecoder = !useGzip ? decoder : new ITileDecoder() {
            @Override
            public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
                // A new GZIPInputStream is made for each tile; its constructor reads the gzip
                // header, so a stream that is not gzip fails here with an IOException.
                return decoder.decode(tile, sink, new GZIPInputStream(is));
            }
        };
        return new UrlTileDataSource(this, tileDecoder, getHttpEngine());
    }
}
