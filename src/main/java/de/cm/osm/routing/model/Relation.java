package de.cm.osm.routing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An OSM relation with the members a turn restriction has: the from way, the via node and the to
 * way. 0 stands for a member that is missing.
 */
public class Relation {
  private long id;
  private List<Tag> tags=new ArrayList<Tag>();
  private long fromWayRef;
  private long viaNodeRef;
  private long toWayRef;

  public void clear() {
    id=0;
    tags.clear();
    fromWayRef=0;
    viaNodeRef=0;
    toWayRef=0;
  }

  public String getTagValue(String k) {
    for (Tag tag : tags) {
      if (tag.getK().equals(k)) {
        return tag.getV();
      }
    }
    return null;
  }

  public List<Tag> getTags() {
    return tags;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id=id;
  }

  public long getFromWayRef() {
    return fromWayRef;
  }

  public void setFromWayRef(long fromWayRef) {
    this.fromWayRef=fromWayRef;
  }

  public long getViaNodeRef() {
    return viaNodeRef;
  }

  public void setViaNodeRef(long viaNodeRef) {
    this.viaNodeRef=viaNodeRef;
  }

  public long getToWayRef() {
    return toWayRef;
  }

  public void setToWayRef(long toWayRef) {
    this.toWayRef=toWayRef;
  }
}
