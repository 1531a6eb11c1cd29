/*
 * Builds the routing topology of phase 3 by parsing the same way files several times with one SAX
 * handler, steering what each element does through a bit-flag parse mode that run sets before
 * every parse. The shared ways file is parsed first to cache its boundary vertices. Each tile file
 * of the crop grid is then parsed twice: once to cache its vertices, once to split, number and
 * hand ways to every configured TopoWriter. The shared ways file is written last, then the outer
 * vertices go to a merge info file and the writers are finalized. The vertex and way id trackers,
 * the reusable way/node buffers and the crop box are shared by all passes, so run fixes the order
 * of parses and writer hooks.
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
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.trackers.WayIdTracker;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose callbacks read the current parse mode and the reusable way/node buffers; run
 * drives all parses and must be called once per instance because it releases its state at the end.
 */
public class P3Processor extends DefaultHandler{

	/**
	 * The modes are distinct bits, so combining them with | or + gives the same value and each is
	 * tested with "& > 0"; for example CACHE_VERTEX|SHARED_WAYS_FILE is 1|4 = 5, and 5 & WRITE (2)
	 * is 0.
	 */
	private static int PARSE_MODE_NONE 					= 0;
	private static int PARSE_MODE_CACHE_VERTEX 			= 1;
	private static int PARSE_MODE_WRITE			 		= 2;
	private static int PARSE_MODE_SHARED_WAYS_FILE 		= 4; // #shared ways
	private static int PARSE_MODE_TILED_WAYS_FILE 		= 8; // #tiled ways
	
	private int currentParseMode = PARSE_MODE_NONE;   
	
	private SAXParser saxParser;

	/**
	 * True only between a way's start and end tag; nd, tag and restriction elements are ignored
	 * outside a way.
	 */
	private boolean 		isWay 	 = false;
	/**
	 * Both buffers are reused across elements: the way is cleared at each way start and the node
	 * at each nd end, so anything kept must be cloned.
	 */
	private Way 			currentWay = new Way();
	private Node 			currentNode= new Node();
	
	
	/**
	 * Comes from the config; if null it is replaced by a clone of the parsed bounding box after
	 * the first shared ways pass, before any writer is initialized.
	 */
	private BoundingBox 	bbCrop;
	private BoundingBox 	parsedBoundingBox;
	
	private int 			wayCounter;
	private int 			nodeCounter;
	
	private VertexIdTracker vertexIdTracker; 
	private WayIdTracker 	wayIdTracker;
	
	/**
	 * Running id handed to addBoundingNodes and replaced by its return value, so it carries over
	 * from one shared way to the next during the shared write pass.
	 */
	private int nextCropNodeId = Integer.MIN_VALUE + 1;
	
	private Config			config;
	
	
	
	/**
	 * Only the counters are reset, so the counts printed after each parse refer to that file
	 * alone.
	 */
	public void reset() {

		this.wayCounter = 0;
		this.nodeCounter= 0;
	}
	
	/**
	 * A null tracker is replaced by a new one built from the config pid; any parser setup failure
	 * is rethrown unchecked.
	 */
	public P3Processor(Config config, VertexIdTracker vertexIdTracker, WayIdTracker wayIdTracker) {
		this.config = config;
		this.bbCrop = config.getCrop();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
			
			//one instance of vertexIdTracker is used through the complete P3 Phase
			this.vertexIdTracker = (null == vertexIdTracker) ? 
						new VertexIdTracker(config.getPid()) :
						vertexIdTracker;
			//one instance of wayIdTracker  is used through the complete P3 Phase 
			this.wayIdTracker	= (null== wayIdTracker) ? 
						new WayIdTracker(config.getPid()) :
						wayIdTracker;
		}catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Coordinates set here stay in currentNode until the matching nd end registers or copies
		// it.
		if (isWay) {
			if ("nd".equals(qName)) {
				nodeCounter++;
				
				currentNode.setLon(Double.parseDouble(attributes.getValue("lon")));
				currentNode.setLat(Double.parseDouble(attributes.getValue("lat")));
				currentNode.setLevelCrossing("yes".equals(attributes.getValue("level_crossing")));
				
			}else if("tag".equals(qName)){
					
					// Street attributes are only needed when writing, so caching passes skip them.
					if((PARSE_MODE_WRITE & currentParseMode) > 0){
						String k = attributes.getValue("k"),
							   v;
						if("highway".equals(k)){
							v = attributes.getValue("v");
							currentWay.setStreetType(v);
						}
						if("name".equals(k)){
							v = attributes.getValue("v");
							currentWay.setStreetName(v);
						}
						if("oneway".equals(k)){
							v = attributes.getValue("v");
							currentWay.setOneWay("yes".equals(v));
						}
					}
				
				
			}else if("restriction".equals(qName)){
				// Restrictions are merged into currentNode and thus travel with it into the vertex
				// tracker when the nd ends; a missing or non-numeric attribute makes parseInt
				// throw out of the parse.
				if((PARSE_MODE_CACHE_VERTEX & currentParseMode) > 0){
					Restriction restriction = new Restriction();
					restriction.setType(Integer.parseInt(attributes.getValue("type")));
					restriction.setFromRef(Integer.parseInt(attributes.getValue("from")));
					restriction.setToRef(Integer.parseInt(attributes.getValue("to")));
					
					currentNode.getRestrictions().addOrMerge(restriction);
				}			
			}
		} else {
			if ("way".equals(qName)) {
				isWay = true;
				currentWay.clear();
				wayCounter++;
				
				currentWay.setId(Integer.parseInt(attributes.getValue("id")));
				
				// The leading carriage return redraws one console line, updated every 1000 ways.
				if((PARSE_MODE_WRITE & currentParseMode) > 0){
					if (wayCounter % 1000 == 0) {
						System.out.print("\rProcessing way "
								+ Utils.DECIMAL_FORMAT.format(wayCounter));
					}				
				}
			}else if("bound".equals(qName)) {
				// Source of the crop box when the config gives none.
				this.parsedBoundingBox = new BoundingBox(attributes.getValue("box"));
				System.out.println("Parsed BoundingBox : " + parsedBoundingBox.toString());
			}
		}
	}

	
	@Override
	public void endElement(String uri, String localName, String qName)
				throws SAXException {
		try {
			if ("nd".equals(qName)) {
				// Caching passes register the node in the tile or boundary vertex map, chosen by
				// the file bit of the mode; the write pass adds a clone to the way because
				// currentNode is cleared just after.
				if ((PARSE_MODE_CACHE_VERTEX & currentParseMode) > 0) {
					if ((PARSE_MODE_TILED_WAYS_FILE & currentParseMode) > 0){
						vertexIdTracker.registerTileWayNode(currentNode);
					}else{
						vertexIdTracker.registerBoundaryWayNode(currentNode);
					}

				} else {

					currentWay.addNode(currentNode.clone(), false, false);

				}

				currentNode.clear();

			} else if ("way".equals(qName)) {
				isWay = false;

				if ((PARSE_MODE_WRITE & currentParseMode) > 0) {

					// Only ways from the shared file get extra nodes where they meet the crop box.
					if ((PARSE_MODE_SHARED_WAYS_FILE & currentParseMode) > 0){
						
						this.nextCropNodeId = currentWay
							.addBoundingNodes(this.bbCrop, nextCropNodeId, vertexIdTracker);
					}

					// The way is split into segments using the cached vertices; each segment then
					// gets its own serial id.
					List<Way> ways = currentWay.segmentize(vertexIdTracker, this.bbCrop);

					Way.deNooseWays(ways, vertexIdTracker);

					for (Way seg : ways) {
						int no = wayIdTracker.getNextSerialId();
						

						for (TopoWriter topoWriter : config.getWriters()) {

							// Resolution runs once per writer; on repeats the end vertices already
							// have non-zero ids and the restrictions are flagged resolved, so ids
							// and references stay the same.
							resolveIdsAndRestrictions(seg, no);
							topoWriter.doWrite(seg, no);
						}
						
						// A reverse id is drawn for every segment in a directed graph, but a
						// reversed copy is only written for ways that are not one-way; the copy
						// bumps the counters of both end vertices.
						if(config.isDirectedGraph()){
							//write the reverse direction as a separate way
							int rno = wayIdTracker.getNextSerialId();
							
							if(!seg.isOneWay()) {
								seg.reverse();
								vertexIdTracker
									.getVertex(seg.getNodeList().get(0).getLatLon())
									.increaseCounter();
								
								vertexIdTracker
									.getVertex(seg.getNodeList().get(seg.getNodeList().size() - 1).getLatLon())
									.increaseCounter();

								for (TopoWriter topoWriter : config.getWriters()) {
	
									resolveIdsAndRestrictions(seg, rno);
									topoWriter.doWrite(seg, rno);
								}
							}
						}
					}

				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Order of hooks: doInit, then per tile doBeforeWriteTile and doAfterWriteTile around the
	 * writes, then doBeforeWriteShared, doAfterWriteShared and doFinal.
	 */
	public void run() {
		try {
			
			System.out.println("\nStarting Phase 3 at " + new Date().toString());
			
			// cache the vertices of the shared ways
			currentParseMode = PARSE_MODE_CACHE_VERTEX | PARSE_MODE_SHARED_WAYS_FILE ;
			
			File sharedWaysFile = FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid());
			System.out.println("Resolving vertex ids for nodes from " + sharedWaysFile.getName());
			saxParser.parse(sharedWaysFile, this);
			System.out.println(Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed "
					+ Utils.DECIMAL_FORMAT.format(vertexIdTracker.getBoundaryMap().size()) + " Vertices cached.");

			if (null == this.bbCrop) {
				System.out.println("Using parsed bounding box for subsequent calls.");
				this.bbCrop = this.parsedBoundingBox.clone();
			}else{
				System.out.println("Using BoundingBox " + this.bbCrop.toString());
			}
			
			for (TopoWriter topoWriter : config.getWriters()) {
				System.out.println("Initializing " + topoWriter.getClass().getName());
				topoWriter.doInit(this.bbCrop, this.config);
			}

			int fileNo = 0;
			
			// Tile origins run over whole degrees cast from the box, upper bound excluded; e.g.
			// lat 47.3 to 55.1 with grid step 2 gives rows 47, 49, 51 and 53.
			for (int y = (int )(this.bbCrop.getLat1()); y < (int)(this.bbCrop.getLat2()); y+= this.config.getSnapTileGridY()) {
				for (int x = (int )(this.bbCrop.getLon1()); x < (int)(this.bbCrop.getLon2()); x+= this.config.getSnapTileGridX()) {
					fileNo++;
					
					System.out.println("File No." + fileNo );
				
					File tiledWaysFile = FileNames.getTiledWaysFile(x, y, this.config.getPrefix(), this.config.getDir());
					
					// clear current map. this releases memory.
					vertexIdTracker.getCurrentMap().clear();
					
					// parse mode
					currentParseMode = PARSE_MODE_CACHE_VERTEX + PARSE_MODE_TILED_WAYS_FILE;
		
					//
					// parse the ways file to get the ids..
					//
					System.out.println("Resolving vertex ids for nodes from " +
							tiledWaysFile.getName());
					reset();
					// The parser is reset before each reuse on a new file.
					this.saxParser.reset();
					saxParser.parse(tiledWaysFile, this);
		
					System.out.println("\r" + 
							Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed " +
							Utils.DECIMAL_FORMAT.format(vertexIdTracker.getCurrentMap().size()) + " Vertices cached.");
		
					System.out.println(Utils.getMemoryInfo());
		
					//hook before the tile is written
					for(TopoWriter topoWriter : config.getWriters()){
						// This hook receives the parsed bounding box, not the crop box handed to
						// doInit.
						topoWriter.doBeforeWriteTile(this.parsedBoundingBox);
					}
					
					//
					// parse for writing...
					//
					System.out.println("Writing result from "+ tiledWaysFile.getName());

					// Second parse of the same tile file: all its vertices are now cached, so both
					// segment ends can be resolved while writing.
					currentParseMode = PARSE_MODE_WRITE + PARSE_MODE_TILED_WAYS_FILE;
					reset();
					this.saxParser.reset();
					System.gc();
					saxParser.parse(tiledWaysFile, this);

					System.out.println("\r" + 
							Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed ");

					System.out.println(Utils.getMemoryInfo());
					//hook after the tile is written
					for(TopoWriter topoWriter : config.getWriters()){
						topoWriter.doAfterWriteTile(vertexIdTracker);
					}

				}
			}
			
			//hook before the shared ways are written
			for(TopoWriter topoWriter : config.getWriters()){
				topoWriter.doBeforeWriteShared();
			}
			
			//
			// parse for writing...
			//
			System.out.println("File No." + ++fileNo );
			System.out.println("Writing result from "+ sharedWaysFile.getName());

			// Shared ways are written after all tiles, so end vertices that tile ways already
			// numbered keep those ids.
			currentParseMode = PARSE_MODE_WRITE | PARSE_MODE_SHARED_WAYS_FILE;
			reset();
			this.saxParser.reset();
			System.gc();

			saxParser.parse(sharedWaysFile, this);

			System.out.println("\r" + 
					Utils.DECIMAL_FORMAT.format(wayCounter) + " shared ways processed ");

			System.out.println(Utils.getMemoryInfo());

			File mergeInfoFile = FileNames.getMergeInfoFile(this.config.getDir(), this.config.getPrefix(), this.config.getPid());
			
			System.out.println("Writing data for subsequent merges in " + mergeInfoFile.getPath());
			// The merge info file holds an XML header for the crop box, the outer vertices of the
			// tracker and a footer.
			FileOutputStream os = new FileOutputStream(mergeInfoFile);
			
			Utils.writelnXmlHeader(os, this.bbCrop);
			
			vertexIdTracker.writelnOsmXmlOuterVertices(os,this.bbCrop);
			
			Utils.writelnXmlFooter(os);
			os.close();

			for(TopoWriter topoWriter : config.getWriters()){
				topoWriter.doAfterWriteShared(vertexIdTracker);
			}
			
			// After this the tracker, parser and buffers are null, so the instance cannot parse
			// again.
			clear();
			
			/*
			 * Calling finalize for each writer
			 */
			System.out.println("Calling finalize for each writer");
			
			for (TopoWriter topoWriter : config.getWriters()) {
				System.out.println("---------------------------------------------------");
				System.out.println("Finalizing " + topoWriter.getClass().getName() + " at " + new Date().toString());
				topoWriter.doFinal();
			}
			
			System.out.println("---------------------------------------------------");
			System.out.println("Phase 3 finished at " + new Date().toString());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	private void clear() {
		
		this.vertexIdTracker.getCurrentMap().clear();
		this.vertexIdTracker.getBoundaryMap().clear();
		this.vertexIdTracker = null;
		
		saxParser.reset();
		this.saxParser = null;
		
		this.currentNode.clear();
		this.currentNode = null;
		
		this.currentWay.clear();
		this.currentWay = null;
		
		System.gc();
		
		
	}


	/**
	 * The Way is a copy and may be modified anyhow. The ids of its first and
	 * last node are resolved and restriction references to the way id are
	 * replaced by the new id.
	 * 
	 * @param way the way segment to resolve
	 * @param id the new id of the way
	 */
	private void resolveIdsAndRestrictions(Way way, int id) {

		Node fromNode, toNode;
		// replace nodes with ids
		for (int i = 0, j = way.getNodeList().size() - 1; i <=j; i++) {
			Node node = way.getNodeList().get(i);
			if(i==0){
				// from
				fromNode = vertexIdTracker.getVertex(node.getLatLon());
				if(null != fromNode){
					// An id of 0 marks a vertex not yet numbered; the first segment touching it
					// takes the next serial id and every later segment reuses it.
					if (fromNode.getId() == 0) {
						fromNode.setId(vertexIdTracker.getNextSerialId());
					}
					node.setId(fromNode.getId());
					if(fromNode.hasRestrictions()){
						// In a directed graph the way leaves its first vertex, so there it can
						// only be the target of a turn and only to-references are updated; at the
						// last vertex only from-references are. Undirected graphs update both.
						Boolean dir = (config.isDirectedGraph()) ? Boolean.FALSE : null;
						this.updateRestrictionIds(fromNode.getRestrictions(), 
													way.getId(), id,
													dir);
					}
				}				
			}else if(i==j){
				// to
				toNode = vertexIdTracker.getVertex(node.getLatLon());
				if(null != toNode){
					if (toNode.getId() == 0) {
						toNode.setId(vertexIdTracker.getNextSerialId());
					}
					node.setId(toNode.getId());
					if(toNode.hasRestrictions()){
						Boolean dir = (config.isDirectedGraph()) ? Boolean.TRUE : null;
						this.updateRestrictionIds(toNode.getRestrictions(), 
													way.getId(), id,
													dir);
					}
				}				
			}

		}
	}
	/**
	 * Replaces unresolved references to the old way id by the new reference.
	 * A null dir resolves from and to references, TRUE only from references,
	 * FALSE only to references.
	 * @param restrictions
	 * @param oldId
	 * @param newRef
	 * @param dir
	 */
	private void updateRestrictionIds(Restrictions restrictions, int oldId, int newRef, Boolean dir){
		// Example: a restriction with fromRef 42, old way id 42 and new id 7 becomes fromRef 7 and
		// is flagged resolved, so a later segment of way 42 with another id leaves it alone.
		for(Restriction restriction: restrictions){
			
			if((null == dir || Boolean.TRUE.equals(dir)) && 
					restriction.getFromRef() == oldId &&
					!restriction.isResolvedFrom()){
				
				restriction.setFromRef(newRef);
				restriction.setResolvedFrom();
			}
			if((null == dir || Boolean.FALSE.equals(dir)) && 
					restriction.getToRef() == oldId && 
					!restriction.isResolvedTo()){
				
				restriction.setToRef(newRef);
				restriction.setResolvedTo();
			}
		}
	}
	


}
