/*
 * Pairs a file with the form field name it is uploaded or found under.
 */
package eu.evmevex.agent;

import java.io.File;

public class NamedFile {
    File file;
    String name;

    public NamedFile(File file, String name) {
        this.file = file;
        this.name = name;
    }

}
