/*
 * Holds sheets that the caller adds and exposes them one at a time through a cursor. The cursor
 * starts before the first sheet, so next() must be called before getName, getFreezePane,
 * getColumnStyles or iterator return anything but null. previous() steps back but stops at the
 * first sheet. Metadata stays null until setMetadata is called.
 */
package com.syrabex.export.source;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomDataSource implements DataSource {

    private Metadata              metadata;
    private String                defaultName;
    private List<Sheet>           sheets;
    /**
     * -1 means the cursor is before the first sheet; hasSheet() checks this and a cursor past the
     * end before each per-sheet read.
     */
    private int                sheetIdx = -1;

    public CustomDataSource(String name) {
        this.defaultName = name;
        this.sheets = new ArrayList<Sheet>();
    }

    public boolean next() {
        // move to next element from the sheets arraylist
        if (sheets.size() <= sheetIdx + 1) return false;
        sheetIdx++;
        return true;
    }

    public boolean previous() {
        int presheetIdx = sheetIdx - 1;
        if (0 > presheetIdx || presheetIdx >= sheets.size()) return false;
        sheetIdx = presheetIdx;
        return true;
    }
    
    private boolean hasSheet() {
    	if (sheetIdx < 0 || sheetIdx >= sheets.size())
    		return false;
    	return true;
    }
    
    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
        String name = sheet.getName();
	    // An unnamed sheet gets the default name plus its 1-based position, e.g. default "Sheet"
	    // at index 2 gives "Sheet3".
	    return name == null ? defaultName + (sheetIdx + 1) : name;
    	}
    	return null;
    }

    public FreezePane getFreezePane() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getFreezePane();
      	}
      	return null;
    }

    public List<Map<String, String>> getColumnStyles() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getColStyles();
      	}
      	return null;
    }

    public Iterator<RowGroup> iterator() {
    	if (hasSheet()) {
        Sheet sheet = sheets.get(sheetIdx);
	    return sheet.getRowGroupList().iterator();
      	}
      	return null;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void addSheet(Sheet sheet) {
        this.sheets.add(sheet);        
    }

    public Sheet removeSheet(int index) {
        // The cursor is not moved, so after a removal it refers to whichever sheet now sits at its
        // index.
        if (index < 0 || index >= sheets.size()) return null;
        return sheets.remove(index);
    }

    public int getSheetSize() {
        return sheets.size();
    }

}
