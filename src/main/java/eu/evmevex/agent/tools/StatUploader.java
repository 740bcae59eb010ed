package eu.evmevex.agent.tools;

import java.io.File;

public class StatUploader {

    public static void main(String[] args) {
        if (args.length < 1) {
            printUsage();
            return;
        }

        String path = args[0];

        File f = new File(path);
        // A missing or unreadable file prints usage and returns, the same as no argument.
        if (!f.canRead()) {
            printUsage();
            return;
        }

    }

    private static void printUsage() {
        System.out.println("Usage: StatUploader zippedStatFile");
    }
}
