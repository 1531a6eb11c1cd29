/*
 * Turns nodes and ways into hex EWKB strings through JTS. Coordinates are built as lon, lat and
 * placed in a geometry from a factory bound to SRID 4326, which a two-dimensional writer then
 * outputs with the SRID included.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.WKBWriter;

/**
 * Hex EWKB with SRID 4326, x = lon and y = lat, as PostGIS reads it.
 */
public class GeomConverter {
  /**
   * Every geometry this factory makes carries SRID 4326, which toHex writes out.
   */
  private static final GeometryFactory FACTORY=new GeometryFactory(new PrecisionModel(), 4326);

  public static String way2GeomHex(Way way, boolean multi) {
    List<Node> nodes=way.getNodeList();
    Coordinate[] coordinates=new Coordinate[nodes.size()];
    for (int i=0;i<coordinates.length;i++) {
      coordinates[i]=new Coordinate(nodes.get(i).getLon(), nodes.get(i).getLat());
    }
    LineString line=FACTORY.createLineString(coordinates);
    // With multi set, the single line is wrapped in a one-member MultiLineString.
    return toHex(multi ? FACTORY.createMultiLineString(new LineString[] {line}) : line);
  }

  public static String node2GeomHex(Node node) {
    return toHex(FACTORY.createPoint(new Coordinate(node.getLon(), node.getLat())));
  }

  private static String toHex(Geometry geometry) {
    // Output dimension 2 and includeSRID true, so the SRID goes into the bytes.
    return WKBWriter.toHex(new WKBWriter(2, true).write(geometry));
  }
}
