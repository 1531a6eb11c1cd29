/*
 * Unit tests of model and helper rules the sample does not reach: the lat/lon key round trip, box
 * borders, bearings, geometry encoding, and merging and cloning of restrictions.
 */
package de.cm.osm.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;

import org.junit.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKBReader;

/**
 * The rules the phases rest on, where the sample does not reach them.
 */
public class ModelTest {

  /**
   * Builds a bare node at the given latitude and longitude.
   */
  private static Node node(double lat, double lon) {
    Node node=new Node();
    node.setLat(lat);
    node.setLon(lon);
    return node;
  }

  @Test
  public void latLonKeyRoundTripsInEveryHemisphere() {
    Node holder=new Node();
    // Points in the southern, northern, eastern and western hemispheres, one just south of the
    // equator near longitude -180.
    double[][] points={{-33.8688197, 151.2092955}, {40.7127753, -74.0059728}, {-0.0000001, -179.9999999}};
    for (double[] p : points) {
      // Copying the key into another node must restore both coordinates within 1e-9.
      holder.setLatLon(node(p[0], p[1]).getLatLon());
      assertEquals(p[0], holder.getLat(), 1.0E-9);
      assertEquals(p[1], holder.getLon(), 1.0E-9);
    }
  }

  @Test
  public void bordersOnlyOnTheEdges() {
    BoundingBox bb=new BoundingBox("53,9,54,10");
    // Points on the east and south edges border the box; a point inside, one beyond the east edge,
    // and one on the line of the east edge but north of the box do not.
    assertTrue(bb.borders(10.0, 53.5));
    assertTrue(bb.borders(9.5, 53.0));
    assertFalse(bb.borders(9.5, 53.5));
    assertFalse(bb.borders(10.5, 53.5));
    assertFalse(bb.borders(10.0, 54.5));
  }

  @Test
  public void angleClockwiseFromNorth() {
    Node from=node(53.5, 10.0);
    assertEquals(0, Utils.angleClockwise(from, node(53.6, 10.0)));
    // East and west allow one degree, since the great-circle bearing toward a point on the same
    // parallel need not be exactly 90 or 270.
    assertEquals(90, Utils.angleClockwise(from, node(53.5, 10.1)), 1);
    assertEquals(180, Utils.angleClockwise(from, node(53.4, 10.0)));
    assertEquals(270, Utils.angleClockwise(from, node(53.5, 9.9)), 1);
  }

  @Test
  public void geometriesAreLonLatWithSrid() throws Exception {
    Way way=new Way();
    way.addNode(node(53.5, 9.95), false, false);
    way.addNode(node(53.52, 9.95), false, false);
    Geometry line=new WKBReader().read(WKBReader.hexToBytes(GeomConverter.way2GeomHex(way, true)));
    // Coordinates come back in lon lat order, and the SRID survives the hex round trip.
    assertEquals("MULTILINESTRING ((9.95 53.5, 9.95 53.52))", line.toText());
    assertEquals(4326, line.getSRID());
    Geometry point=new WKBReader().read(WKBReader.hexToBytes(GeomConverter.node2GeomHex(node(53.5, 9.95))));
    assertEquals("POINT (9.95 53.5)", point.toText());
    assertEquals(4326, point.getSRID());
  }

  @Test
  public void restrictionsMergeDuplicatesAndCloneApart() {
    Restrictions restrictions=new Restrictions();
    for (int to=1;to<=2;to++) {
      Restriction r=new Restriction();
      r.setType(Restriction.string2Type("only_straight_on"));
      r.setFromRef(7);
      r.setToRef(to);
      restrictions.addOrMerge(r);
      // Adding the same restriction twice keeps one entry, so the two distinct to refs give two
      // entries.
      restrictions.addOrMerge(r);
    }
    Restrictions copy=restrictions.clone();
    // Clearing the original must leave the clone's entries, so the two do not share them.
    restrictions.clear();
    int n=0;
    for (Restriction r : copy) {
      assertEquals("only_straight_on", Restriction.type2String(r.getType()));
      n++;
    }
    assertEquals(2, n);
    assertFalse(restrictions.hasRestrictions());
  }
}
