/*
 * Setters and add methods collect the page's additions, and iterators read them back. Headers sit
 * in a LinkedHashMap by name, so the first add of a name fixes its place and later values join it.
 * Meta tags sit in a list that allows duplicates. hasMeta checks only the name attribute, so a tag
 * set by property alone never matches.
 */
package com.syrabex.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one start page adds to the configured defaults: its title, html lang, meta tags and
 * response headers, written in the order they were added.
 */
public class PageConfig {
    private String title;
    private String htmlLang;
    private List<MetaTag> metas = new ArrayList<MetaTag>();
    /**
     * Keyed by the exact name, so names that differ only in case become separate headers.
     */
    private Map<String, ResponseHeader> headers = new LinkedHashMap<String, ResponseHeader>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHtmlLang() {
        return htmlLang;
    }

    public void setHtmlLang(String htmlLang) {
        this.htmlLang = htmlLang;
    }

    /**
     * A second value for the same name joins that header, and is sent as another header line.
     */
    public void addHeader(String name, String value) {
        ResponseHeader header = headers.get(name);
        if (header == null) {
            header = new ResponseHeader(name);
            headers.put(name, header);
        }
        // The values list is reached directly from the outer class, because ResponseHeader has no
        // add method of its own.
        header.values.add(value);
    }

    public Iterator<ResponseHeader> getAllHeaders() {
        // Iterators come from the live collections, so adding a header or meta while iterating may
        // throw ConcurrentModificationException.
        return headers.values().iterator();
    }

    public void addMeta(String name, String property, String content) {
        metas.add(new MetaTag(name, property, content));
    }

    public boolean hasMeta(String name) {
        for (MetaTag meta : metas) {
            // Because name.equals is called, a null argument throws NullPointerException, while
            // tags with a null name are skipped.
            if (name.equals(meta.getName())) {
                return true;
            }
        }
        return false;
    }

    public Iterator<MetaTag> getAllMetas() {
        return metas.iterator();
    }

    public static class MetaTag {
        private String name;
        private String property;
        private String content;

        /**
         * The constructor is package-private, so code outside the package gets tags only through
         * addMeta.
         */
        MetaTag(String name, String property, String content) {
            this.name = name;
            this.property = property;
            this.content = content;
        }

        public String getName() {
            return name;
        }

        public String getProperty() {
            return property;
        }

        public String getContent() {
            return content;
        }
    }

    public static class ResponseHeader {
        private String name;
        private List<String> values = new ArrayList<String>();

        ResponseHeader(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public Iterator<String> getValues() {
            return values.iterator();
        }
    }
}
