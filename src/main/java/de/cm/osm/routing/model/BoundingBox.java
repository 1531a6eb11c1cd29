package de.cm.osm.routing.model;

/**
 * South-west corner lat1/lon1, north-east corner lat2/lon2, written as "lat1,lon1,lat2,lon2".
 */
public class BoundingBox implements Cloneable {
  // The resolution of a latLon key.
  private static final double EPSILON=1.0E-7;

  private double lat1;
  private double lon1;
  private double lat2;
  private double lon2;

  public BoundingBox(double lat1, double lon1, double lat2, double lon2) {
    this.lat1=lat1;
    this.lon1=lon1;
    this.lat2=lat2;
    this.lon2=lon2;
  }

  public BoundingBox(String box) {
    String[] parts=box.split(",");
    lat1=Double.parseDouble(parts[0].trim());
    lon1=Double.parseDouble(parts[1].trim());
    lat2=Double.parseDouble(parts[2].trim());
    lon2=Double.parseDouble(parts[3].trim());
  }

  /**
   * Inside, edges included.
   */
  public boolean contains(double lon, double lat) {
    return lat>=lat1 && lat<=lat2 && lon>=lon1 && lon<=lon2;
  }

  /**
   * True when the point lies on an edge of the box, false inside and outside.
   */
  public boolean borders(double lon, double lat) {
    if (lat<lat1-EPSILON || lat>lat2+EPSILON || lon<lon1-EPSILON || lon>lon2+EPSILON) {
      return false;
    }
    return Math.abs(lat-lat1)<=EPSILON || Math.abs(lat-lat2)<=EPSILON
        || Math.abs(lon-lon1)<=EPSILON || Math.abs(lon-lon2)<=EPSILON;
  }

  public double getLat1() {
    return lat1;
  }

  public double getLon1() {
    return lon1;
  }

  public double getLat2() {
    return lat2;
  }

  public double getLon2() {
    return lon2;
  }

  @Override
  public BoundingBox clone() {
    return new BoundingBox(lat1, lon1, lat2, lon2);
  }

  @Override
  public String toString() {
    return lat1+","+lon1+","+lat2+","+lon2;
  }
}
