/*
 * Writes routing edges as a PostGIS SQL script, one file per pid. doInit opens the file and writes
 * a header: for pid 0 it creates the prefix_topo table and its geometry columns; for any other pid
 * it drops the primary key and indexes, so the pid 0 script must run first. Each doWrite appends
 * one INSERT, marking it as boundary or not by whichever of doBeforeWriteShared or
 * doBeforeWriteTile ran last. doFinal restores the key and indexes, closes the file and prints
 * psql command templates; doInit must come before every other call.
 */
package de.cm.osm.routing.writers.sql;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.statics.VersionInfo;
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class PostgisTopoWriter implements TopoWriter {
  private String tableName;
  private File of;
  private OutputStream os;
  private Config config;
  /**
   * False until a doBefore call sets it; written into the is_boundary column.
   */
  private boolean isSharedWriteMode;
  /**
   * Used only in the header comment.
   */
  private BoundingBox bbCrop;

  public PostgisTopoWriter() {
  }

  @Override
  public void doInit(BoundingBox bb, Config config) {
    try {
      this.config=config;
      this.bbCrop=bb;
      tableName=config.getPrefix()+"_topo";
      of=getSqlPhase3File(config.getDir(), config.getPrefix(), config.getPid());
      // Truncates an existing file; the stream stays open until doFinal.
      os=new FileOutputStream(of);
      writeSqlHeader();
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void doAfterWriteShared(VertexIdTracker vertexIdTracker) {
    // NOP
  }

  @Override
  public void doAfterWriteTile(VertexIdTracker vertexIdTracker) {
    // NOP
  }

  @Override
  public void doBeforeWriteTile(BoundingBox bbInner) {
    isSharedWriteMode=false;    
  }

  @Override
  public void doBeforeWriteShared() {
    isSharedWriteMode=true;
  }

  @Override
  public void doWrite(Way way, int edgeId) {
    int priority=config.getStreetPriority(way.getStreetType());
    // intValue truncates the configured speed, e.g. 50.7 becomes 50.0.
    double streetSpeed=config.getStreetSpeed(way.getStreetType()).intValue();
    double lengthKm=way.getLengthKm();
    // Hours as km divided by km/h, rounded to six decimals: 2.5 km at 50 gives 0.05; a speed of
    // zero or below gets a fixed 1.0E6 instead of a division.
    double time=streetSpeed > 0 ? (Math.round(lengthKm/streetSpeed*1.0E6))/1.0E6 : 1.0E6; 
    // One-way streets get 1.0E6 against their direction; others cost the same both ways.
    double reverseCost=way.isOneWay() ? 1.0E6 : time;
    // A way with no nodes throws here; a single node makes start and end the same.
    Node start=way.getNodeList().get(0);
    Node end=way.getNodeList().get(way.getNodeList().size()-1);
    int startEndAngle=Utils.angleClockwise(start, end);
    
    
    // reverse_cost is left out of both the column list and the values for directed graphs, keeping
    // them aligned; only name and type go through escapeSQL.
    String sql="INSERT INTO "+tableName+" "+
               "(id, pid, osm_id, osm_name, osm_type, is_boundary, priority, "+
                "source, target, target_angle, x1, y1, x2, y2, "+
                "is_oneway, "+
                "km, kmh, cost, "+
                (config.isDirectedGraph() ? "" : "reverse_cost, ")+
                "geom_way, geom_source, geom_target) "+
               "VALUES ("+
                 edgeId+", "+
                 config.getPid()+", "+
                 way.getId()+", "+
                 "'"+escapeSQL(way.getStreetName())+"', "+
                 "'"+escapeSQL(way.getStreetType())+"', "+
                 (isSharedWriteMode ? "true" : "false")+", "+
                 priority+", "+
                 start.getId()+", "+
                 end.getId()+", "+
                 startEndAngle+", "+
                 start.getLon()+", "+start.getLat()+", "+end.getLon()+", "+end.getLat()+", "+
                 (way.isOneWay() ? "true" : "false")+", "+
                 lengthKm+", "+
                 streetSpeed+", "+
                 time+", "+
                 (config.isDirectedGraph() ? "" : reverseCost+", ")+
                 "'"+GeomConverter.way2GeomHex(way,true)+"', "+
                 "'"+GeomConverter.node2GeomHex(start)+"', "+
                 "'"+GeomConverter.node2GeomHex(end)+"'"+
               ");\n";
    try {
      os.write(sql.getBytes("UTF-8"));
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void doFinal() {
    writeSqlFooter();
  }

  private void writeSqlHeader() {
    try {
      String sql="-- Created by  : "+VersionInfo.getName()+"\n"+
                 "-- Version     : "+VersionInfo.getVersion()+"\n"+
                 "-- Author (c)  : Max Muster - max.muster@mail.example\n"+
                 "-- Date        : "+new Date().toString()+"\n"+
                 "-- BoundingBox : "+bbCrop.toString()+"\n"+"\n";
      // Drops the key and indexes that the pid 0 footer created, so bulk inserts run unindexed;
      // this footer creates them again.
      if (config.getPid() != 0) {
        sql+="ALTER TABLE "+tableName+" DROP CONSTRAINT pkey_"+tableName+";\n"+
             "DROP INDEX idx_"+tableName+"_priority;\n"+
             "DROP INDEX idx_"+tableName+"_source;\n"+
             "DROP INDEX idx_"+tableName+"_target;\n"+
             "DROP INDEX idx_"+tableName+"_geom_way;\n"+
             "DROP INDEX idx_"+tableName+"_osm_type;\n"+
             "DROP INDEX idx_"+tableName+"_osm_name;\n"+
             "\n";
      }
      else {
        // The drop is left commented; writeSqlFooter prints it as a separate psql template.
        sql+="-- SELECT DropGeometryTable('"+tableName+"');\n"+"\n"+
           "CREATE TABLE "+tableName+"("+
             "id integer, pid integer, osm_id integer, osm_name character varying, osm_type character varying, "+
             "is_oneway boolean, "+
             "is_boundary boolean, priority integer, "+
             "source integer, target integer, "+
             "target_angle integer, "+
             "x1 double precision, y1 double precision, x2 double precision, y2 double precision, "+
             "km double precision, kmh double precision, cost double precision"+
             (config.isDirectedGraph() ? "" : " , reverse_cost double precision")+
           ");\n"+
           "SELECT AddGeometryColumn('"+tableName+"', 'geom_way', 4326, 'MULTILINESTRING', 2);\n"+
           "SELECT AddGeometryColumn('"+tableName+"', 'geom_source', 4326, 'POINT', 2);\n"+
           "SELECT AddGeometryColumn('"+tableName+"', 'geom_target', 4326, 'POINT', 2);\n"+
        "\n";
      }
      os.write(sql.getBytes("UTF-8"));
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void writeSqlFooter() {
    // The geometry index is a GIST index.
    String sql="\n"+
               "ALTER TABLE "+tableName+" ADD CONSTRAINT pkey_"+tableName+" PRIMARY KEY(id);\n"+
               "CREATE INDEX idx_"+tableName+"_priority ON "+tableName+"(priority);\n"+
               "CREATE INDEX idx_"+tableName+"_source ON "+tableName+"(source);\n"+
               "CREATE INDEX idx_"+tableName+"_target ON "+tableName+"(target);\n"+
               "CREATE INDEX idx_"+tableName+"_geom_way  ON "+tableName+" USING GIST (geom_way GIST_GEOMETRY_OPS);\n"+
               "CREATE INDEX idx_"+tableName+"_osm_type ON "+tableName+" (osm_type);\n"+
               "CREATE INDEX idx_"+tableName+"_osm_name ON "+tableName+" (osm_name);\n"+
               "\n";
    try {
      os.write(sql.getBytes("UTF-8"));
      // After this, any doWrite fails on the closed stream and throws a RuntimeException.
      os.close();
      System.out.println("PSQL-COMMANDLINE-TEMPLATES:");
      String cmd1="SELECT DropGeometryTable('"+tableName+"');";
      // The -1 flag runs the command in a single transaction; the database name is left for the
      // user.
      System.out.println("psql -U postgres -q -1 -c \""+cmd1+"\" -d [dbname]");
      System.out.println("psql -U postgres -q -1 -f \""+of.getAbsolutePath()+"\" -d [dbname]");
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String escapeSQL(String in) {
    // Doubles single quotes and turns each backslash into a slash, e.g. O'Neil\St becomes
    // O''Neil/St; a null name throws a NullPointerException.
    return in.replaceAll("'","''").replaceAll("\\\\", "/");
  }

  /**
   * For prefix de and tile 3 this gives de_p3_topo_3.sql in outDir.
   */
  public static File getSqlPhase3File(File outDir, String prefix, int tileId) {
    return new File(outDir, prefix+"_p3_topo_"+tileId+".sql");
  }
}
