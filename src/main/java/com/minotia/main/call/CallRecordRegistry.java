/*
 * Keeps one process-wide list of call records and finds a record by its owner id and target id.
 * Records are only ever appended through addRecords and never removed, so findRecord returns the
 * earliest added match, or null when nothing matches.
 */
package com.minotia.main.call;

import java.util.ArrayList;
import java.util.List;

public class CallRecordRegistry {

    private static CallRecordRegistry instance = new CallRecordRegistry();

    public static CallRecordRegistry getInstance() {
        return instance;
    }

    private ArrayList<CallRecord> records = new ArrayList<>();

    private CallRecordRegistry() {
    }

    /**
     * The first argument is compared with ownerId and the second with targetId. The linear scan
     * stops at the first match.
     */
    public CallRecord findRecord(int index, int flags) {
        CallRecord result = null;
        for (CallRecord item : records) {
            if (item.ownerId == index && item.targetId == flags) {
                result = item;
                break;
            }
        }
        return result;
    }

    public void addRecords(List<CallRecord> records) {
        this.records.addAll(records);
    }

    public static class CallRecord {
        public int priority;
        public int flags;
        private int ownerId;
        private int targetId;

        public CallRecordTag tag;

        public CallRecord(int index, int flags, int priority, int status) {
            this(index, flags, priority, status, null);
        }

        public CallRecord(int index, int flags, int priority, int status, CallRecordTag tag) {
            // The index argument becomes ownerId and flags becomes targetId, while the status
            // argument is stored in the public flags field.
            this.ownerId = index;
            this.targetId = flags;
            this.priority = priority;
            this.flags = status;
            this.tag = tag;
        }

    }

    public interface CallRecordTag {

    }
}
