/*
 * Streams one or more OSM XML files through SAX and writes two XML files: the relevant ways, each
 * node given by its rounded position, and the turn restrictions, each placed at the position of
 * its via node. Node positions are kept in a map by OSM id, so a way or relation can only resolve
 * nodes read before it. Way and relation data sit in reused holders that startElement fills and
 * endElement writes out. run opens both outputs, parses every file in turn and closes them.
 */
package de.cm.osm.routing.phases;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Tag;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the routable ways of the OSM input, with their node positions, and the turn
 * restrictions into the files phase 2 reads.
 */
public class P1Processor extends DefaultHandler{

	private SAXParser saxParser;
	private Config config;

	// latLon key of every node read, by OSM node id
	private Map<Long, Long> nodeLatLons = new HashMap<Long, Long>();
	/**
	 * OSM ids of nodes tagged railway=level_crossing, looked up when an nd refers to the node.
	 */
	private Set<Long> levelCrossings = new HashSet<Long>();

	/**
	 * The node, way or relation being read, so each tag reaches the right holder.
	 */
	private String currentElement;
	private Long currentNodeId;
	/**
	 * At a node it only turns lat/lon into a key; at an nd it is filled from the key and cloned
	 * into the way.
	 */
	private Node nodeHolder = new Node();
	private Way currentWay = new Way();
	private Relation currentRelation = new Relation();

	private OutputStream waysOs;
	private OutputStream restrictionsOs;

	private int wayCounter;
	private int restrictionCounter;

	public P1Processor(Config config) {
		this.config = config;
		this.saxParser = newSaxParser();
	}

	static SAXParser newSaxParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newSAXParser();
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void reset() {
		this.nodeLatLons.clear();
		this.levelCrossings.clear();
		this.wayCounter = 0;
		this.restrictionCounter = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("node".equals(qName)) {
			currentElement = qName;
			currentNodeId = Long.valueOf(attributes.getValue("id"));
			nodeHolder.setLat(Double.parseDouble(attributes.getValue("lat")));
			nodeHolder.setLon(Double.parseDouble(attributes.getValue("lon")));
			// Only the packed key is stored by id; a level-crossing tag read later goes to the
			// separate set.
			nodeLatLons.put(currentNodeId, nodeHolder.getLatLon());
		} else if ("way".equals(qName)) {
			currentElement = qName;
			currentWay.clear();
			currentWay.setId(Integer.parseInt(attributes.getValue("id")));
		} else if ("relation".equals(qName)) {
			currentElement = qName;
			currentRelation.clear();
			currentRelation.setId(Long.parseLong(attributes.getValue("id")));
		} else if ("nd".equals(qName)) {
			Long ref = Long.valueOf(attributes.getValue("ref"));
			Long latLon = nodeLatLons.get(ref);
			// An unknown ref is only warned about; the way keeps its other nodes, which can leave
			// it below the minimum node count checked in endElement.
			if (null == latLon) {
				warn("Way " + currentWay.getId() + " refers to unknown node " + ref);
			} else {
				// Filling from the key writes the 1e-7-rounded position, so phase 2 gets the same
				// key when it rounds the printed lat and lon again.
				nodeHolder.setLatLon(latLon);
				nodeHolder.setLevelCrossing(levelCrossings.contains(ref));
				// a node listed twice in a row would make an edge from a vertex to itself
				currentWay.addNode(nodeHolder, true, true);
			}
		} else if ("member".equals(qName)) {
			long ref = Long.parseLong(attributes.getValue("ref"));
			// Any pair but way:from, node:via and way:to is ignored, and a second member with the
			// same pair replaces the first.
			String typeAndRole = attributes.getValue("type") + ":" + attributes.getValue("role");
			if ("way:from".equals(typeAndRole)) {
				currentRelation.setFromWayRef(ref);
			} else if ("node:via".equals(typeAndRole)) {
				currentRelation.setViaNodeRef(ref);
			} else if ("way:to".equals(typeAndRole)) {
				currentRelation.setToWayRef(ref);
			}
		} else if ("tag".equals(qName)) {
			String k = attributes.getValue("k"),
				   v = attributes.getValue("v");
			// After an element ends currentElement is null, so a tag outside node, way or relation
			// is ignored.
			if ("node".equals(currentElement)) {
				if ("railway".equals(k) && "level_crossing".equals(v)) {
					levelCrossings.add(currentNodeId);
				}
			} else if ("way".equals(currentElement)) {
				setWayTag(currentWay, k, v);
			} else if ("relation".equals(currentElement)) {
				currentRelation.getTags().add(new Tag(k, v));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			if ("way".equals(qName)) {
				if (config.isRelevantStreet(currentWay)
						&& currentWay.getNodeList().size() >= config.getMinNodeCount()) {
					writeWay(waysOs, currentWay);
					wayCounter++;
				}
			} else if ("relation".equals(qName)) {
				if (!config.isIgnoreRestrictions() && config.isRelevantRelation(currentRelation)) {
					writeRestriction(currentRelation);
				}
			}
		} catch (IOException e) {
			// endElement may only throw SAXException, so the checked write failure is wrapped.
			throw new RuntimeException(e);
		}
		// Closing nd, tag or member leaves currentElement set, so later tags still reach the way
		// or relation.
		if (qName.equals(currentElement)) {
			currentElement = null;
		}
	}

	/**
	 * Also used by phase 2. Only oneway=yes makes a way one-way; any other value, such as -1, sets
	 * it to two-way.
	 */
	static void setWayTag(Way way, String k, String v) {
		if ("highway".equals(k)) {
			way.setStreetType(v);
		}
		if ("name".equals(k)) {
			way.setStreetName(v);
		}
		if ("oneway".equals(k)) {
			way.setOneWay("yes".equals(v));
		}
	}

	private void writeRestriction(Relation relation) throws IOException {
		// Without a restriction tag, or with an unknown value, string2Type finds no match and
		// returns -1; no_right_turn gives 1.
		int type = Restriction.string2Type(relation.getTagValue("restriction"));
		// The via node must have been read before this relation; its position, not its id, is what
		// phase 2 matches ways against.
		Long via = nodeLatLons.get(relation.getViaNodeRef());
		if (type < 0 || 0 == relation.getFromWayRef() || null == via || 0 == relation.getToWayRef()) {
			warn("Skipping restriction relation " + relation.getId());
			return;
		}
		nodeHolder.setLatLon(via);
		String xml = "  <restriction type='" + type + "' from='" + relation.getFromWayRef()
				+ "' to='" + relation.getToWayRef() + "' lat='" + nodeHolder.getLat()
				+ "' lon='" + nodeHolder.getLon() + "'/>\n";
		restrictionsOs.write(xml.getBytes("UTF-8"));
		restrictionCounter++;
	}

	private void warn(String msg) {
		if (config.isShowWarnings()) {
			System.out.println("WARNING " + msg);
		}
	}

	/**
	 * Writes the way in the layout phases 2 and 3 parse, with the restrictions of its nodes.
	 */
	static void writeWay(OutputStream os, Way way) throws IOException {
		// Built whole and written once per way; only the street type and name pass through
		// escapeXml.
		StringBuilder xml = new StringBuilder("  <way id='" + way.getId() + "'>\n");
		for (Node node : way.getNodeList()) {
			xml.append("    <nd lat='" + node.getLat() + "' lon='" + node.getLon() + "'");
			if (node.isLevelCrossing()) {
				xml.append(" level_crossing='yes'");
			}
			if (!node.hasRestrictions()) {
				xml.append("/>\n");
				continue;
			}
			xml.append(">\n");
			for (Restriction r : node.getRestrictions()) {
				xml.append("      <restriction type='" + r.getType() + "' from='" + r.getFromRef()
						+ "' to='" + r.getToRef() + "'/>\n");
			}
			xml.append("    </nd>\n");
		}
		xml.append("    <tag k='highway' v='" + escapeXml(way.getStreetType()) + "'/>\n");
		if (!way.getStreetName().isEmpty()) {
			xml.append("    <tag k='name' v='" + escapeXml(way.getStreetName()) + "'/>\n");
		}
		if (way.isOneWay()) {
			xml.append("    <tag k='oneway' v='yes'/>\n");
		}
		xml.append("  </way>\n");
		os.write(xml.toString().getBytes("UTF-8"));
	}

	private static String escapeXml(String in) {
		// & goes first so the ampersands of entities added after it aren't escaped again: A&B's
		// becomes A&amp;B&apos;s. ' is escaped because the attributes are single-quoted.
		return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	public void run() {
		if (config.getFiles().isEmpty()) {
			throw new RuntimeException("ERROR No OSM input file given, or the file does not exist.");
		}
		try {
			System.out.println("\nStarting Phase 1 at " + new Date().toString());

			File waysFile = FileNames.getWaysFile(config.getPrefix(), config.getDir(), config.getPid());
			File restrictionsFile = FileNames.getRestrictionsFile(config.getPrefix(), config.getDir(), config.getPid());
			waysOs = new BufferedOutputStream(new FileOutputStream(waysFile));
			restrictionsOs = new BufferedOutputStream(new FileOutputStream(restrictionsFile));
			Utils.writelnXmlHeader(waysOs, null);
			Utils.writelnXmlHeader(restrictionsOs, null);

			for (File file : config.getFiles()) {
				System.out.println("Reading " + file.getPath());
				// Only the parser is reset between files; the node map and level-crossing set are
				// kept, so a way in a later file can use nodes of an earlier one.
				saxParser.reset();
				saxParser.parse(file, this);
			}

			Utils.writelnXmlFooter(waysOs);
			Utils.writelnXmlFooter(restrictionsOs);
			waysOs.close();
			restrictionsOs.close();

			System.out.println(Utils.DECIMAL_FORMAT.format(nodeLatLons.size()) + " nodes read, "
					+ Utils.DECIMAL_FORMAT.format(wayCounter) + " ways written to " + waysFile.getName() + ", "
					+ Utils.DECIMAL_FORMAT.format(restrictionCounter) + " restrictions written to " + restrictionsFile.getName());
			System.out.println("Phase 1 finished at " + new Date().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
