package de.cm.osm.routing.trackers;

/**
 * Same id layout as VertexIdTracker: pid above bit 28, serial from 1 up to 0x0FFFFFFF.
 */
public class WayIdTracker {
  private int serialId=0;
  private int pid=0;

  // pid shifted into the bits above the lower 28 bits, which hold the incremented serial id.
  public int getNextSerialId() {
    serialId++;
    checkOverflowId();
    return (serialId)|(pid<<28);
  }

  // Read only access
  public int getSerialIdWithoutPid() {
    return serialId;
  }

  private void checkOverflowId() {
    if(serialId>0X0FFFFFFF) {
      throw new RuntimeException("Vertex Counter overflow");
    }
  }

  public WayIdTracker(int pid) {
    // An out-of-range pid throws, so no instance is ever returned with it.
    this.pid=pid;
    if(pid<0 || pid>15) {
      throw new RuntimeException("BoundingBox-ID out of range");
    }
    serialId=0;
  }
}
