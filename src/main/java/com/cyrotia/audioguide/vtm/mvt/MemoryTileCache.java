/*
 * Keeps encoded tile bytes in memory and evicts the least recently used tiles once their summed
 * length passes cacheSize. writeTile hands out a buffer that is stored only when its writer
 * completes with success. getTile returns a reader over the stored bytes, or null on a miss. The
 * public methods that touch the map are synchronized on the cache, and the private trim runs only
 * from inside them.
 */
package com.cyrotia.audioguide.vtm.mvt;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tile cache kept in memory: the most recently used tiles are kept up to the cache size in bytes.
 */
public class MemoryTileCache implements ITileCache {
    /**
     * 16L << 20 is 16,777,216 bytes.
     */
    public long cacheSize = 16L << 20;
    public long usedBytes;
    /**
     * The true flag orders entries by access, so getTile moves a tile to the end and trim's
     * iterator starts at the least recently used one.
     */
    public final LinkedHashMap<String, byte[]> tiles = new LinkedHashMap<>(64, 0.75f, true);

    public static String key(Tile tile) {
        return tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY;
    }

    @Override
    public synchronized TileWriter writeTile(final Tile tile) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        return new TileWriter() {
            @Override
            public Tile getTile() {
                return tile;
            }

            @Override
            public OutputStream getOutputStream() {
                return out;
            }

            @Override
            public void complete(boolean success) {
                if (success) {
                    put(key(tile), out.toByteArray());
                }
            }
        };
    }

    public synchronized void put(String key, byte[] data) {
        // Replacing a key subtracts the old length first, so usedBytes stays the sum of the stored
        // array lengths.
        byte[] old = tiles.put(key, data);
        if (old != null) {
            usedBytes -= old.length;
        }
        usedBytes += data.length;
        trim();
    }

    private void trim() {
        java.util.Iterator<Map.Entry<String, byte[]>> eldest = tiles.entrySet().iterator();
        // Example: with cacheSize 100 and usedBytes 120 after a put, eldest entries go until at
        // most 100 remain; one tile larger than cacheSize evicts everything, itself included.
        while (usedBytes > cacheSize && eldest.hasNext()) {
            usedBytes -= eldest.next().getValue().length;
            eldest.remove();
        }
    }

    @Override
    public synchronized TileReader getTile(final Tile tile) {
        final byte[] data = tiles.get(key(tile));
        if (data == null) {
            return null;
        }
        return new TileReader() {
            @Override
            public Tile getTile() {
                return tile;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(data);
            }
        };
    }

    @Override
    public synchronized void setCacheSize(long size) {
        this.cacheSize = size;
        trim();
    }
}
