/*
 * Reads merge-information XML files with a SAX parser and rebuilds their vertices into the
 * boundary map of a new VertexIdTracker, keyed by each vertex's ref. init creates the tracker for
 * the given pid, then parses the files in list order, and parsing drives the startElement and
 * endElement callbacks. A vertex element starts a new Node and clears the shared restrictions
 * holder; nested restriction elements are added to that holder; the closing tag stores the node.
 * The vertex, its ref and the holder are shared between callbacks, so vertex elements must not
 * nest.
 */
package de.cm.osm.routing.trackers;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;
import de.cm.osm.routing.statics.FileNames;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MergeInitializer extends DefaultHandler {
  /**
   * Reused for every vertex: cleared when a vertex starts and copied out when it ends.
   */
  private Restrictions restrictionsHolder;
  private VertexIdTracker vertexIdTracker;

  /**
   * Set in startElement and read in endElement for the vertex element currently open.
   */
  private Node vertex;
  private Long vertexRef;

  public VertexIdTracker getVertexIdTracker() {
    return vertexIdTracker;
  }

  public MergeInitializer() {
    restrictionsHolder=new Restrictions();
  }

  /**
   * Each call replaces the tracker, so vertices from an earlier init are dropped; any parse, I/O
   * or interrupt error is wrapped in a RuntimeException and stops the remaining files.
   */
  public synchronized void init(List<File> mergeInformationFiles, int pid) {
    try {
      vertexIdTracker=new VertexIdTracker(pid);
      SAXParserFactory saxFactory=SAXParserFactory.newInstance();
      saxFactory.setValidating(false);
      SAXParser parser=saxFactory.newSAXParser();

      System.out.println("\nInitializing merge files...");
      for (File file : mergeInformationFiles) {
        int waitCount=1;
        // Waits without limit in 30-second steps, so a file that never appears blocks here
        // forever; the carriage return rewrites the same console line.
        while(true) {
          if (file.exists()) {
            // Lets the one parser be reused for the next file.
            parser.reset();
            parser.parse(file, this);
            break;
          }          
          System.out.print("\rWARNING ["+waitCount+"] Waiting for "+file.getName());
          Thread.sleep(30000);
          waitCount++;
        }
      }
      System.out.println("\rAll merge files initialized.                                    ");
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public void startElement(String namespaceURI, String lname, String qName, Attributes attrs) throws SAXException {
    if ("vertex".equals(qName)) {
      // A missing id, counter or ref attribute makes the parse call throw a NumberFormatException.
      int vId=Integer.parseInt(attrs.getValue("id"));
      short vCounter=Short.parseShort(attrs.getValue("counter"));
      vertexRef=Long.parseLong(attrs.getValue("ref"));
      vertex=new Node();
      vertex.setId(vId);
      vertex.setCounter(vCounter);
      restrictionsHolder.clear();
    }
    else if ("restriction".equals(qName)) {
      Restriction restriction=new Restriction();
      restriction.setType(Integer.parseInt(attrs.getValue("type")));
      restriction.setFromRef(Integer.parseInt(attrs.getValue("from")));
      restriction.setToRef(Integer.parseInt(attrs.getValue("to")));
      restrictionsHolder.addOrMerge(restriction);
    }
  }

  public void endElement(String namespaceURI, String lname, String qName) throws SAXException {
    if ("vertex".equals(qName)) {
      if (restrictionsHolder.hasRestrictions()) {
        // A clone is stored because the holder is cleared again at the next vertex.
        vertex.setRestrictions(restrictionsHolder.clone());
      }
      // A later vertex with the same ref replaces the earlier entry.
      vertexIdTracker.getBoundaryMap().put(vertexRef, vertex);
    }
  }

  /**
   * A null CSV gives null, not an empty list; "0,3" gives the files for pids 0 and 3 in that
   * order, and an entry with spaces or letters throws NumberFormatException.
   */
  public static List<File> prefixCsv2VertexFileList(String prefix, File outputDir, String vertexCsvFiles) {
    if (null==vertexCsvFiles) {
      return null;
    }
    String[] pids=vertexCsvFiles.split(",");
    List<File> fileList=new ArrayList<File>();
    for (int i=0;i<pids.length;i++) {
      fileList.add(FileNames.getMergeInfoFile(outputDir, prefix, Integer.parseInt(pids[i])));
    }
    return fileList;
  }
}
