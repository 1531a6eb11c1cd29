/*
 * Small shared helpers: a console bell, a memory report, a file copy, the header and footer that
 * open and close an osm XML document, and the bearing between two nodes.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;

public class Utils {
  /**
   * Whole numbers with thousands grouping, e.g. 1234567 as 1,234,567 in an English locale.
   */
  public static final DecimalFormat DECIMAL_FORMAT=new DecimalFormat("#,##0");

  public static void beep(int n) {
    for (int i=0;i<n;i++) {
      System.out.print("\007");
    }
    // Flushes so the bells are sent at once instead of waiting in the buffer.
    System.out.flush();
  }

  public static void copyFile(File from, File to) throws IOException {
    // An existing file at to is overwritten.
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static String getMemoryInfo() {
    Runtime rt=Runtime.getRuntime();
    long mb=1024*1024;
    // Used memory is total minus free; the integer division rounds each figure down to whole MB.
    return "Memory used: "+(rt.totalMemory()-rt.freeMemory())/mb+" MB of max "+rt.maxMemory()/mb+" MB";
  }

  /**
   * The bound line is left out when there is no box.
   */
  public static void writelnXmlHeader(OutputStream os, BoundingBox bb) throws IOException {
    // Opens the osm element that writelnXmlFooter closes, so the two must be written around the
    // body.
    String xml="<?xml version='1.0' encoding='UTF-8'?>\n<osm>\n";
    if (null!=bb) {
      xml+="  <bound box='"+bb.toString()+"'/>\n";
    }
    os.write(xml.getBytes("UTF-8"));
  }

  public static void writelnXmlFooter(OutputStream os) throws IOException {
    os.write("</osm>\n".getBytes("UTF-8"));
  }

  /**
   * The bearing from one node to the other in whole degrees clockwise from north, 0 to 359.
   */
  public static int angleClockwise(Node from, Node to) {
    double lat1=Math.toRadians(from.getLat());
    double lat2=Math.toRadians(to.getLat());
    double dLon=Math.toRadians(to.getLon()-from.getLon());
    double y=Math.sin(dLon)*Math.cos(lat2);
    double x=Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);
    // atan2 gives -180 to 180; adding 360 before rounding and taking the remainder after it maps
    // every result into 0 to 359, e.g. due south gives 180+360=540 and 540%360=180, and 359.6
    // gives 720%360=0.
    return (int) Math.round(Math.toDegrees(Math.atan2(y, x))+360)%360;
  }
}
