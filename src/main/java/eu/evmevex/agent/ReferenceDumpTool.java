package eu.evmevex.agent;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class ReferenceDumpTool {

    public static void main(String[] args) throws FileNotFoundException {
        // The second argument picks the command, and unknown commands print nothing. "find" reads
        // positions and "alloc" reads allocation ids as int. "referees" reads a tag as long, and
        // "list" prints every record.
        if (args.length < 2) {
            System.out
                    .println("Usage: ReferenceDump <dump file> [find <position>...|alloc <allocationId>|referees <tag>|benchmark <times>?]");
            return;
        }
        DumpFile dump = new DumpFile(new File(args[0]));

        if ("find".equals(args[1])) {
            for (int j = 2; j < args.length; j++) {
                System.out.println(dump.getRecord(Integer.parseInt(args[j])));
            }

        } else if ("alloc".equals(args[1])) {
            for (DumpRecord am : (List<DumpRecord>) dump.getRecordsOfType(Integer.parseInt(args[2]))) {
                System.out.println(am);
            }

        } else if ("referees".equals(args[1])) {
            for (DumpRecord am : (List<DumpRecord>) dump.getRecordsByTag(Long.parseLong(args[2]))) {
                System.out.println(am);
            }

        } else if ("list".equals(args[1])) {
            for (DumpRecord dumpRecord : (Iterable<DumpRecord>) dump) {
                System.out.println(dumpRecord);
            }
        }

        dump.close();
    }

}
