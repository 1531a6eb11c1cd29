package de.cm.osm.routing.model;

/**
 * A turn restriction at a via vertex. fromRef and toRef start as way ids and are replaced by edge
 * ids once resolved.
 */
public class Restriction {
  private static final String[] TYPES={"no_left_turn", "no_right_turn", "no_straight_on", "no_u_turn",
      "only_left_turn", "only_right_turn", "only_straight_on"};

  private int type;
  private int fromRef;
  private int toRef;
  private boolean resolvedFrom;
  private boolean resolvedTo;

  public static String type2String(int type) {
    return type>=0 && type<TYPES.length ? TYPES[type] : "unknown";
  }

  /**
   * The inverse of type2String; -1 for a value that is no known restriction.
   */
  public static int string2Type(String restriction) {
    for (int i=0;i<TYPES.length;i++) {
      if (TYPES[i].equals(restriction)) {
        return i;
      }
    }
    return -1;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type=type;
  }

  public int getFromRef() {
    return fromRef;
  }

  public void setFromRef(int fromRef) {
    this.fromRef=fromRef;
  }

  public int getToRef() {
    return toRef;
  }

  public void setToRef(int toRef) {
    this.toRef=toRef;
  }

  public boolean isResolvedFrom() {
    return resolvedFrom;
  }

  public void setResolvedFrom() {
    resolvedFrom=true;
  }

  public boolean isResolvedTo() {
    return resolvedTo;
  }

  public void setResolvedTo() {
    resolvedTo=true;
  }
}
