/*
 * Looks up dump records in an SQLite index file that belongs to a dump file, and builds that index
 * natively when it is missing or older than the dump. The constructor loads the JDBC driver,
 * rebuilds the index if needed, opens one connection and prepares three queries. lookupIndex and
 * getIndexesByType then reuse those prepared statements. Tag lookups return the first matching
 * offset and record count, and generated tags are read from their own table. Type lookups return
 * every row for an allocation id. close ends the transaction begun in the constructor and releases
 * the connection, so it belongs after the last lookup.
 */
package eu.evmevex.agent.reference.dump;

import eu.evmevex.agent.DumpFiles;
import eu.evmevex.agent.DumpIndex;
import eu.evmevex.agent.IndexRecord;
import eu.evmevex.agent.ObjectIds;
import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

public class SqliteDumpIndex implements DumpIndex {
	
	private static Logger LOG  = Logger.getLogger(SqliteDumpIndex.class);
    
    private Connection connection;
    
    
    Statement statement = null;
    PreparedStatement targetTagQuery, allocIdQuery, generatedTagQuery;

    public SqliteDumpIndex(String dumpFileName) {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Sqlite JDBC driver not found. Check classpath!", e);
        }
        
        String indexFileName = DumpFiles.getIndexFileName(dumpFileName);

        File indexFile = new File(indexFileName);
        File dumpFile = new File(dumpFileName);
        // An index older than the dump may describe other contents, so it is removed here and the
        // existence check below rebuilds it.
        if(indexFile.exists() && indexFile.lastModified() < dumpFile.lastModified()) {
            LOG.info("Index file exists and is older than dump file. Deleting.");
            
            indexFile.delete();
        }
        
        if (! indexFile.exists()) {
                if(!generateIndex(dumpFileName, indexFileName)) {
                    throw new RuntimeException("Index creation failed!");
                }
        }
                        
        try {
            
            // Backslashes become forward slashes for the JDBC URL, so C:\dumps\a.idx is opened as
            // C:/dumps/a.idx.
            connection = DriverManager.getConnection("jdbc:sqlite:" + indexFileName.replace('\\', '/'));
            statement = connection.createStatement();
            statement.execute("PRAGMA synchronous = OFF;");
            statement.execute("PRAGMA temp_store = MEMORY;");
            statement.execute("PRAGMA journal_mode = OFF;");
            statement.execute("BEGIN TRANSACTION;");
            
            targetTagQuery = connection.prepareStatement("select offset, record_count from DUMP_INDEX where target_tag = ?;");
            allocIdQuery = connection.prepareStatement("select offset, record_count from DUMP_INDEX where alloc_id = ?;");
            generatedTagQuery = connection.prepareStatement("select offset, record_count from DUMP_INDEX_GENERATED where target_tag = ?;");
            
        } catch (Exception e) {
            throw new RuntimeException("Cannot open index.", e);
        }
    }
    
    /**
     * Returns null when no row matches or the query throws; SQL errors are logged, not rethrown.
     */
    public IndexRecord lookupIndex(long tag) {
        ResultSet rs = null;
        IndexRecord result = null;
        
        // generated tags are kept in a separate table
        PreparedStatement tagQueryToUse = ObjectIds.isGenerated(tag) ? generatedTagQuery : targetTagQuery; 
        
        try {
            tagQueryToUse.setLong(1, tag);
         
            rs = tagQueryToUse.executeQuery();
            // Only the first row is read, so a single row is fetched at a time.
            rs.setFetchSize(1);
            if (rs.next()) {
                result = new IndexRecord(rs.getInt(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            LOG.error("getIndexRecord failed!", e);
        } finally {
        	 try { if (rs != null) rs.close(); } catch (SQLException e) {}
        }

        return result;
    }

    /**
     * Returns an empty list when nothing matches or the query fails, since errors are only logged.
     */
    public List getIndexesByType(int allocId) {
        List result = new LinkedList();

        ResultSet rs = null;
        try {
            allocIdQuery.setInt(1, allocId);
            rs = allocIdQuery.executeQuery();

            while (rs.next()) {
                result.add(new IndexRecord(rs.getInt(1), rs.getInt(2)));
            }
        } catch (SQLException e) {
            LOG.error("getRecordsByAllocationId failed!", e);
        } finally {
        	 try { if (rs != null) rs.close(); } catch (SQLException e) {}
        }

        return result;
    }

    public void close() {
        // END commits the transaction opened in the constructor before the statements are closed.
        try { statement.execute("END"); statement.close(); targetTagQuery.close(); } catch (SQLException e) {}
        try { connection.close(); } catch (SQLException e) {}
    }
    
    /**
     * Returns false when building fails, which the constructor turns into a RuntimeException.
     */
    private static native boolean generateIndex(String dumpPath, String indexFileName);
}
