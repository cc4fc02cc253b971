/*
 * Turns one Mapbox vector tile stream into map elements pushed to a sink. The stream is parsed
 * into layers of JTS geometries. For each geometry, a single reused MapElement is cleared, tagged
 * with the layer name and the feature properties, filled with scaled coordinates and passed to
 * sink.process. Points, lines and polygons with holes map to the matching element parts, and a
 * collection puts all its parts into one element.
 */
package com.cyrotia.audioguide.vtm.mvt;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsMvt;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.source.ITileDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Decodes Mapbox vector tiles (OpenMapTiles schema) into map elements. Each element is tagged with
 * its layer ("layer" tag) and its feature properties; names in the map locale ("name:xx") are used
 * as "name" when present.
 */
public class MvtTileDecoder implements ITileDecoder {
    public final String locale;
    public final GeometryFactory geometryFactory = new GeometryFactory();
    public final MapElement element = new MapElement();

    public MvtTileDecoder(String locale) {
        this.locale = locale;
    }

    @Override
    public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
        JtsMvt mvt = MvtReader.loadMvt(is, geometryFactory, new TagKeyValueMapConverter());
        for (JtsLayer layer : mvt.getLayers()) {
            // Maps tile extent to Tile.SIZE: with extent 4096, a coordinate of 2048 lands at half
            // of Tile.SIZE.
            float scale = (float) Tile.SIZE / layer.getExtent();
            for (Geometry geometry : layer.getGeometries()) {
                // clear resets the geometry; tags are cleared on their own so no property of the
                // previous feature carries over.
                element.clear();
                element.tags.clear();
                element.tags.add(new Tag("layer", layer.getName()));
                addTags(geometry.getUserData());
                // Only a collection with no parts comes back false, and such a geometry is
                // skipped.
                if (addGeometry(geometry, scale)) {
                    sink.process(element);
                }
            }
        }
        // True whenever parsing did not throw, even for a tile with no layers.
        return true;
    }

    private void addTags(Object userData) {
        if (!(userData instanceof Map)) {
            return;
        }
        Map<?, ?> properties = (Map<?, ?>) userData;
        // Example: with locale fr and properties name=London, name:fr=Londres, the name tag
        // becomes Londres while name:fr is still added as its own tag.
        Object localName = locale == null ? null : properties.get("name:" + locale);
        for (Map.Entry<?, ?> property : properties.entrySet()) {
            String key = String.valueOf(property.getKey());
            // String.valueOf turns numbers and booleans into text and a null value into the text
            // null.
            String value = String.valueOf(property.getValue());
            if ("name".equals(key) && localName != null) {
                value = String.valueOf(localName);
            }
            element.tags.add(new Tag(key, value));
        }
    }

    private boolean addGeometry(Geometry geometry, float scale) {
        if (geometry instanceof Point) {
            element.startPoints();
            addCoordinates(geometry.getCoordinates(), scale);
            return true;
        }
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            element.startPolygon();
            addCoordinates(polygon.getExteriorRing().getCoordinates(), scale);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                element.startHole();
                addCoordinates(polygon.getInteriorRingN(i).getCoordinates(), scale);
            }
            return true;
        }
        // A JTS LinearRing is a LineString, so a bare ring is drawn as a line.
        if (geometry instanceof LineString) {
            element.startLine();
            addCoordinates(geometry.getCoordinates(), scale);
            return true;
        }
        // Multi geometries: every part goes into the same element.
        boolean added = false;
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Point) {
                // startPoints runs only before the first part, so the point parts of a MultiPoint
                // extend one points run.
                if (!added) {
                    element.startPoints();
                }
                addCoordinates(part.getCoordinates(), scale);
            } else if (part instanceof Polygon) {
                Polygon polygon = (Polygon) part;
                element.startPolygon();
                addCoordinates(polygon.getExteriorRing().getCoordinates(), scale);
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    element.startHole();
                    addCoordinates(polygon.getInteriorRingN(h).getCoordinates(), scale);
                }
            } else if (part instanceof LineString) {
                element.startLine();
                addCoordinates(part.getCoordinates(), scale);
            }
            // added turns true for each part of any kind, so any non-empty collection is
            // processed.
            added = true;
        }
        return added;
    }

    private void addCoordinates(Coordinate[] coordinates, float scale) {
        for (Coordinate c : coordinates) {
            // Coordinates are cast to float before scaling, and z values are ignored.
            element.addPoint((float) c.x * scale, (float) c.y * scale);
        }
    }
}
