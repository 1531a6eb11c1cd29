/*
 * Reads phase 1's restrictions into a map keyed by via position, then reads phase 1's ways file
 * once or twice. A first pass, only when no crop box is configured, finds the box of all nodes;
 * the second builds each way, attaches the restrictions found at its node positions, and sorts it
 * into a tile file, the shared file or nowhere. Tile files open on first use, and run closes all
 * of them at the end, empty ones included.
 */
package de.cm.osm.routing.phases;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;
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
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sorts the ways of phase 1 into one file per tile of the box, and the ways that no single tile
 * holds into the shared ways file. Restrictions go onto every nd at their via node.
 */
public class P2Processor extends DefaultHandler{

	private SAXParser saxParser;
	private Config config;

	private BoundingBox bb;
	// while true, the ways are read only to find the box of all their nodes
	private boolean isBoxPass = false;
	/**
	 * Running extremes of the box pass, seeded in run with the largest and smallest doubles.
	 */
	private double minLat, minLon, maxLat, maxLon;

	private Node nodeHolder = new Node();
	private Way currentWay = new Way();
	/**
	 * The key is the packed position, so a way's nd matches an entry only when both round to the
	 * same 1e-7 point.
	 */
	private Map<Long, Restrictions> restrictionsByVia = new HashMap<Long, Restrictions>();

	/**
	 * Keyed by tile file so each tile is opened once.
	 */
	private Map<File, OutputStream> tileStreams = new HashMap<File, OutputStream>();
	private OutputStream sharedOs;

	private int tiledWayCounter;
	private int sharedWayCounter;

	public P2Processor(Config config) {
		this.config = config;
		this.saxParser = P1Processor.newSaxParser();
	}

	public void reset() {
		this.restrictionsByVia.clear();
		this.tileStreams.clear();
		this.tiledWayCounter = 0;
		this.sharedWayCounter = 0;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("way".equals(qName)) {
			currentWay.clear();
			currentWay.setId(Integer.parseInt(attributes.getValue("id")));
		} else if ("nd".equals(qName)) {
			nodeHolder.setLat(Double.parseDouble(attributes.getValue("lat")));
			nodeHolder.setLon(Double.parseDouble(attributes.getValue("lon")));
			nodeHolder.setLevelCrossing("yes".equals(attributes.getValue("level_crossing")));
			if (isBoxPass) {
				minLat = Math.min(minLat, nodeHolder.getLat());
				minLon = Math.min(minLon, nodeHolder.getLon());
				maxLat = Math.max(maxLat, nodeHolder.getLat());
				maxLon = Math.max(maxLon, nodeHolder.getLon());
			} else {
				// A clone goes into the way, since the holder is overwritten at the next nd.
				currentWay.addNode(nodeHolder, false, true);
			}
		} else if ("tag".equals(qName)) {
			P1Processor.setWayTag(currentWay, attributes.getValue("k"), attributes.getValue("v"));
		} else if ("restriction".equals(qName)) {
			// an element of the restrictions file, keyed by the position of its via node
			Restriction restriction = new Restriction();
			restriction.setType(Integer.parseInt(attributes.getValue("type")));
			restriction.setFromRef(Integer.parseInt(attributes.getValue("from")));
			restriction.setToRef(Integer.parseInt(attributes.getValue("to")));
			nodeHolder.setLat(Double.parseDouble(attributes.getValue("lat")));
			nodeHolder.setLon(Double.parseDouble(attributes.getValue("lon")));
			// All restrictions at one via position share one instance; addOrMerge drops an exact
			// repeat.
			Restrictions restrictions = restrictionsByVia.get(nodeHolder.getLatLon());
			if (null == restrictions) {
				restrictions = new Restrictions();
				restrictionsByVia.put(nodeHolder.getLatLon(), restrictions);
			}
			restrictions.addOrMerge(restriction);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// In the box pass no nodes were added, so only the second pass sorts.
		if ("way".equals(qName) && !isBoxPass) {
			try {
				sortWay(currentWay);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A way whose nodes all lie in one tile of the box goes into that tile's file, a way with at
	 * least one node in the box into the shared ways file, any other nowhere.
	 */
	private void sortWay(Way way) throws IOException {
		int inside = 0;
		boolean isTiled = true;
		int x = 0, y = 0;
		for (Node node : way.getNodeList()) {
			// The node gets the map's instance itself, so every way through that position shares
			// it.
			Restrictions restrictions = restrictionsByVia.get(node.getLatLon());
			if (null != restrictions) {
				node.setRestrictions(restrictions);
			}
			// A node outside bb keeps the way out of every tile, but it is still written with the
			// way.
			if (!bb.contains(node.getLon(), node.getLat())) {
				isTiled = false;
				continue;
			}
			// With bb starting at lon 13 and grid 2, lon 14.9 gives 13 and lon 15.2 gives 15, so a
			// way across lon 15 spans two tiles and goes to the shared file.
			int nx = tileOrigin(node.getLon(), (int) bb.getLon1(), config.getSnapTileGridX());
			int ny = tileOrigin(node.getLat(), (int) bb.getLat1(), config.getSnapTileGridY());
			if (0 == inside++) {
				x = nx;
				y = ny;
			}
			isTiled &= nx == x && ny == y;
		}
		if (0 == inside) {
			return;
		}
		// the tiles are the ones phase 3 loops over
		isTiled &= y >= (int) bb.getLat1() && y < (int) bb.getLat2()
				&& x >= (int) bb.getLon1() && x < (int) bb.getLon2();
		if (isTiled) {
			P1Processor.writeWay(getTileStream(x, y), way);
			tiledWayCounter++;
		} else {
			P1Processor.writeWay(sharedOs, way);
			sharedWayCounter++;
		}
	}

	private static int tileOrigin(double v, int start, int gridSize) {
		// floor sends values below start to the tile before it: v 12.5, start 13, grid 1 gives 12.
		return start + (int) Math.floor((v - start) / gridSize) * gridSize;
	}

	private OutputStream getTileStream(int x, int y) throws IOException {
		File file = FileNames.getTiledWaysFile(x, y, config.getPrefix(), config.getDir());
		OutputStream os = tileStreams.get(file);
		if (null == os) {
			os = new BufferedOutputStream(new FileOutputStream(file));
			// The header carries the tile's own box: lat y to y+gridY, lon x to x+gridX.
			Utils.writelnXmlHeader(os, new BoundingBox(y, x, y + config.getSnapTileGridY(), x + config.getSnapTileGridX()));
			tileStreams.put(file, os);
		}
		return os;
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 2 at " + new Date().toString());

			File waysFile = FileNames.getWaysFile(config.getPrefix(), config.getDir(), config.getPid());
			File restrictionsFile = FileNames.getRestrictionsFile(config.getPrefix(), config.getDir(), config.getPid());

			System.out.println("Reading restrictions from " + restrictionsFile.getName());
			// Restrictions are read first so sortWay finds them as the ways stream past.
			saxParser.parse(restrictionsFile, this);

			this.bb = config.getCrop();
			if (null == this.bb) {
				minLat = minLon = Double.MAX_VALUE;
				maxLat = maxLon = -Double.MAX_VALUE;
				isBoxPass = true;
				saxParser.reset();
				saxParser.parse(waysFile, this);
				isBoxPass = false;
				// Rounded out to whole degrees: node lats 52.3 to 52.8 give 52 to 53, so the tile
				// loops below start and end on integers.
				this.bb = new BoundingBox(Math.floor(minLat), Math.floor(minLon), Math.ceil(maxLat), Math.ceil(maxLon));
			}
			System.out.println("Using BoundingBox " + this.bb.toString());

			File sharedWaysFile = FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid());
			sharedOs = new BufferedOutputStream(new FileOutputStream(sharedWaysFile));
			Utils.writelnXmlHeader(sharedOs, this.bb);

			System.out.println("Sorting ways from " + waysFile.getName());
			// Second pass over the same ways file, now building and sorting each way.
			saxParser.reset();
			saxParser.parse(waysFile, this);

			Utils.writelnXmlFooter(sharedOs);
			sharedOs.close();

			// every tile gets its file, an empty one too, since phase 3 parses each
			for (int y = (int )(this.bb.getLat1()); y < (int)(this.bb.getLat2()); y+= this.config.getSnapTileGridY()) {
				for (int x = (int )(this.bb.getLon1()); x < (int)(this.bb.getLon2()); x+= this.config.getSnapTileGridX()) {
					OutputStream os = getTileStream(x, y);
					Utils.writelnXmlFooter(os);
					os.close();
				}
			}

			System.out.println(Utils.DECIMAL_FORMAT.format(tiledWayCounter) + " tiled ways, "
					+ Utils.DECIMAL_FORMAT.format(sharedWayCounter) + " shared ways written to " + sharedWaysFile.getName());
			System.out.println("Phase 2 finished at " + new Date().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
