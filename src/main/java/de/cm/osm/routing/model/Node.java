/*
 * Holds one way node: its position, an int id, a level-crossing flag, a short counter and its turn
 * restrictions. The phases reuse one instance as a holder, set a position and read back its key,
 * and Way.addNode clones it when asked to copy.
 */
package de.cm.osm.routing.model;

/**
 * A way node or vertex. Its latLon key holds lat and lon rounded to 1e-7 degree, lat in the upper
 * and lon in the lower 32 bits.
 */
public class Node implements Cloneable {
  private int id;
  private double lat;
  private double lon;
  private boolean levelCrossing;
  private short counter;
  private Restrictions restrictions=new Restrictions();

  /**
   * Both rounded values fit an int, since 180e7 is below 2^31. Masking keeps lon's sign bits out
   * of the lat half: lon -0.1 gives lon7 -1000000, only its low 32 bits are kept, and setLatLon's
   * int cast turns them back into -1000000.
   */
  public Long getLatLon() {
    long lat7=Math.round(lat*1.0E7);
    long lon7=Math.round(lon*1.0E7);
    return Long.valueOf((lat7<<32)|(lon7&0xFFFFFFFFL));
  }

  /**
   * The position comes back rounded to 1e-7 degree, so a later getLatLon returns the same key.
   */
  public void setLatLon(Long latLon) {
    lat=((int) (latLon.longValue()>>32))/1.0E7;
    lon=((int) latLon.longValue())/1.0E7;
  }

  public void clear() {
    id=0;
    lat=0;
    lon=0;
    levelCrossing=false;
    counter=0;
    restrictions.clear();
  }

  /**
   * The copy gets its own Restrictions list, but the Restriction objects in it are the original's.
   */
  @Override
  public Node clone() {
    Node node=new Node();
    node.id=id;
    node.lat=lat;
    node.lon=lon;
    node.levelCrossing=levelCrossing;
    node.counter=counter;
    node.restrictions=restrictions.clone();
    return node;
  }

  public void increaseCounter() {
    counter++;
  }

  public short getCounter() {
    return counter;
  }

  public void setCounter(short counter) {
    this.counter=counter;
  }

  public boolean hasRestrictions() {
    return restrictions.hasRestrictions();
  }

  public Restrictions getRestrictions() {
    return restrictions;
  }

  public void setRestrictions(Restrictions restrictions) {
    this.restrictions=restrictions;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id=id;
  }

  public double getLat() {
    return lat;
  }

  public void setLat(double lat) {
    this.lat=lat;
  }

  public double getLon() {
    return lon;
  }

  public void setLon(double lon) {
    this.lon=lon;
  }

  public boolean isLevelCrossing() {
    return levelCrossing;
  }

  public void setLevelCrossing(boolean levelCrossing) {
    this.levelCrossing=levelCrossing;
  }

  @Override
  public String toString() {
    return "Node[id="+id+", lat="+lat+", lon="+lon+", counter="+counter+"]";
  }
}
