/*
 * Tracks routing vertices, keyed by a Long ref taken from the node's getLatLon, and issues ids
 * that put the 4-bit pid above a 28-bit serial number. boundaryMap holds vertices shared with
 * other tiles, filled by MergeInitializer or registerBoundaryWayNode; currentMap holds vertices
 * met only in the current tile. Registration returns the single stored holder and bumps its
 * counter, so callers change the map entry itself. writelnOsmXmlOuterVertices writes this pid's
 * boundary vertices in the XML form MergeInitializer reads.
 */
package de.cm.osm.routing.trackers;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class VertexIdTracker {
  private int pid=0;
  /**
   * Scratch node reused only to split a ref into lon and lat during XML output.
   */
  private Node nodeHolder = new Node();

  private Map<Long,Node> boundaryMap; // on the fly.
  private Map<Long,Node> currentMap; // on the fly.

  private int serialId=0;

  public VertexIdTracker(int pid) {
    // The pid has to fit in the 4 bits left after shifting by 28.
    if(pid<0 || pid>15) {
      throw new RuntimeException("BoundingBox-ID out of range");
    }
    this.pid=pid;
    boundaryMap=new HashMap<Long,Node>();
    currentMap=new HashMap<Long,Node>();
    serialId=0;
  }

  private void checkOverflowId() {
    // The check runs after the increment, so the largest id issued carries serial 0x0FFFFFFF and
    // the next call throws.
    if(serialId>0X0FFFFFFF) {
      throw new RuntimeException("Vertex Counter overflow");
    }
  }  

  // pid shifted into the bits above the lower 28 bits, which hold the incremented serial id.
  public int getNextSerialId() {
    // The first serial is 1, so 0 is never issued; that is the value registration uses for no id.
    // Example: pid 3, third call gives 3 | 0x30000000 = 805306371; for pid 8 and up the result is
    // negative because bit 31 is set.
    serialId++;
    checkOverflowId();
    return(serialId)|(pid<<28);
  }

  // Read only access
  public int getSerialIdWithoutPid() {
    // Equals the number of ids issued so far.
    return serialId;
  }

  public Map<Long,Node> getBoundaryMap() {
    return boundaryMap;
  }

  public Map<Long,Node> getCurrentMap() {
    return currentMap;
  }

  /**
   * First sight of a ref stores a clone with id 0; the counter is then raised on every call, the
   * first included.
   */
  public Node registerBoundaryWayNode(Node vertex) {
    Long vertexRef=vertex.getLatLon();
    Node vHolder=boundaryMap.get(vertexRef);
    if (null==vHolder) {
      vHolder=vertex.clone();
      vHolder.setId(0); // no Id assigned - reserved for later shared connection loading.
      boundaryMap.put(vertexRef, vHolder);
    }
    vHolder.increaseCounter();
    return vHolder;
  }

  /**
   * A ref already in boundaryMap, such as one loaded from merge files, is reused there and never
   * copied into currentMap.
   */
  public Node registerTileWayNode(Node vertex) {
    Long vertexRef=vertex.getLatLon();
    Node vHolder=currentMap.get(vertexRef);
    if (null==vHolder) {
      vHolder=boundaryMap.get(vertexRef);
      if(null==vHolder) { // vertex could have been pre-initialized from merge-information.
        vHolder=vertex.clone();
        vHolder.setId(0); // no Id assigned - reserved for later boundary connection loading
        currentMap.put(vertexRef, vHolder);
      }
    }
    vHolder.increaseCounter();
    return vHolder;
  }

  /**
   * Where a ref is in both maps, the current-tile entry wins.
   */
  public Node getVertex(Long vertexRef) {
    Node vertexHolder = currentMap.get(vertexRef);
    if(vertexHolder !=null) {
      return vertexHolder;
    }
    return boundaryMap.get(vertexRef);
  }

  @Override
  public String toString() {
    String result="vertexBoundaryMap: [\n";
    for(Map.Entry<Long,Node> entry : boundaryMap.entrySet()) {
      result+="["+entry.getKey()+"="+entry.getValue().toString()+"]\n";
    }
    result+="] vertexCurrentMap: [\n";
    // Only the size of currentMap is printed.
    result+="Too large - Count:"+currentMap.size()+"\n";
    result+="]\n";
    return result;
  }

  public void writelnOsmXmlOuterVertices(OutputStream os, BoundingBox bbInner) {
    try {
      String xmlVertices="";
      for(Map.Entry<Long,Node> entry : boundaryMap.entrySet()) {
        Node vertex = entry.getValue();
        // The unsigned shift takes the top 4 bits, e.g. 0x30000003 gives 3; a vertex still holding
        // id 0 passes only when pid is 0.
        if(vertex.getId()>>>28 !=pid) { // filter only boundary connections reachable by this PID.
          continue;
        } 
        Long vertexRef=entry.getKey();
        // Re-check if really the vertex is in the boundary area. centre map also may contain ways, which just touche the boundary.
        nodeHolder.setLatLon(vertexRef);
        // Entries whose decoded point fails the borders test of the inner box are skipped.
        if (!bbInner.borders(nodeHolder.getLon(), nodeHolder.getLat())) {         
          continue;
        }
        xmlVertices+="    <vertex "+
                          "id='"+vertex.getId()+"' "+
                          "counter='"+vertex.getCounter()+"' "+
                          "ref='"+entry.getKey()+"'";
        // Vertices without restrictions are written as self-closing elements.
        if (!vertex.hasRestrictions()) {
          xmlVertices+=" />\n";
          continue;
        }        
        xmlVertices+=">\n";
        String xmlRestrictions="";
        Restrictions restrictions = vertex.getRestrictions();
        for(Restriction r : restrictions) {          
          xmlRestrictions+="      "+
                           "<restriction "+
                                 "type='"+r.getType()+"' "+
                                 "verbose_type='"+Restriction.type2String(r.getType())+"' "+
                                 "from='"+r.getFromRef()+"' "+
                                 "to='"+r.getToRef()+"' "+
                           "/>\n";          
        }        
        xmlVertices+=xmlRestrictions+"    </vertex>\n";        
      }
      // The whole block is built in memory and written in one UTF-8 call; an empty map still
      // writes an empty vertices element.
      os.write(("  <vertices>\n"+xmlVertices+"  </vertices>\n").getBytes("UTF-8"));
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
}
