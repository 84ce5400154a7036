package com.syrabex.export.source.stream;

import com.syrabex.export.source.DataSource;
import com.syrabex.export.source.FreezePane;
import com.syrabex.export.source.JSONDataSource;
import com.syrabex.export.source.Metadata;
import com.syrabex.export.source.RowGroup;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Data source over a request object read from a stream: the members before "sheets" (its
 * metadata) are read at once, then one sheet per next(), so the whole body is never held. A
 * request object without "sheets" is one sheet. Each sheet is parsed as a JSONDataSource, by its
 * rules. It cannot go back.
 */
public class JSONStreamDataSource implements DataSource {

    private String         name;
    private JSONTokener    tokener;
    private JSONObject     head = new JSONObject();
    private Metadata       metadata;
    private boolean        streaming;
    private boolean        finished;
    private JSONDataSource sheet;
    private int            sheetCount;

    /**
     * @param tokener positioned at the request object's value, where buildStream leaves it
     */
    public JSONStreamDataSource(String name, InputStream in, JSONTokener tokener) {
        this.name = name;
        this.tokener = tokener;
        if (tokener.nextClean() != '{') {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        for (char c = tokener.nextClean(); c != '}'; c = tokener.nextClean()) {
            if (c == ',') {
                continue;
            }
            tokener.back();
            String key = tokener.nextValue().toString();
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            if ("sheets".equals(key)) {
                if (tokener.nextClean() != '[') {
                    throw tokener.syntaxError("A JSONArray text must start with '['");
                }
                streaming = true;
                break;
            }
            head.put(key, tokener.nextValue());
        }
        // Only the metadata member is parsed here: parsing a sheet takes its style keys out.
        this.metadata = new JSONDataSource(name, new JSONObject().put("metadata", head.opt("metadata"))).getMetadata();
    }

    public boolean next() {
        if (finished) {
            return false;
        }
        JSONObject sheetObject = head;
        finished = !streaming;
        if (streaming) {
            char c = tokener.nextClean();
            if (c == ',') {
                c = tokener.nextClean();
            }
            if (c == ']') {
                finished = true;
                return false;
            }
            tokener.back();
            sheetObject = (JSONObject) tokener.nextValue();
        }
        // An unnamed sheet is named by its place in the request, as JSONDataSource names it.
        if (sheetObject.optString("name", null) == null) {
            sheetObject.put("name", name + (sheetCount + 1));
        }
        sheetCount++;
        sheet = new JSONDataSource(name, sheetObject);
        return sheet.next();
    }

    public boolean previous() {
        return false;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public String getName() {
        return sheet == null ? null : sheet.getName();
    }

    public FreezePane getFreezePane() {
        return sheet == null ? null : sheet.getFreezePane();
    }

    public List<Map<String, String>> getColumnStyles() {
        return sheet == null ? null : sheet.getColumnStyles();
    }

    public Iterator<RowGroup> iterator() {
        return sheet == null ? null : sheet.iterator();
    }
}
