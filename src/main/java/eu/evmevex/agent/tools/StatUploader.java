/*
 * Command-line tool that uploads one stats file to the configured update server. main requires a
 * readable path argument and loads the configuration. It stops with a message when no server URL
 * is set. Otherwise it passes the file to StatsFile.report and prints either the success line or
 * the HttpPostException message.
 */
package eu.evmevex.agent.tools;

import eu.evmevex.agent.HttpPostException;
import eu.evmevex.agent.Configuration;
import eu.evmevex.agent.StatsFile;

import java.io.File;

public class StatUploader {

    public static void main(String[] args) {
        if (args.length < 1) {
            printUsage();
            return;
        }

        String path = args[0];

        File f = new File(path);
        // A file that does not exist also fails canRead, so both cases print the usage line.
        if (!f.canRead()) {
            printUsage();
            return;
        }

        Configuration configuration = new Configuration();
        configuration.configure();
        if (configuration.getUpdateServerUrl() == null) {
            System.out.println("No updateServerUrl in the settings: nothing uploaded.");
            return;
        }
        try {
            StatsFile.report(configuration, f);
            System.out.println("Uploaded " + f.getAbsolutePath() + " to " + configuration.getUpdateServerUrl());
        } catch (HttpPostException e) {
            System.out.println("Upload failed: " + e.getMessage());
        }
    }

    private static void printUsage() {
        System.out.println("Usage: StatUploader zippedStatFile");
    }
}
