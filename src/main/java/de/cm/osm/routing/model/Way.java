package de.cm.osm.routing.model;

import de.cm.osm.routing.trackers.VertexIdTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A street, or one edge of it once segmentized.
 */
public class Way {
  private static final double EARTH_RADIUS_KM=6371.0;

  private int id;
  private String streetType;
  private String streetName="";
  private boolean oneWay;
  private List<Node> nodeList=new ArrayList<Node>();

  public void clear() {
    id=0;
    streetType=null;
    streetName="";
    oneWay=false;
    nodeList=new ArrayList<Node>();
  }

  /**
   * Appends the node. skipRepeated leaves out a node at the position of the last one; copy appends
   * a clone, for a node holder that the caller reuses.
   */
  public void addNode(Node node, boolean skipRepeated, boolean copy) {
    if (skipRepeated && !nodeList.isEmpty()
        && nodeList.get(nodeList.size()-1).getLatLon().equals(node.getLatLon())) {
      return;
    }
    nodeList.add(copy ? node.clone() : node);
  }

  public double getLengthKm() {
    double km=0;
    for (int i=1;i<nodeList.size();i++) {
      Node a=nodeList.get(i-1);
      Node b=nodeList.get(i);
      double dLat=Math.toRadians(b.getLat()-a.getLat());
      double dLon=Math.toRadians(b.getLon()-a.getLon());
      double h=Math.sin(dLat/2)*Math.sin(dLat/2)
          +Math.cos(Math.toRadians(a.getLat()))*Math.cos(Math.toRadians(b.getLat()))*Math.sin(dLon/2)*Math.sin(dLon/2);
      km+=2*EARTH_RADIUS_KM*Math.asin(Math.sqrt(h));
    }
    return km;
  }

  public void reverse() {
    Collections.reverse(nodeList);
  }

  /**
   * Cuts the way at every inner vertex: a node that more than one way passes, or one on bb's
   * border. Segments with a node outside bb belong to another partition and are left out.
   */
  public List<Way> segmentize(VertexIdTracker vertexIdTracker, BoundingBox bb) {
    List<Way> segments=new ArrayList<Way>();
    Way segment=newSegment();
    for (int i=0;i<nodeList.size();i++) {
      Node node=nodeList.get(i);
      segment.addNode(node, false, false);
      if (i==0 || (i<nodeList.size()-1 && !isVertex(node, vertexIdTracker, bb))) {
        continue;
      }
      if (segment.isInside(bb)) {
        segments.add(segment);
      }
      segment=newSegment();
      segment.addNode(node, false, false);
    }
    return segments;
  }

  private boolean isVertex(Node node, VertexIdTracker vertexIdTracker, BoundingBox bb) {
    Node vertex=vertexIdTracker.getVertex(node.getLatLon());
    return (null!=vertex && vertex.getCounter()>1) || bb.borders(node.getLon(), node.getLat());
  }

  private boolean isInside(BoundingBox bb) {
    for (Node node : nodeList) {
      if (!bb.contains(node.getLon(), node.getLat())) {
        return false;
      }
    }
    return true;
  }

  private Way newSegment() {
    Way segment=new Way();
    segment.id=id;
    segment.streetType=streetType;
    segment.streetName=streetName;
    segment.oneWay=oneWay;
    return segment;
  }

  /**
   * Inserts a crop node where the way crosses bb's edge between two of its nodes. The point is
   * computed from the nodes in way order, so the partition beyond that edge gets the same one.
   * Returns the next free id.
   */
  public int addBoundingNodes(BoundingBox bb, int nextId, VertexIdTracker vertexIdTracker) {
    List<Node> nodes=nodeList;
    nodeList=new ArrayList<Node>();
    for (int i=0;i<nodes.size();i++) {
      Node b=nodes.get(i);
      if (i>0) {
        Node a=nodes.get(i-1);
        Node crossing=crossing(a, b, bb);
        if (null!=crossing) {
          crossing.setId(nextId++);
          vertexIdTracker.registerBoundaryWayNode(crossing);
          nodeList.add(crossing);
        }
      }
      nodeList.add(b);
    }
    return nextId;
  }

  private static Node crossing(Node a, Node b, BoundingBox bb) {
    if (bb.contains(a.getLon(), a.getLat())==bb.contains(b.getLon(), b.getLat())
        || bb.borders(a.getLon(), a.getLat()) || bb.borders(b.getLon(), b.getLat())) {
      return null;
    }
    double[] lons={bb.getLon1(), bb.getLon2()};
    for (double lon : lons) {
      if ((a.getLon()-lon)*(b.getLon()-lon)<0) {
        double lat=a.getLat()+(b.getLat()-a.getLat())*(lon-a.getLon())/(b.getLon()-a.getLon());
        if (lat>=bb.getLat1() && lat<=bb.getLat2()) {
          return newNode(lat, lon);
        }
      }
    }
    double[] lats={bb.getLat1(), bb.getLat2()};
    for (double lat : lats) {
      if ((a.getLat()-lat)*(b.getLat()-lat)<0) {
        double lon=a.getLon()+(b.getLon()-a.getLon())*(lat-a.getLat())/(b.getLat()-a.getLat());
        if (lon>=bb.getLon1() && lon<=bb.getLon2()) {
          return newNode(lat, lon);
        }
      }
    }
    return null;
  }

  private static Node newNode(double lat, double lon) {
    Node node=new Node();
    node.setLat(lat);
    node.setLon(lon);
    return node;
  }

  /**
   * Replaces each segment that starts and ends at the same position by its two halves, cut at
   * its middle node, which becomes a vertex. So no edge has source == target.
   */
  public static void deNooseWays(List<Way> ways, VertexIdTracker vertexIdTracker) {
    for (int i=0;i<ways.size();i++) {
      Way way=ways.get(i);
      List<Node> nodes=way.getNodeList();
      if (nodes.size()<3 || !nodes.get(0).getLatLon().equals(nodes.get(nodes.size()-1).getLatLon())) {
        continue;
      }
      int middle=nodes.size()/2;
      vertexIdTracker.registerTileWayNode(nodes.get(middle));
      Way first=way.newSegment();
      Way second=way.newSegment();
      for (int j=0;j<nodes.size();j++) {
        if (j<=middle) {
          first.addNode(nodes.get(j), false, false);
        }
        if (j>=middle) {
          second.addNode(nodes.get(j), false, false);
        }
      }
      ways.set(i, first);
      ways.add(++i, second);
    }
  }

  public List<Node> getNodeList() {
    return nodeList;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id=id;
  }

  public String getStreetType() {
    return streetType;
  }

  public void setStreetType(String streetType) {
    this.streetType=streetType;
  }

  public String getStreetName() {
    return streetName;
  }

  public void setStreetName(String streetName) {
    this.streetName=streetName;
  }

  public boolean isOneWay() {
    return oneWay;
  }

  public void setOneWay(boolean oneWay) {
    this.oneWay=oneWay;
  }
}
