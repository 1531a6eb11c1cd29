package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;

import java.util.Arrays;

/**
 * Builds the same graph as NativeBuilder, its vertices ordered along a Z-order (Morton) curve of
 * their position, so that vertices near each other on the map lie near each other in the file.
 */
public class NativeZoBuilder {

  public static void build(Config config) {
    NativeBuilder builder=new NativeBuilder();
    if (!builder.read(config)) {
      return;
    }
    // Morton code in the upper 32 bits, vertex index in the lower 32 bits.
    long[] keys=new long[builder.vertexIds.size()];
    for (int i=0; i<keys.length; i++) {
      int x=(int) ((builder.lons.get(i)+180)/360*0xFFFF);
      int y=(int) ((builder.lats.get(i)+90)/180*0xFFFF);
      keys[i]=(morton(x, y)<<32)|i;
    }
    Arrays.sort(keys);
    int[] order=new int[keys.length];
    for (int k=0; k<keys.length; k++) {
      order[k]=(int) keys[k];
    }
    builder.write(config, order);
  }

  /**
   * Interleaves the lower 16 bits of x (even bits) and y (odd bits).
   */
  static long morton(int x, int y) {
    long m=0;
    for (int i=0; i<16; i++) {
      m|=((long) ((x>>i)&1)<<(2*i))|((long) ((y>>i)&1)<<(2*i+1));
    }
    return m;
  }
}
