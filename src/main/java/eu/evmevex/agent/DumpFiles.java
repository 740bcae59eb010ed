package eu.evmevex.agent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names of the files that go with a reference dump, all derived from the dump's path, and of the
 * report files in the report dir.
 */
public class DumpFiles {

    static final String REPORT_NAME = "evmevex_report";

    public static File targetsFile(String dump) {
        return new File(dump + ".targets");
    }

    public static File getTargetsFile(String dump) {
        return targetsFile(dump);
    }

    /** Class tags, one "id name" line each. */
    public static File tagsFile(String dump) {
        return new File(dump + ".classes");
    }

    public static String getClassTagsFile(String dump) {
        return tagsFile(dump).getPath();
    }

    public static File getClassesFile(String dump) {
        return tagsFile(dump);
    }

    /** The path filter: properties roots, pathExclusions and invalidTargets. */
    public static File restrictsFile(String dump) {
        return new File(dump + ".filter");
    }

    public static File getPathRestrictorFile(String dump) {
        return restrictsFile(dump);
    }

    public static File getFilterFile(String dump) {
        return restrictsFile(dump);
    }

    public static File indexFile(String dump) {
        return new File(dump + ".index");
    }

    public static String getIndexFileName(String dump) {
        return indexFile(dump).getPath();
    }

    public static File getBirthPlacesFile(String dump) {
        return new File(dump + ".birthplaces");
    }

    public static File pathsFile(String dump) {
        return new File(dump + ".paths");
    }

    public static String getReportHtmlName() {
        return REPORT_NAME + ".html";
    }

    public static String reportFileName() {
        return getReportHtmlName();
    }

    public static String getReportDotName() {
        return REPORT_NAME + ".dot";
    }

    public static String newDumpPath() {
        File dir = Agent.getInstance().getConfiguration().getWorkingDir();
        String name = "heap_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".refs";
        return new File(dir, name).getAbsolutePath();
    }
}
