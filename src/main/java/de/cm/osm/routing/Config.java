/*
 * Collects the run settings from built-in defaults, then key=value command-line arguments, then a
 * properties file, then the arguments again so they win over the file. setMembers turns the merged
 * Properties into typed fields. The highway.* entries become a map from street type to priority
 * and speed that the street lookups consult. The writer.N.class entries are instantiated into the
 * writer list. Call order matters, because setMembers reads only props and never the arguments
 * themselves.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Tag;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Config {

    // Customizable:
    private Properties props;
    /**
     * Writer instances created by reflection in setMembers, in ascending writer index order.
     */
    private List<TopoWriter> topoWriters;
    /**
     * Keyed by street type with the "highway." prefix removed; having a key here is what makes a
     * way relevant.
     */
    private Map<String, WayTypeInfo> relevantHighwayAndSpeedMap;
    /**
     * Input files, taken from positional arguments that name existing files, or from the file
     * property, which replaces them.
     */
    private List<File> files = new ArrayList<File>();

    // Derived:
    private String prefix;
    private int phase;
    private int pid;
    private File dir;
    private File mergeDir;
    private String mergeCsv;
    private BoundingBox crop;
    private int snapTileGridX;
    private int snapTileGridY;
    private double sortBuffer;
    private boolean directedGraph;
    private int minNodeCount;
    private boolean ignoreRestrictions;
    private boolean showWarnings;
    private String command;

    /**
     * The first argument pass lets a config=path argument choose the file that readConfigFile
     * loads. The second pass makes command-line values beat the values from that file.
     */
    public Config(String[] args) {
        initDefaults();
        overrideProperties(args);
        readConfigFile(props.getProperty("config"));
        overrideProperties(args);
        setMembers();
    }

    /**
     * Resets every field, so dir starts as the default prefix "osm" and mergeDir as that same
     * File.
     */
    public void initDefaults() {
        files.clear();
        props = new Properties();
        topoWriters = new ArrayList<TopoWriter>();
        relevantHighwayAndSpeedMap = new HashMap<String, Config.WayTypeInfo>();
        prefix = "osm";
        phase = 0;
        pid = 0;
        dir = new File(prefix);
        mergeDir = dir;
        mergeCsv = null;
        crop = null;
        snapTileGridX = 1;
        snapTileGridY = 1;
        sortBuffer = 0.1;
        directedGraph = false;
        minNodeCount = 0;
        ignoreRestrictions = false;
        showWarnings = false;
        command = "convert";
    }

    public void readConfigFile(String filename) {
        try {
            InputStream is;
            // Without a config property, a config.properties in the working directory is preferred
            // over the classpath resource of that name, which is resolved relative to this class's
            // package.
            if (null == filename) {
                filename = "config.properties";
                File f = new File(filename);
                if (f.exists()) {
                    is = new FileInputStream(f);
                } else {
                    is = Config.class.getResourceAsStream(filename);
                }
            } else {
                is = new FileInputStream(filename);
            }
            // If the classpath resource is missing, is is null, so load and close fail and the
            // error ends up as the RuntimeException below.
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            System.out.println("ERROR reading properties");
            throw new RuntimeException(e);
        }
    }

    /**
     * Each argument with '=' after its first character sets a property, and "key=" splits to one
     * part and removes key, so "crop=" drops a crop read from the file. Any other argument becomes
     * an input file if it names an existing regular file; otherwise it is stored as arg1, arg2 and
     * so on in order.
     */
    public void overrideProperties(String[] args) {
        // Clearing here keeps the second pass from listing each file twice.
        files.clear();
        int c = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.indexOf("=") > 0) {
                String[] parts = a.split("=");
                if (parts.length == 1) {
                    props.remove(parts[0]);
                } else {
                    props.put(parts[0], parts[1]);
                }
            } else {
                File f = new File(a);
                if (f.isFile()) {
                    files.add(f);
                } else {
                    props.put("arg" + ++c, a);
                }
            }
        }
    }

    /**
     * Only keys that are present change a field, so absent keys keep their defaults from
     * initDefaults. Bad numeric text throws NumberFormatException out of the constructor.
     */
    public void setMembers() {

        String x = props.getProperty("file");
        if (null != x) {
            files.clear();
            files.add(new File(x));
        }

        x = props.getProperty("cmd");
        if (null != x) {
            command = x;
        }

        x = props.getProperty("phase");
        if (null != x) {
            phase = Integer.parseInt(x);
        }

        x = props.getProperty("prefix");
        if (null != x) {
            prefix = x;
        }

        x = props.getProperty("dir");
        if (null == x) {
            x = prefix;
        }
        dir = new File(x);

        String tmpMergeDirName = props.getProperty("mergeDir");
        if (null == tmpMergeDirName) {
            tmpMergeDirName = x;
        }
        mergeDir = new File(tmpMergeDirName);

        x = props.getProperty("merge");
        if (null != x) {
            mergeCsv = x;
        }
        x = props.getProperty("crop");
        if (null != x) {
            crop = new BoundingBox(x);
        }
        x = props.getProperty("pid");
        if (null != x) {
            pid = Integer.parseInt(x);
        }
        x = props.getProperty("minNodeCount");
        if (null != x) {
            minNodeCount = Integer.parseInt(x);
        }
        x = props.getProperty("tileBuffer");
        if (null != x) {
            sortBuffer = Double.parseDouble(x);
        }
        x = props.getProperty("directed");
        if (null != x) {
            directedGraph = Boolean.parseBoolean(x);
        }
        x = props.getProperty("showWarnings");
        if (null != x) {
            showWarnings = Boolean.parseBoolean(x);
        }
        x = props.getProperty("ignoreRestrictions");
        if (null != x) {
            ignoreRestrictions = Boolean.parseBoolean(x);
        }

        // Written as Y by X: "4x3" sets snapTileGridY to 4 and snapTileGridX to 3. Text without an
        // x has only one part, so parts[1] throws.
        x = props.getProperty("tileSize");
        if (null != x) {
            String[] parts = x.split("x");
            snapTileGridY = Integer.parseInt(parts[0]);
            snapTileGridX = Integer.parseInt(parts[1]);
        }

        // The 8 characters removed are "highway.", so highway.primary=5,100 maps primary to
        // priority 5 and speed 100.
        relevantHighwayAndSpeedMap.clear();
        for (Iterator<?> it = props.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String val = (String) props.get(key);

            if (key.startsWith("highway.")) {
                key = key.substring(8);
                relevantHighwayAndSpeedMap.put(key, new WayTypeInfo(val));
            }
        }

        // Writer slots 1 to 99 are probed and gaps are allowed, so writer.1 and writer.3 both
        // load. A class that fails to load or instantiate is reported and skipped. newInstance
        // needs an accessible no-argument constructor.
        for (int i = 1; i < 100; i++) {
            String key = "writer." + i + ".class";
            String cn = props.getProperty(key);
            if (null != cn) {
                try {
                    TopoWriter writer = (TopoWriter) Class.forName(cn).newInstance();
                    topoWriters.add(writer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A way counts whenever its street type has a highway.* entry, whatever that entry's value.
     */
    public boolean isRelevantStreet(Way way) {
        return relevantHighwayAndSpeedMap.containsKey(way.getStreetType());
    }

    /**
     * Falls back to 33 with a warning, both for unknown types and for entries written with one
     * number, which set only the priority.
     */
    public Integer getStreetSpeed(String streetType) {
        WayTypeInfo info = relevantHighwayAndSpeedMap.get(streetType);
        if (null != info && null != info.getSpeed()) {
            return info.getSpeed();
        }
        System.out.println("WARNING No speed config for " + streetType + ". Assuming 33");
        return 33;
    }

    /**
     * Falls back to 11 with a warning when the type has no highway.* entry.
     */
    public Integer getStreetPriority(String streetType) {
        WayTypeInfo info = relevantHighwayAndSpeedMap.get(streetType);
        if (null != info && null != info.getPriority()) {
            return info.getPriority();
        }
        System.out.println("WARNING No priority config for " + streetType + ". Assuming 11");
        return 11;
    }

    /**
     * True at the first tag type=restriction; a relation with no tags is not relevant.
     */
    public boolean isRelevantRelation(Relation relation) {
        List<Tag> tags = relation.getTags();
        for (Tag tag : tags) {
            if ("type".equals(tag.getK()) && "restriction".equals(tag.getV())) {
                return true;
            }
        }
        return false;
    }

    // ---- Getters ----
    public Properties getProps() {
        return props;
    }

    public List<TopoWriter> getWriters() {
        return topoWriters;
    }

    public Map<String, WayTypeInfo> getRelevantHighwayAndSpeedMap() {
        return relevantHighwayAndSpeedMap;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getCommand() {
        return command;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getPhase() {
        return phase;
    }

    public int getPid() {
        return pid;
    }

    public File getDir() {
        return dir;
    }

    public File getMergeDir() {
        return mergeDir;
    }

    public String getMergeCsv() {
        return mergeCsv;
    }

    /**
     * Splits on commas with no trimming, so "1,2,5" gives {1, 2, 5}, while "1, 2" fails in
     * parseInt. Without a merge setting the array is empty.
     */
    public int[] getMergeCsvIntArray() {
        if (null == mergeCsv) {
            return new int[0];
        }
        String[] parts = mergeCsv.split(",");
        int[] ints = new int[parts.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = Integer.parseInt(parts[i]);
        }
        return ints;
    }

    public BoundingBox getCrop() {
        return crop;
    }

    public int getSnapTileGridX() {
        return snapTileGridX;
    }

    public int getSnapTileGridY() {
        return snapTileGridY;
    }

    public double getSortBuffer() {
        return sortBuffer;
    }

    public boolean isDirectedGraph() {
        return directedGraph;
    }

    public boolean isIgnoreRestrictions() {
        return ignoreRestrictions;
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public int getMinNodeCount() {
        return minNodeCount;
    }

    /**
     * Holds the value of one highway.* entry, written as "priority,speed". A single number sets
     * only the priority and leaves speed null, and an empty value fails in parseInt.
     */
    class WayTypeInfo {

        private Integer speed;
        private Integer priority;

        // Expects "priority,speed"
        public WayTypeInfo(String value) {
            // A null value leaves both fields null, so the street lookups fall back to their
            // defaults.
            if (value != null) {
                String[] parts = value.split(",");
                if (parts.length > 0) {
                    priority = Integer.parseInt(parts[0].trim());
                }
                if (parts.length > 1) {
                    this.speed = Integer.parseInt(parts[1].trim());
                }
            }
        }

        public Integer getSpeed() {
            return speed;
        }

        public void setSpeed(Integer speed) {
            this.speed = speed;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }
    }
}
