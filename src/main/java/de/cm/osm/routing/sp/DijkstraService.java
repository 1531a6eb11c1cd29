/*
 * Loads a graph file into arrays once, then answers HTTP route requests by running Dijkstra
 * between two vertex ids and writing the path as text. startService checks the file, builds the
 * handler and binds it to /route on the configured port, which defaults to 8080. The constructor
 * reads vertices and edges and turns each edge into up to two arcs, chained per vertex through
 * head and next. handle parses the query, maps ids to indexes with index, calls route and sends
 * the result with reply. Requests only read the arrays, and each route call keeps its search state
 * in local arrays.
 */
package de.cm.osm.routing.sp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.FileNames;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Serves shortest paths on the native graph file over HTTP: GET
 * /route?source=&lt;vertex id&gt;&amp;target=&lt;vertex id&gt; answers seq,vertex,edge,cost lines.
 */
public class DijkstraService implements HttpHandler {
  /**
   * Vertex ids in file order; a vertex's position here is the index used by every other array, and
   * vertexIndex maps an id back to that position.
   */
  private int[] vertexIds;
  private Map<Integer,Integer> vertexIndex=new HashMap<Integer,Integer>();
  // Arcs as linked lists per vertex: head[v] is the first arc leaving v, next[a] the one after a.
  private int[] head;
  private int[] next;
  /**
   * Parallel per-arc arrays holding start index, end index, edge id from the file and cost, all
   * filled by addArc at position arcCount.
   */
  private int[] from;
  private int[] to;
  private int[] edge;
  private double[] cost;
  /**
   * Number of arcs kept so far; it can end below 2*edgeCount because addArc drops arcs with
   * negative cost.
   */
  private int arcCount=0;

  public static void startService(Config config) {
    File f=FileNames.getNativeGraphFile(config.getDir(), config.getPrefix());
    if (!f.isFile()) {
      System.out.println("No graph file "+f+": run build first");
      return;
    }
    try {
      DijkstraService service=new DijkstraService(f);
      int port=Integer.parseInt(config.getProps().getProperty("port", "8080"));
      HttpServer server=HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/route", service);
      server.start();
      System.out.println("Serving "+service.vertexIds.length+" vertices on port "+port);
    }
    catch(IOException e) {
      System.out.println("ERROR starting service: "+e.getMessage());
    }
  }

  public DijkstraService(File f) throws IOException {
    DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
    try {
      // Layout read here: vertex count, then per vertex an int id and two doubles; then edge
      // count, then per edge an int id, two ints and two doubles.
      vertexIds=new int[in.readInt()];
      for (int i=0; i<vertexIds.length; i++) {
        vertexIds[i]=in.readInt();
        vertexIndex.put(vertexIds[i], i);
        // The coordinates are read only to move the stream past them.
        in.readDouble(); // lon
        in.readDouble(); // lat
      }
      int edgeCount=in.readInt();
      head=new int[vertexIds.length];
      Arrays.fill(head, -1);
      // Each edge gives at most two arcs, one per direction, so 2*edgeCount slots always suffice.
      next=new int[2*edgeCount];
      from=new int[2*edgeCount];
      to=new int[2*edgeCount];
      edge=new int[2*edgeCount];
      cost=new double[2*edgeCount];
      for (int i=0; i<edgeCount; i++) {
        int id=in.readInt();
        // source and target are used as positions in vertexIds, not as ids, since addArc indexes
        // head with them directly.
        int source=in.readInt();
        int target=in.readInt();
        // The first cost is for source to target and the second for target to source; a negative
        // one leaves that direction out, so the edge can be used one way only.
        addArc(id, source, target, in.readDouble());
        addArc(id, target, source, in.readDouble());
      }
    }
    finally {
      in.close();
    }
  }

  /**
   * A negative cost means there is no arc.
   */
  private void addArc(int id, int s, int t, double c) {
    if (c >= 0) {
      from[arcCount]=s;
      to[arcCount]=t;
      edge[arcCount]=id;
      cost[arcCount]=c;
      // Pushes the arc on the front of s's list, so a vertex's arcs are walked newest first; head
      // stays -1 for a vertex with no outgoing arc.
      next[arcCount]=head[s];
      head[s]=arcCount++;
    }
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String,String> params=new HashMap<String,String>();
    String query=exchange.getRequestURI().getQuery();
    if (null != query) {
      // Pairs without '=' or with an empty name are skipped, and a repeated name keeps its last
      // value.
      for (String p : query.split("&")) {
        int eq=p.indexOf('=');
        if (eq > 0) {
          params.put(p.substring(0, eq), p.substring(eq+1));
        }
      }
    }
    // A missing parameter reaches index as null, which Integer.parseInt rejects, so it also ends
    // up null, like an unknown or non-numeric id.
    Integer source=index(params.get("source"));
    Integer target=index(params.get("target"));
    if (null == source || null == target) {
      // Source is checked first, so when both are bad the message names only source; it tells a
      // missing value apart from an unknown id.
      String name=null == source ? "source" : "target";
      String id=params.get(name);
      reply(exchange, 400, (null == id ? "Missing "+name : "Unknown "+name+" vertex id "+id)+"\n");
      return;
    }
    String route=route(source, target);
    if (null == route) {
      reply(exchange, 404, "No route\n");
    }
    else {
      reply(exchange, 200, route);
    }
  }

  /**
   * Turns a vertex id string into its array position, or null when the text is not an int or the
   * id is not in the graph.
   */
  private Integer index(String id) {
    try {
      return vertexIndex.get(Integer.parseInt(id));
    }
    catch(NumberFormatException e) {
      return null;
    }
  }

  /**
   * Dijkstra from source index to target index; null when the target cannot be reached.
   */
  private String route(int source, int target) {
    // dist holds the best known cost per index, and arcIn the arc that cost was reached by, -1
    // while unreached.
    double[] dist=new double[vertexIds.length];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    int[] arcIn=new int[vertexIds.length];
    Arrays.fill(arcIn, -1);
    // Queue entries are {distance, index} pairs ordered by distance; a vertex may be queued
    // several times, and a polled entry whose distance exceeds dist[v] is stale and skipped.
    PriorityQueue<double[]> queue=new PriorityQueue<double[]>(16, new Comparator<double[]>() {
      public int compare(double[] a, double[] b) {
        return Double.compare(a[0], b[0]);
      }
    });
    dist[source]=0;
    queue.add(new double[] {0, source});
    while (!queue.isEmpty()) {
      double[] top=queue.poll();
      int v=(int) top[1];
      // Costs are never negative because addArc drops those, so the first time target is polled
      // its distance is final and the search can stop.
      if (v == target) {
        break;
      }
      if (top[0] > dist[v]) {
        continue;
      }
      for (int a=head[v]; a >= 0; a=next[a]) {
        double d=dist[v]+cost[a];
        if (d < dist[to[a]]) {
          dist[to[a]]=d;
          arcIn[to[a]]=a;
          queue.add(new double[] {d, to[a]});
        }
      }
    }
    // target was never relaxed, so no path reaches it.
    if (dist[target] == Double.POSITIVE_INFINITY) {
      return null;
    }
    List<Integer> arcs=new ArrayList<Integer>();
    // Walks arcIn back from target to source, collecting arcs in reverse order; when source equals
    // target the list stays empty.
    for (int v=target; v != source; v=from[arcIn[v]]) {
      arcs.add(arcIn[v]);
    }
    StringBuilder sb=new StringBuilder();
    // Lines run from the source end: seq, start vertex id, edge id, arc cost. For a path A to B to
    // C over edges 3 and 4 this gives 0,A,3,c1 and then 1,B,4,c2.
    for (int i=arcs.size()-1; i >= 0; i--) {
      int a=arcs.get(i);
      sb.append(arcs.size()-1-i).append(',').append(vertexIds[from[a]]).append(',').append(edge[a]).append(',').append(cost[a]).append('\n');
    }
    // Closing line with the target, edge -1 and cost 0: for the A-B-C path it is 2,C,-1,0, and
    // when source equals target the whole reply is 0,<id>,-1,0.
    sb.append(arcs.size()).append(',').append(vertexIds[target]).append(",-1,0\n");
    return sb.toString();
  }

  /**
   * Sends the body as UTF-8 plain text with its exact byte length, then closes the body stream,
   * which ends the exchange.
   */
  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes=body.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream os=exchange.getResponseBody();
    os.write(bytes);
    os.close();
  }
}
