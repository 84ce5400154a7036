/*
 * Chooses how a page's default title is formed; each constant's toString is its spelling in the
 * config.
 */
package com.syrabex;

public enum DefaultPageTitleType {
    
    APPID("appid"),
    EMPTY("empty"),
    NONE("none"),
    ;
    
    private final String titleType;
    private DefaultPageTitleType(String titleType){
        this.titleType = titleType;
    }
    public String toString(){
        return titleType;
    }
    
    /**
     * Matches ignoring case, and null or any unrecognized value falls back to APPID, so "Empty"
     * gives EMPTY and "blank" gives APPID.
     */
    public static DefaultPageTitleType getType(String titleType){
        if(titleType==null)return APPID;
        titleType = titleType.toLowerCase();
        if(APPID.toString().equals(titleType))return APPID;
        if(EMPTY.toString().equals(titleType))return EMPTY;
        if(NONE.toString().equals(titleType))return NONE;
        return APPID;
    }
}
