/*
 * Entry point that prints a banner and then dispatches on the configured command. The licence-free
 * build first requires the user to type yes. It then builds a Config from the arguments and
 * dispatches on its command to the converter, the routing service or one of two native builders.
 */
package de.cm.osm.routing;

import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeZoBuilder;
import de.cm.osm.routing.sp.DijkstraService;
import de.cm.osm.routing.statics.VersionInfo;

import java.util.Scanner;

public class Main {

    public static void main(String[] args) {

        // Only the licence-free build stops for confirmation; the other build prints its banner
        // and goes straight on.
        if (VersionInfo.isLicenceFree()) {
            sysOutHeaderFree();
            System.out.println("Enter 'yes' to accept the licence above");
            // nextLine throws NoSuchElementException when standard input ends before a line, for
            // example when input is redirected from an empty file.
            Scanner scan = new Scanner(System.in);
            String redy = scan.nextLine();
            // The match is exact and case-sensitive, so "Yes" or "yes " also exits, with status 0.
            if (!"yes".equals(redy)) {
                System.exit(0);
            }
        } else {
            sysOutHeaderFull();
        }

        // Config is built only after the prompt, so a rejected licence never reads the config
        // file.
        Config config = new Config(args);

        // The command defaults to convert, so an input file alone is converted. An unrecognised
        // cmd value makes main return without doing anything.
        if ("convert".equals(config.getCommand())) {
            Converter.convert(config);
        } else if ("serve".equals(config.getCommand())) {
            DijkstraService.startService(config);
        } else if ("build".equals(config.getCommand())) {
            NativeBuilder.build(config);
        } else if ("buildzo".equals(config.getCommand())) {
            NativeZoBuilder.build(config);
        }
    }

    /**
     * Banner for the licence-free build, including the licence terms that the prompt asks the user
     * to accept; the product name is upper-cased into the text.
     */
    private static void sysOutHeaderFree() {
        String p = VersionInfo.getName().toUpperCase();
        String version = VersionInfo.getVersion();
        String msg = ""
                + "\n----------------------------------------------------------------------"
                + "\nNow running      : " + p + "\n"
                + "Version          : " + version + "\n"
                + "                   OpenStreetMap-XML TO Topology Converter.\n"
                + "Author(c) 2010   : Max Mustermann - Musterstadt, Germany\n"
                + "EMail            : contact@mapconverter.example\n"
                + "Software Licence : This software is FREEWARE\n"
                + "                   You are free to make copies, give exact copies\n"
                + "                   of the original to anyone, distribute it in its\n"
                + "                   unmodified form via electronic means.\n"
                + "                   You may not reverse engineer, de-compile or\n"
                + "                   disassemble it, rent, lease, lend or sell it.\n"
                + "                   This software is provided 'AS IS', without\n"
                + "                   warranty of any kind, so use it at your own risk.\n"
                + "Data Licence     : Resulting data remains under\n"
                + "                   OpenStreetMap's CC-BY-SA Licence.\n"
                + "Attribution      : If you publish data produced by this software you'll\n"
                + "                   have to attribute the origin, " + p + " and its author.\n"
                + "Attr.Example     : Data by openstreetmap.org converted with " + p + " by\n"
                + "                   Max Mustermann, Musterstadt, Germany\n"
                + "                   contact@mapconverter.example\n"
                + "----------------------------------------------------------------------\n";
        System.out.println(msg);
    }

    /**
     * Same banner without the software licence section, used when the build is not licence-free.
     */
    private static void sysOutHeaderFull() {
        String p = VersionInfo.getName().toUpperCase();
        String version = VersionInfo.getVersion();
        String msg = ""
                + "\n----------------------------------------------------------------------"
                + "\nNow running      : " + p + "\n"
                + "Version          : " + version + "\n"
                + "                   OpenStreetMap-XML TO Topology Converter.\n"
                + "Author(c) 2010   : Max Mustermann - Musterstadt, Germany\n"
                + "EMail            : contact@mapconverter.example\n"
                + "Data Licence     : Resulting data remains under\n"
                + "                   OpenStreetMap's CC-BY-SA Licence.\n"
                + "Attribution      : If you publish data produced by this software you'll\n"
                + "                   have to attribute the origin, " + p + " and its author.\n"
                + "Attr.Example     : Data by openstreetmap.org converted with " + p + " by\n"
                + "                   Max Mustermann, Musterstadt, Germany\n"
                + "                   contact@mapconverter.example\n"
                + "----------------------------------------------------------------------\n";
        System.out.println(msg);
    }
}
