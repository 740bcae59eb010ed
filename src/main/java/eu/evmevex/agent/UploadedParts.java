/*
 * Holds the NamedFile parts of one upload; getDumpFile returns the first part named "dump" or
 * null, and deleteAll deletes every part's file.
 */
package eu.evmevex.agent;

import java.io.File;
import java.util.List;

public class UploadedParts {
    List parts;

    public UploadedParts(List parts) {
        this.parts = parts;
    }

    public File getDumpFile() {
        for (Object o : parts) {
            NamedFile part = (NamedFile)o;
            if ("dump".equals(part.name)) {
                return part.file;
            }
        }
        return null;
    }

    public void deleteAll() {
        for (Object o : parts) {
            ((NamedFile)o).file.delete();
        }
    }

}
