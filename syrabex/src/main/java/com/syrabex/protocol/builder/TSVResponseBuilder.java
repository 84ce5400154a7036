/*
 * Writes response data as a line-based tab-separated stream in which each section begins with a
 * line "@d#" plus its name. A map becomes one table, a collection becomes a table with one row per
 * non-null element, and a scalar becomes a single marker line carrying its value. A "_METADATA_"
 * map or a TSVMetadata entry becomes one JSON line. The header list is shared state: it is cleared
 * at each new section and filled from the first row's keys, so later rows follow that key order.
 * The UTF-8 writer is created on first use and reused, so setDataResponse must be called before
 * any build that writes.
 */
package com.syrabex.protocol.builder;

import org.json.JSONObject;
import com.syrabex.protocol.data.AbstractDataResponse;
import com.syrabex.protocol.data.DataRequest;
import com.syrabex.protocol.data.ResponseModel;
import com.syrabex.protocol.data.TSVEntry;
import com.syrabex.protocol.data.TSVMetadata;
import com.syrabex.type.TypeHandler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TSVResponseBuilder implements ResponseBuilder {
	public static final String CONTENT_TYPE = "text/tab-separated-values";

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public void setDataResponse(AbstractDataResponse dataResponse) {
		this.dataResponse = dataResponse;
	}

	@SuppressWarnings("unchecked")
	public void build(Object data) throws IOException {
		if (data == null) {
			return;
		}
		if (data instanceof ResponseModel) {
			build((ResponseModel) data);
		} else if (data instanceof DataRequest) {
			build((DataRequest) data);
		} else if (data instanceof Map) {
			build((Map<String, Object>) data);
		} else if (data instanceof TSVEntry) {
			build((TSVEntry) data);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void flush() {
		try {
			OutputStreamWriter writer = getWriter();
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Build TSV data
	 * 
	 * @param request
	 * @throws IOException
	 */
	private void build(DataRequest request) throws IOException {
		ResponseModel responseModel = request.getResponse();
		build(responseModel);
	}

	private void build(ResponseModel responseModel) throws IOException {
		// DataArray
		Map<String, Object> model = responseModel.getModel();
		Set<Map.Entry<String, Object>> dataEntrySet = model.entrySet();
		for (Map.Entry<String, Object> entry : dataEntrySet) {
			String name = entry.getKey();
			Object value = entry.getValue();
			accept(name, value);
		}
	}

	private void build(Map<String, Object> data) throws IOException {
		StringBuilder rowdata = new StringBuilder();

		boolean first = true;
		// 最初の1行でヘッダ行を出力する
		if (header.size() == 0) {
			Set<String> keyset = data.keySet();
			header.addAll(keyset);
			// ヘッダ行書き込み
			for (String head : header) {
				if (first) {
					first = false;
				} else {
					rowdata.append("\t");
				}
				head = encodeTSV(head);
				rowdata.append(head);
			}
			rowdata.append("\n");
		}

		// データ行書き込み
		first = true;
		for (String head : header) {
			if (first) {
				first = false;
			} else {
				rowdata.append("\t");
			}
			// A key missing from this row gives null, which encodeTSV turns into an empty cell.
			String value = encodeTSV(data.get(head));
			rowdata.append(value);
		}
		rowdata.append("\n");
		getWriter().write(rowdata.toString());
	}

	private void build(TSVEntry data) throws IOException {
		// A TSVMetadata entry writes its model as a metadata JSON line. Any other TSVEntry only
		// opens a named section and resets the header, so the next map rows start a fresh table.
		if (data instanceof TSVMetadata) {
			writeMetadata(((TSVMetadata) data).getModel());
		} else {
			writeHeader(data.getName());
			header.clear();
		}
	}

	@SuppressWarnings("unchecked")
	private void accept(String name, Object data) throws IOException {

		if (data == null) {
			// A null value still emits the section line, giving an empty section under that name.
			writeHeader(name);
		} else if (data instanceof Map) {
			accept(name, (Map<String, Object>) data);
		} else if (data instanceof Collection<?>) {
			accept(name, (Collection<?>) data);
		} else if (data instanceof Number || data instanceof CharSequence
				|| data instanceof Boolean || data instanceof Date) {
			// String, Primitive, etc.
			writePremitive(name, data);
		} else {
			// CollectionでもなくMapでもない場合は一度Mapにした後にMapとして処理する
			JSONObject tempMap = new JSONObject(data);
			Map<String, Object> mapData = tempMap.toMap();
			accept(name, mapData);
		}
	}


	/**
	 * プリミティブ型を書き込む
	 * @param name
	 * @param data
	 * @throws IOException
	 */
	private void writePremitive(String name, Object data) throws IOException {
		StringBuilder header = new StringBuilder();
		// Unlike tables, a scalar has no header row; its encoded value follows the name after a
		// tab on the marker line itself.
		header.append("@d#").append(name).append("\t")
				.append(encodeTSV(data)).append("\n");
		getWriter().write(header.toString());
	}

	private void accept(String name, Map<String, Object> data)
			throws IOException {
		// The name "_METADATA_" is reserved: such a map is written as JSON, not as a table.
		if ("_METADATA_".equals(name)) {
			// _METADATAは特殊扱いで書き出す
			writeMetadata(data);
		} else {
			writeHeader(name);
			// Clearing before build makes this map's own keys the header.
			header.clear();
			build(data);
		}
	}

	@SuppressWarnings("unchecked")
	private void accept(String name, Collection<?> data) throws IOException {
		writeHeader(name);
		// The header is cleared once per collection, so every row is laid out by the keys of the
		// first non-null element.
		header.clear();

		// データ行書き込み
		Iterator<?> dataIterator = data.iterator();
		while (dataIterator.hasNext()) {
			Object dataRow = dataIterator.next();

			Map<String, Object> mapDataRow = null;
			if (dataRow == null) {
				continue;
			}
			if (dataRow instanceof Map) {
				mapDataRow = (Map<String, Object>) dataRow;
			} else {
				JSONObject tempMap = new JSONObject(dataRow);
				mapDataRow = tempMap.toMap();
			}
			build(mapDataRow);
		}
	}

	private void writeHeader(String name) throws IOException {
		StringBuilder header = new StringBuilder();
		header.append("@d#").append(name).append("\n");
		getWriter().write(header.toString());
	}

	private OutputStreamWriter getWriter() throws IOException {
		// The writer is built once and reused, so sections are written in call order and flush
		// reaches the same buffered writer.
		if (writer == null && dataResponse != null) {
			writer = new OutputStreamWriter(dataResponse.getOutputStream(),
					"utf-8");
		}
		return writer;
	}
	
	
	private void writeMetadata(Map<String, Object> data) throws IOException {
		// _METADATAは特殊扱いで書き出す
		writeHeader("_METADATA_;CONTENT-TYPE=JSON");
		// Clearing here makes a table that follows the metadata write its own header row.
		header.clear();
		OutputStreamWriter writer = getWriter();
		JSONObject json = new JSONObject(data);
		// An indent factor of 0 gives compact output, so the metadata takes the single line after
		// its marker.
		json.write(writer, 0,0);
		writer.write("\n");
	}
	
	/**
	 * 文字列をTSVとしてエンコードする
	 * @param value
	 * @return
	 */
	private String encodeTSV(Object value)
	{
		if(value == null){
			return "";
		}
		
		String strValue = TypeHandler.toString(value);
		StringBuilder encodedValue = new StringBuilder();
		
		int length = strValue.length();

		char ch = 0;
		for (int i = 0 ;i < length;i++) {
			ch = strValue.charAt(i);
			// Tab, newline, carriage return, backspace and backslash become backslash escapes so a
			// value cannot split a cell or a row. For example, "a<TAB>b" becomes a, backslash, t,
			// b. Doubling the backslash keeps a literal backslash followed by t distinct from an
			// escaped tab.
			switch (ch) {
			case '\t':
			case '\n':
			case '\r':
			case '\b':
			case '\\':
			{
				encodedValue.append('\\');
				if (ch == '\t') {
					encodedValue.append('t');
				} else if (ch == '\n') {
					encodedValue.append('n');
				} else if (ch == '\r') {
					encodedValue.append('r');
				} else if (ch == '\b') {
					encodedValue.append('b');
				} else {
					encodedValue.append('\\');
				}
				break;
			}
			default:
			{
				encodedValue.append(ch);
				break;
			}
			}
		}
		return encodedValue.toString();
		
	}

	private AbstractDataResponse dataResponse;
	/**
	 * Column names of the current table, in the order of its first row's keys; empty means the
	 * next map writes a header line.
	 */
	private List<String> header = new ArrayList<String>();
	private OutputStreamWriter writer;
}
