/*
 * Runs the conversion as up to three processor phases chosen by the phase setting, each built from
 * the shared Config and reset when done. Phase 3 may first load vertex state from merge files
 * named by the merge setting. Afterwards it copies the merge info file to the merge directory when
 * that directory differs from the output directory. Any exception stops the remaining phases and
 * prints usage text instead of propagating.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.phases.P1Processor;
import de.cm.osm.routing.phases.P2Processor;
import de.cm.osm.routing.phases.P3Processor;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.statics.VersionInfo;
import de.cm.osm.routing.trackers.MergeInitializer;
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.trackers.WayIdTracker;

import java.io.File;
import java.util.List;

public class Converter {

    public static void convert(Config config) {

        // mkdir creates only the last path element and leaves an existing directory as it is.
        config.getDir().mkdir();

        try {

            // Phase 0 runs phases 1, 2 and 3 in that order, 1 to 3 run just that phase, and any
            // other value runs none.
            if (0 == config.getPhase() || 1 == config.getPhase()) {
                P1Processor p1proc = new P1Processor(config);
                p1proc.run();
                p1proc.reset();
                // Nulling the local after reset means this method holds no reference to the
                // processor during the later phases.
                p1proc = null;
                Utils.beep(1);
            }

            if (0 == config.getPhase() || 2 == config.getPhase()) {
                P2Processor p2proc = new P2Processor(config);
                p2proc.run();
                p2proc.reset();
                p2proc = null;
                Utils.beep(2);
            }

            if (0 == config.getPhase() || 3 == config.getPhase()) {

                // Checked even without a merge setting, because phase 3 always may publish into
                // mergeDir; the exception goes to the usage handler below.
                if (!config.getMergeDir().exists()) {
                    throw new RuntimeException("Unknown directory " + config.getMergeDir().getAbsolutePath());
                }

                VertexIdTracker vertexIdTracker = null;

                // Without a merge setting, a null vertex tracker is passed to P3Processor.
                if (null != config.getMergeCsv()) {
                    List<File> mergeFiles =
                            MergeInitializer.prefixCsv2VertexFileList(
                            config.getPrefix(), config.getMergeDir(), config.getMergeCsv());

                    MergeInitializer mergeInitializer = new MergeInitializer();
                    mergeInitializer.init(mergeFiles, config.getPid());
                    vertexIdTracker = mergeInitializer.getVertexIdTracker();
                }

                P3Processor p3proc =
                        new P3Processor(
                        config,
                        vertexIdTracker,
                        new WayIdTracker(config.getPid()));

                p3proc.run();
                p3proc.reset();
                p3proc = null;

                // File.equals compares path names, so "osm" and "./osm" count as different and the
                // file is copied onto itself.
                if (!config.getMergeDir().equals(config.getDir())) {
                    File fromMergeInfoFile = FileNames.getMergeInfoFile(config.getDir(), config.getPrefix(), config.getPid());
                    File toMergeInfoFile = FileNames.getMergeInfoFile(config.getMergeDir(), config.getPrefix(), config.getPid());
                    System.out.println("\nPublishing MergeFile to " + toMergeInfoFile.getAbsolutePath());
                    Utils.copyFile(fromMergeInfoFile, toMergeInfoFile);
                }

                Utils.beep(3);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
            System.err.println("\nUSAGE:\n[JAVA] "
                    + VersionInfo.getName()
                    + ".jar <osmfile.osm>\n"
                    + "\nEXAMPLE:\n"
                    + "java -Xmx128m -jar " + VersionInfo.getName()
                    + ".jar hamburg.osm\n\n\n");
            e.printStackTrace();
        }
    }
}
