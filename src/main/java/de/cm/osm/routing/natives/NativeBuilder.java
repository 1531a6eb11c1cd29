package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.writers.sql.PostgisTopoWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the native graph file from all phase 3 SQL scripts in dir. Layout: int vertex count, then
 * per vertex int id, double lon, double lat; int edge count, then per edge int id, int source
 * index, int target index, double cost, double reverse cost (-1 when there is no reverse arc).
 */
public class NativeBuilder {
  private Map<Integer,Integer> vertexIndex=new HashMap<Integer,Integer>();
  List<Integer> vertexIds=new ArrayList<Integer>();
  List<Double> lons=new ArrayList<Double>();
  List<Double> lats=new ArrayList<Double>();
  List<int[]> edges=new ArrayList<int[]>(); // id, source index, target index
  List<double[]> costs=new ArrayList<double[]>(); // cost, reverse cost

  public static void build(Config config) {
    NativeBuilder builder=new NativeBuilder();
    if (builder.read(config)) {
      int[] order=new int[builder.vertexIds.size()];
      for (int i=0; i<order.length; i++) {
        order[i]=i;
      }
      builder.write(config, order);
    }
  }

  /**
   * Returns false, after printing why, when no script was found or one could not be read.
   */
  boolean read(Config config) {
    boolean found=false;
    try {
      for (int n=0; n<256; n++) {
        File f=PostgisTopoWriter.getSqlPhase3File(config.getDir(), config.getPrefix(), n);
        if (f.isFile()) {
          found=true;
          readScript(f);
        }
      }
    }
    catch(IOException e) {
      System.out.println("ERROR reading SQL script: "+e.getMessage());
      return false;
    }
    if (!found) {
      System.out.println("No "+config.getPrefix()+"_p3_topo_<n>.sql in "+config.getDir()+": run convert first");
    }
    return found;
  }

  private void readScript(File f) throws IOException {
    BufferedReader in=new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
    try {
      String line;
      while ((line=in.readLine()) != null) {
        if (line.startsWith("INSERT INTO ")) {
          readRow(line);
        }
      }
    }
    finally {
      in.close();
    }
  }

  private void readRow(String line) {
    int valuesAt=line.indexOf(") VALUES (");
    String[] cols=line.substring(line.indexOf('(')+1, valuesAt).split(",");
    List<String> values=splitValues(line.substring(valuesAt+10, line.lastIndexOf(')')));
    Map<String,String> row=new HashMap<String,String>();
    for (int i=0; i<cols.length; i++) {
      row.put(cols[i].trim(), values.get(i));
    }
    int source=vertex(Integer.parseInt(row.get("source")), Double.parseDouble(row.get("x1")), Double.parseDouble(row.get("y1")));
    int target=vertex(Integer.parseInt(row.get("target")), Double.parseDouble(row.get("x2")), Double.parseDouble(row.get("y2")));
    String reverseCost=row.get("reverse_cost");
    edges.add(new int[] {Integer.parseInt(row.get("id")), source, target});
    costs.add(new double[] {Double.parseDouble(row.get("cost")), null == reverseCost ? -1 : Double.parseDouble(reverseCost)});
  }

  /**
   * Splits at commas outside single quotes; a doubled quote inside a string toggles twice.
   */
  private static List<String> splitValues(String s) {
    List<String> values=new ArrayList<String>();
    StringBuilder sb=new StringBuilder();
    boolean quoted=false;
    for (int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      if (c == '\'') {
        quoted=!quoted;
      }
      if (c == ',' && !quoted) {
        values.add(sb.toString().trim());
        sb.setLength(0);
      }
      else {
        sb.append(c);
      }
    }
    values.add(sb.toString().trim());
    return values;
  }

  private int vertex(int id, double lon, double lat) {
    Integer i=vertexIndex.get(id);
    if (null == i) {
      i=vertexIds.size();
      vertexIndex.put(id, i);
      vertexIds.add(id);
      lons.add(lon);
      lats.add(lat);
    }
    return i;
  }

  /**
   * order[k] is the index, as read, of the vertex written at position k.
   */
  void write(Config config, int[] order) {
    File f=FileNames.getNativeGraphFile(config.getDir(), config.getPrefix());
    int[] position=new int[order.length];
    for (int k=0; k<order.length; k++) {
      position[order[k]]=k;
    }
    try {
      DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
      try {
        out.writeInt(order.length);
        for (int k=0; k<order.length; k++) {
          out.writeInt(vertexIds.get(order[k]));
          out.writeDouble(lons.get(order[k]));
          out.writeDouble(lats.get(order[k]));
        }
        out.writeInt(edges.size());
        for (int i=0; i<edges.size(); i++) {
          int[] e=edges.get(i);
          out.writeInt(e[0]);
          out.writeInt(position[e[1]]);
          out.writeInt(position[e[2]]);
          out.writeDouble(costs.get(i)[0]);
          out.writeDouble(costs.get(i)[1]);
        }
      }
      finally {
        out.close();
      }
    }
    catch(IOException e) {
      System.out.println("ERROR writing "+f+": "+e.getMessage());
      return;
    }
    System.out.println("Wrote "+f+": "+order.length+" vertices, "+edges.size()+" edges");
  }
}
