/*
 * Prints records from a dump file by position, allocation id, tag, or all of them, as chosen by
 * the second argument; the file is closed afterwards.
 */
package eu.evmevex.agent;

import java.io.File;
import java.io.FileNotFoundException;

public class ReferenceDumpTool {

    public static void main(String[] args) throws FileNotFoundException {
        if (args.length < 2) {
            System.out
                    .println("Usage: ReferenceDump <dump file> [find <position>...|alloc <allocationId>|referees <tag>|benchmark <times>?]");
            return;
        }
        DumpFile dump = new DumpFile(new File(args[0]));

        if ("find".equals(args[1])) {
            // Every argument after "find" is a record position, each printed in turn.
            for (int j = 2; j < args.length; j++) {
                System.out.println(dump.getRecord(Integer.parseInt(args[j])));
            }

        } else if ("alloc".equals(args[1])) {
            // Only the third argument is used as the id.
            for (DumpRecord record : dump.getRecordsOfType(Integer.parseInt(args[2]))) {
                System.out.println(record);
            }

        } else if ("referees".equals(args[1])) {
            for (DumpRecord record : dump.getRecordsByTag(Long.parseLong(args[2]))) {
                System.out.println(record);
            }

        } else if ("list".equals(args[1])) {
            for (DumpRecord dumpRecord : dump) {
                System.out.println(dumpRecord);
            }
        }

        // Reached for any command, including unknown ones, which print nothing.
        dump.close();
    }

}
