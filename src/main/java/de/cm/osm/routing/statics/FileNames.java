package de.cm.osm.routing.statics;

import java.io.File;

/**
 * The files the phases hand on to each other, all in the output directory and starting with the
 * prefix.
 */
public class FileNames {

  public static File getWaysFile(String prefix, File dir, int pid) {
    return new File(dir, prefix+"_p1_ways_"+pid+".xml");
  }

  public static File getRestrictionsFile(String prefix, File dir, int pid) {
    return new File(dir, prefix+"_p1_restrictions_"+pid+".xml");
  }

  public static File getTiledWaysFile(int x, int y, String prefix, File dir) {
    return new File(dir, prefix+"_p2_tile_"+y+"_"+x+".xml");
  }

  public static File getSharedWaysFile(String prefix, File dir, int pid) {
    return new File(dir, prefix+"_p2_shared_"+pid+".xml");
  }

  public static File getMergeInfoFile(File dir, String prefix, int pid) {
    return new File(dir, prefix+"_p3_merge_"+pid+".xml");
  }

  public static File getNativeGraphFile(File dir, String prefix) {
    return new File(dir, prefix+"_graph.bin");
  }
}
