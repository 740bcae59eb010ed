/*
 * Holds one collection of per-class statistics records keyed by int id, together with the customer
 * key, date and session id they belong to. It is built either by StatsFile when reading a file or
 * from live statistics, and the analyzers read it. The version constant is the format number that
 * StatsFile writes and checks.
 */
package eu.evmevex.agent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

public class StatSnapshot implements Serializable {

    // Format version written to and accepted from stat files.
    public static final long version = 2;
    private BinCollection records = new ReferenceIndex();
    private final String customerKey;
    private Date date;
    private String sessionId;

    /**
     * The records passed in replace the default collection; StatsFile supplies either deserialized
     * or freshly built records.
     */
    public StatSnapshot(BinCollection records, String customerKey, Date date, String sessionId) {
        this.records = records;
        this.customerKey = customerKey;
        this.date = date;
        this.sessionId = sessionId;
    }


    public String getSessionId() {
        return sessionId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public Collection getRecords() {
        return records.values();
    }

    public boolean accept(BinVisitor visitor) {
        return records.accept(visitor);
    }

    /**
     * Returns the ids the records are stored under; StatsFile sorts this array before logging.
     */
    public int[] getClassTags() {
        return records.keys();
    }

    public int size() {
        return records.size();
    }

    public ObjectSnapshot getRecord(int id) {
        return (ObjectSnapshot) records.get(id);
    }

    public void putRecord(int id, ObjectSnapshot snapshot) {
        records.put(id, snapshot);
    }

    /**
     * Package-private so StatsFile can serialize the whole store directly.
     */
    BinCollection getRecordStore() {
        return records;
    }

    /**
     * Lazy cache of the largest record age. It is computed on the first call and then reused, so
     * records put in afterwards do not change it. An empty snapshot yields 0.
     */
    Integer cachedMaxValue = null;
    public int getMaxValue() {
        if (cachedMaxValue == null) {
            cachedMaxValue = 0;
            for (ObjectSnapshot snapshot: (Collection<ObjectSnapshot>) getRecords()) {
                cachedMaxValue = Math.max(cachedMaxValue, snapshot.getAge());
            }
        }

        return cachedMaxValue;
    }

    public String getCustomerKey() {
        return customerKey;
    }

    @Override
    public String toString() {
        // Prints the class constant version, not a version read from a file.
        return String.format("Ver: %d, Customer: %s, Session: %s, Count: %d", version, customerKey, sessionId, records.size());
    }

}
