package com.syrabex.i18n;

import com.syrabex.AbstractXBConfig;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * I18N manages i18n data on server - from vocabulary file to output as a
 * JavaScript fragment or JSON file
 * 
 * 
 */
public class I18N {
	public I18N() {
	}

	public void setLanguage(Locale locale) {
		// Only the language part of the locale is used, so en_US and en_GB share one vocabulary.
		setLanguage(locale.getLanguage());
	}

	/**
	 * Set current language(locale or country code)
	 * 
	 * @param language
	 */
	public void setLanguage(String language) {
		this.currentLanguage = language;
	}

	public void set(Locale locale, Map<String, String> vocabulary) {
		set(locale.getLanguage(), vocabulary);
	}

	/**
	 * Add a vocabulary to I18N
	 * 
	 * @param language
	 * @param vocabulary
	 */
	public void set(String language, Map<String, String> vocabulary) {
		// This replaces any vocabulary already stored for the same language.
		this.language.put(language, vocabulary);
	}

	public void remove(Locale locale) {
		language.remove(locale.getLanguage());
	}

	/**
	 * Remove a vocabulary from I18N
	 * 
	 * @param language
	 */
	public void remove(String language) {
		this.language.remove(language);
	}

	public boolean isSupport(Locale language) {
		return isSupport(language.getLanguage());
	}

	/**
	 * Check whether given language is supported by I18N
	 * 
	 * @param language
	 * @return
	 */
	public boolean isSupport(String language) {
		return this.language.containsKey(language);
	}

	/**
	 * Write inserting script
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void writeScript(File file) throws IOException {
		FileOutputStream out = null;
		try {
			// Any existing file is overwritten. Errors on close are ignored, so only errors from
			// writing are reported.
			out = new FileOutputStream(file, false);
			writeScript(out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * write inserting script with OutputStreamWriter
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void writeScript(OutputStream out) throws IOException {
		// The writer is flushed but never closed, so the caller's stream stays open.
		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		writeScript(writer);
	}

	/**
	 * Writes one line per vocabulary, e.g. cpr.I18N.INSTANCE.setLocaleData("en", {"ok":"OK"});.
	 * The language order follows HashMap iteration and is unspecified.
	 */
	public void writeScript(Writer writer) throws IOException {
		// write I18N Object injection
		String language = null;
		Set<Map.Entry<String, Map<String, String>>> languageEntry = this.language
				.entrySet();
		for (Map.Entry<String, Map<String, String>> entry : languageEntry) {
			language = entry.getKey();
			Map<String, String> message = entry.getValue();
			JSONObject jsonMsg = new JSONObject(message);

			writer.write("cpr.I18N.INSTANCE.setLocaleData(\"");
			writer.write(language);
			writer.write("\", ");
			jsonMsg.write(writer);
			writer.write(");\n");
		}
		// When no language was set, the HTML language from the config is used first. Otherwise the
		// single vocabulary's language is used, but only when exactly one exists. The chosen value
		// is stored on the instance, so later writes keep it.
		if (currentLanguage == null) {
			AbstractXBConfig instance = AbstractXBConfig.getInstance();
			String htmlLang = instance.getHtmlLang();
			if (htmlLang != null) {
				currentLanguage = htmlLang;
			} else if (this.language.size() == 1) {
				currentLanguage = language;
			}
		}
		// With several vocabularies and no configured HTML language, no current-language line is
		// written.
		if (currentLanguage != null) {
			writer.write("cpr.I18N.INSTANCE.currentLanguage = \""
					+ currentLanguage + "\";");
		}
		writer.flush();
	}

	/**
	 * write JSON
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void writeJSON(File file) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			writeJSON(out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void writeJSON(OutputStream out) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		writeJSON(writer);
	}

	public void writeJSON(Writer writer) throws IOException {
		// Writes every vocabulary keyed by language, e.g. {"en":{...},"ko":{...}}. The current
		// language is not included.
		JSONObject jsonMsg = new JSONObject(language);
		jsonMsg.write(writer);
		writer.flush();
	}

	private Map<String, Map<String, String>> language = new HashMap<String, Map<String, String>>();
	private String currentLanguage;
}
