/*
 * Holds one script or stylesheet entry: its link plus any extra attributes. The setters are
 * package-private, so only the parsers in this package fill it, and getAttrMap hands out a copy.
 */
package com.syrabex;

import java.util.HashMap;
import java.util.Map;

public class SubresourceConfig {
  private String src;
  private Map<String,String> attr = new HashMap<String,String>();
  
  public SubresourceConfig(){
    super();
  }
  
  public SubresourceConfig(String src) {
    this();
    this.src = src;
  }

  public String getSrc() {
    return src;
  }
  
  public Map<String,String> getAttrMap() {
    return new HashMap<String,String>(attr);
  }
  
  void setSrc(String src) {
    this.src = src;
  }
  
  void setAttr(String name,String value) {
    attr.put(name, value);
  
  }
  
}
