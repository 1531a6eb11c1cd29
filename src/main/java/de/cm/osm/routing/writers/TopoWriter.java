/*
 * Output contract for routing edges: a writer is set up with a bounding box and config, told
 * whether tile or shared ways follow, handed each way with its edge id, then finalised.
 */
package de.cm.osm.routing.writers;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.trackers.VertexIdTracker;

public interface TopoWriter {

  public void doInit(BoundingBox bbInner, Config config);

  public void doBeforeWriteTile(BoundingBox inner);
  public void doBeforeWriteShared();

  public void doWrite(Way way, int edgeId);
  
  public void doAfterWriteTile(VertexIdTracker vertexIdTracker);
  public void doAfterWriteShared(VertexIdTracker vertexIdTracker);

  public void doFinal();
}
