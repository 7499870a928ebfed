package com.minotia.main.signin;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of history: a header row holding the date, followed by that day's records in the order
 * they were added.
 */
public class DayRecords {
    private SignRecord header;
    private List<SignRecord> rows = new ArrayList<SignRecord>();
    /**
     * The header is always row 0, so a day with no records still has one row.
     */
    public DayRecords(SignRecord header) {
        this.header = header;
    }
    // Includes the header row
    public int getRowCount() {
        return rows.size() + 1;
    }
    // Index 0 is the header, the rest are the records
    public SignRecord getRow(int index) {
        return index == 0 ? header : rows.get(index - 1);
    }
    
    public void  addRow(SignRecord row){
    	rows.add(row);
    }
}
