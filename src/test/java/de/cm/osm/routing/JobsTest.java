/*
 * Runs the converter and related jobs on the sample file in temporary folders and checks what they
 * write. Most tests read the generated SQL back as rows, one map from column name to value text
 * per INSERT line, and find vertices by their coordinates with vertexAt. Other tests run Main as a
 * child process, check how settings from a file and the command line combine, and build the native
 * graph twice and query it over HTTP through DijkstraService.
 */
package de.cm.osm.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeZoBuilder;
import de.cm.osm.routing.sp.DijkstraService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the program, run as Main runs it on the sample.
 */
public class JobsTest {
  private static final String SAMPLE="src/test/resources/sample.osm";
  /**
   * One SQL value: a quoted string where a doubled quote stands for one quote, or a run of
   * characters other than commas, white space and parentheses. Quotes stay in the match, so text
   * values compare as 'footway'.
   */
  private static final Pattern VALUE=Pattern.compile("'(?:[^']|'')*'|[^,\\s()]+");

  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Runs the converter on the sample with its output in a fresh folder; extra settings come after
   * the file and dir arguments.
   */
  private File convert(String... settings) throws Exception {
    File dir=tmp.newFolder();
    String[] args=new String[settings.length+2];
    args[0]=SAMPLE;
    args[1]="dir="+dir.getPath();
    System.arraycopy(settings, 0, args, 2, settings.length);
    Converter.convert(new Config(args));
    return dir;
  }

  private static List<Map<String,String>> rows(File sql) throws Exception {
    List<Map<String,String>> rows=new ArrayList<Map<String,String>>();
    for (String line : Files.readAllLines(sql.toPath())) {
      if (line.startsWith("INSERT")) {
        String[] parts=line.split(" VALUES ");
        // Column names sit between the first '(' and the last character of the part before VALUES,
        // separated by ", ".
        String[] cols=parts[0].substring(parts[0].indexOf('(')+1, parts[0].length()-1).split(", ");
        Matcher m=VALUE.matcher(parts[1]);
        Map<String,String> row=new HashMap<String,String>();
        // Values are paired with columns by position, one match each.
        for (String col : cols) {
          m.find();
          row.put(col, m.group());
        }
        rows.add(row);
      }
    }
    return rows;
  }

  private static List<Map<String,String>> rows(File dir, int pid) throws Exception {
    // The file name assumes the prefix osm.
    return rows(new File(dir, "osm_p3_topo_"+pid+".sql"));
  }

  /**
   * Returns the vertex id at the start (x1, y1) or end (x2, y2) of the first row found there, or
   * null; the match is on exact text, so 10.0 does not match 10.
   */
  private static String vertexAt(List<Map<String,String>> rows, String x, String y) {
    for (Map<String,String> row : rows) {
      if (row.get("x1").equals(x) && row.get("y1").equals(y)) {
        return row.get("source");
      }
      if (row.get("x2").equals(x) && row.get("y2").equals(y)) {
        return row.get("target");
      }
    }
    return null;
  }

  private Process start(String stdin, File dir) throws Exception {
    Process p=new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName(),
        SAMPLE, "dir="+dir.getPath()).redirectErrorStream(true).start();
    // Closing stdin after the answer lets the child see end of input after it.
    p.getOutputStream().write(stdin.getBytes("UTF-8"));
    p.getOutputStream().close();
    return p;
  }

  @Test
  public void startGoesOnOnlyAfterYes() throws Exception {
    File dir=new File(tmp.getRoot(), "out");
    Process no=start("no\n", dir);
    // Reads all output as one token before waitFor, so the child cannot stall on a full pipe;
    // after "no" it must exit with 0 and leave no output folder.
    String out=new Scanner(no.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    assertEquals(0, no.waitFor());
    assertTrue(out.contains("Enter 'yes' to accept the licence above"));
    assertFalse(dir.exists());

    Process yes=start("yes\n", dir);
    new Scanner(yes.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    assertEquals(0, yes.waitFor());
    // After "yes" the full run writes the same 13 rows as convert does.
    assertEquals(13, rows(dir, 0).size());
  }

  @Test
  public void settingsLayers() throws Exception {
    File props=tmp.newFile("my.properties");
    // The file sets tileSize 2x2 and the prefix; the command line after it overrides tileSize
    // only.
    Files.write(props.toPath(), "highway.primary=3,70\nprefix=fromfile\ntileSize=2x2\nwriter.1.class=no.such.Writer\n".getBytes("UTF-8"));
    Config config=new Config(new String[] {"config="+props.getPath(), SAMPLE, "tileSize=4x3", "crop=53,9,54,10"});
    assertEquals(70, config.getStreetSpeed("primary").intValue());
    assertEquals("fromfile", config.getPrefix());
    // No dir is given, so it falls back to a folder named after the prefix.
    assertEquals(new File("fromfile"), config.getDir());
    // tileSize=4x3 yields grid Y 4 and grid X 3.
    assertEquals(4, config.getSnapTileGridY());
    assertEquals(3, config.getSnapTileGridX());
    assertEquals("53.0,9.0,54.0,10.0", config.getCrop().toString());
    assertEquals(1, config.getFiles().size());
    // The writer set in the file gives no writer, while the one given on the command line below
    // gives one.
    assertTrue(config.getWriters().isEmpty());
    Config defaults=new Config(new String[] {"writer.2.class=no.such.Writer"});
    // Without a file, primary roads default to speed 80 and footway is not among the relevant
    // highways.
    assertEquals(80, defaults.getStreetSpeed("primary").intValue());
    assertEquals(1, defaults.getWriters().size());
    assertFalse(defaults.getRelevantHighwayAndSpeedMap().containsKey("footway"));
  }

  @Test
  public void convertCutsRoadsWhereTheyMeet() throws Exception {
    List<Map<String,String>> rows=rows(convert(), 0);
    assertEquals(13, rows.size());
    // Counts the rows of way 103, which must be cut in two; no row may be a footway or start and
    // end at the same vertex, and way 102 must carry reverse cost 1000000.0.
    int ring=0;
    for (Map<String,String> row : rows) {
      assertNotEquals("'footway'", row.get("osm_type"));
      assertNotEquals(row.get("source"), row.get("target"));
      if (row.get("osm_id").equals("103")) {
        ring++;
      }
      if (row.get("osm_id").equals("102")) {
        assertEquals("1000000.0", row.get("reverse_cost"));
      }
    }
    assertEquals(2, ring);
    assertEquals("'Miller''s Lane'", rows.get(0).get("osm_name"));
    // Four row ends at the vertex at 9.95, 53.5 mean the roads meeting there are cut there.
    String junction=vertexAt(rows, "9.95", "53.5");
    int ends=0;
    for (Map<String,String> row : rows) {
      ends+=(junction.equals(row.get("source")) ? 1 : 0)+(junction.equals(row.get("target")) ? 1 : 0);
    }
    assertEquals(4, ends);
  }

  @Test
  public void phasesOneAtATimeGiveTheSameScript() throws Exception {
    File all=convert();
    File dir=tmp.newFolder();
    for (int phase=1;phase<=3;phase++) {
      Converter.convert(new Config(new String[] {SAMPLE, "dir="+dir.getPath(), "phase="+phase}));
    }
    // Lists compare in order, so phases run one at a time must give the same rows in the same
    // order.
    assertEquals(rows(all, 0), rows(dir, 0));
  }

  @Test
  public void cropPartitionsShareBorderVerticesAndRestrictions() throws Exception {
    File dir=tmp.newFolder();
    File pub=tmp.newFolder();
    // West and east crops meet at longitude 10; the second run uses pid 1 and merge=0 and writes
    // its own topo and merge files into the same folders.
    Converter.convert(new Config(new String[] {SAMPLE, "dir="+dir, "mergeDir="+pub, "crop=53,9,54,10"}));
    Converter.convert(new Config(new String[] {SAMPLE, "dir="+dir, "mergeDir="+pub, "crop=53,10,54,11", "pid=1", "merge=0"}));
    List<Map<String,String>> west=rows(dir, 0);
    List<Map<String,String>> east=rows(dir, 1);
    assertEquals(6, west.size());
    assertEquals(8, east.size());
    // The coordinate text is as the converter prints it, floating-point remainder included.
    String cropNode=vertexAt(west, "10.0", "53.525000000000006");
    assertTrue(Integer.parseInt(cropNode)>>28==0);
    // A vertex on the crop border must get the same id in both partitions.
    assertEquals(cropNode, vertexAt(east, "10.0", "53.525000000000006"));
    assertEquals(vertexAt(west, "10.0", "53.5"), vertexAt(east, "10.0", "53.5"));

    String merge=new String(Files.readAllBytes(new File(pub, "osm_p3_merge_0.xml").toPath()), "UTF-8");
    assertTrue(new File(pub, "osm_p3_merge_1.xml").isFile());
    String from=null, to=null;
    // from ends up as the last west row ending at the vertex at 10.0, 53.5, and to as the row of
    // way 106; the merge file must hold a no_left_turn between them.
    for (Map<String,String> row : west) {
      if (row.get("target").equals(vertexAt(west, "10.0", "53.5"))) {
        from=row.get("id");
      }
      if (row.get("osm_id").equals("106")) {
        to=row.get("id");
      }
    }
    assertTrue(merge, merge.contains("verbose_type='no_left_turn' from='"+from+"' to='"+to+"'"));

    // ignoreRestrictions keeps vertex entries but drops restriction entries.
    File ignored=convert("crop=53,9,54,10", "ignoreRestrictions=true");
    merge=new String(Files.readAllBytes(new File(ignored, "osm_p3_merge_0.xml").toPath()), "UTF-8");
    assertTrue(merge.contains("<vertex ") && !merge.contains("<restriction"));

    File high=convert("crop=53,9,54,10", "pid=8");
    merge=new String(Files.readAllBytes(new File(high, "osm_p3_merge_8.xml").toPath()), "UTF-8");
    // With pid 8 the merge file must list this exact vertex id, and with pid 16 no topo file is
    // written at all.
    assertTrue(merge, merge.contains("<vertex id='-2147483643'"));
    assertFalse(new File(convert("pid=16"), "osm_p3_topo_16.sql").exists());
  }

  @Test
  public void directedGraphHasAReverseRowForEachTwoWayEdge() throws Exception {
    File dir=convert("directed=true");
    List<Map<String,String>> rows=rows(dir, 0);
    // 24 rows are the 13 undirected rows with 11 of them written in both directions (22) plus 2
    // kept once, and the script has no reverse_cost column.
    assertEquals(2*11+2, rows.size());
    assertFalse(new String(Files.readAllBytes(new File(dir, "osm_p3_topo_0.sql").toPath()), "UTF-8").contains("reverse_cost"));
  }

  @Test
  public void tileGridSetsTheTilesOfBothPhases() throws Exception {
    // A 1x2 grid changes only the tiling: the same 13 rows, with a tile file for 53, 9 and none
    // for 53, 10.
    File dir=convert("tileSize=1x2");
    assertEquals(13, rows(dir, 0).size());
    assertTrue(new File(dir, "osm_p2_tile_53_9.xml").isFile());
    assertFalse(new File(dir, "osm_p2_tile_53_10.xml").exists());
  }

  @Test
  public void noInputFileWritesNothing() throws Exception {
    File dir=tmp.newFolder();
    Converter.convert(new Config(new String[] {"missing.osm", "dir="+dir.getPath()}));
    // A missing input must leave the output folder empty.
    assertEquals(0, dir.list().length);
  }

  private static String get(int port, String query) throws Exception {
    HttpURLConnection c=(HttpURLConnection) new URL("http://127.0.0.1:"+port+"/route?"+query).openConnection();
    // Non-200 bodies come from the error stream; the status is put in front so one string holds
    // both.
    InputStream is=c.getResponseCode()==200 ? c.getInputStream() : c.getErrorStream();
    return c.getResponseCode()+"\n"+new Scanner(is, "UTF-8").useDelimiter("\\A").next();
  }

  private static int freePort() throws Exception {
    // Port 0 makes the system pick an unused port; the socket is closed and its number passed on
    // to the service.
    ServerSocket s=new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  @Test
  public void buildAndServeShortestPaths() throws Exception {
    File dir=convert();
    List<Map<String,String>> rows=rows(dir, 0);
    String north=vertexAt(rows, "10.05", "53.53");
    String south=vertexAt(rows, "10.05", "53.48");
    String first=null;
    // Runs once with NativeBuilder and once with NativeZoBuilder on the same converted output,
    // each served on its own port.
    for (int zo=0;zo<2;zo++) {
      Config config=new Config(new String[] {"dir="+dir.getPath(), "port="+freePort()});
      if (zo==0) {
        NativeBuilder.build(config);
      }
      else {
        NativeZoBuilder.build(config);
      }
      DijkstraService.startService(config);
      int port=Integer.parseInt(config.getProps().getProperty("port"));
      String along=get(port, "source="+north+"&target="+south);
      String round=get(port, "source="+south+"&target="+north);
      // From north to south the route must take edges 3 and 4 through the vertex at 10.05, 53.5.
      assertEquals("200\n0,"+north+",3,0.055597\n1,"+vertexAt(rows, "10.05", "53.5")+",4,0.037065\n2,"+south+",-1,0\n", along);
      // From south to north the route must start with edge 7, have more than four lines and so at
      // least four arcs, and contain no line with edge 3 and a cost starting 0.0.
      assertTrue(round, round.startsWith("200\n0,"+south+",7,") && round.split("\n").length>4 && !round.contains(",3,0.0"));
      // Vertex id 999 is not in the graph, so the service answers 400.
      assertTrue(get(port, "source=999&target="+north).startsWith("400\n"));
      if (null==first) {
        first=along+round;
      }
      // Both builders must yield identical replies.
      assertEquals(first, along+round);
    }
  }
}
