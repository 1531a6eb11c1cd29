/*
 * Keeps a node's turn restrictions in insertion order without exact repeats, so merging the same
 * restriction twice at one via position adds it once.
 */
package de.cm.osm.routing.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Restrictions implements Iterable<Restriction>, Cloneable {
  private List<Restriction> restrictions=new ArrayList<Restriction>();

  /**
   * Adds r unless one with the same type, from and to is there already.
   */
  public void addOrMerge(Restriction r) {
    for (Restriction known : restrictions) {
      // Only a match on type, from and to counts; one differing only in to is added.
      if (known.getType()==r.getType() && known.getFromRef()==r.getFromRef() && known.getToRef()==r.getToRef()) {
        return;
      }
    }
    restrictions.add(r);
  }

  public void clear() {
    restrictions.clear();
  }

  public boolean hasRestrictions() {
    return !restrictions.isEmpty();
  }

  /**
   * A new list holding the same Restriction objects.
   */
  @Override
  public Restrictions clone() {
    Restrictions copy=new Restrictions();
    copy.restrictions.addAll(restrictions);
    return copy;
  }

  @Override
  public Iterator<Restriction> iterator() {
    return restrictions.iterator();
  }
}
