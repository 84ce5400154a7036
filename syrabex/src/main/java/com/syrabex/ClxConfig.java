/*
 * Parses one env.json stream into three lists of script or stylesheet entries for a single deploy
 * path. The constructor always creates the lists and then fills them from the "runtime-lib",
 * "categorized-lib" and "runtime-css" arrays, so a null stream leaves all three empty. XBConfig
 * reuses the static parsers and getSrcStrings. The getters return either the bare link strings or
 * copied lists of SubresourceConfig.
 */
package com.syrabex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.util.DataConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ClxConfig {
  private String        deployPath;
  private List<SubresourceConfig> runtimelib;
  private List<SubresourceConfig> categorizedLib;
  private List<SubresourceConfig> runtimecss;
  
  /**
   * The stream is read here but not closed; the caller closes it.
   */
  public ClxConfig(String deployPath,InputStream in) throws IOException{
    this.deployPath = deployPath;
    init(in);
  }
  
  private void init(InputStream in) throws UnsupportedEncodingException{
    runtimelib = new ArrayList<SubresourceConfig>();
    categorizedLib = new ArrayList<SubresourceConfig>();
    runtimecss = new ArrayList<SubresourceConfig>();
    // The lists are created before this early return, so the getters never see null.
    if(in==null)return;

    JSONTokener tokener = new JSONTokener(new InputStreamReader(in,"utf-8"));
    JSONObject config = new JSONObject(tokener);

    JSONArray runtimelibconfig = config.optJSONArray(ConfigPropertyName.RUNTIME_LIB);
    parseRuntimeLib(runtimelibconfig,runtimelib);
    
    JSONArray categorizedLibConfig = config.optJSONArray(ConfigPropertyName.CATEGORIZED_LIB);
    parseRuntimeLib(categorizedLibConfig,categorizedLib);
    
    JSONArray runtimecssconfig = config.optJSONArray(ConfigPropertyName.RUNTIME_CSS);
    parseRuntimeCss(runtimecssconfig,runtimecss);
  }
  
  static void parseRuntimeLib(JSONArray jsonarr,List<SubresourceConfig> subresarr){
    parseSubresource(jsonarr,subresarr,ConfigPropertyName.SRC);
  }
  
  static void parseRuntimeCss(JSONArray jsonarr,List<SubresourceConfig> subresarr){
    parseSubresource(jsonarr,subresarr,ConfigPropertyName.HREF);
  }
  
  /**
   * Each array element becomes one SubresourceConfig. A string is taken as the link itself. For an
   * object, the key matching linkAttr (ignoring case) becomes the link and every other key becomes
   * an attribute. For example, with linkAttr "src", ["a.js", {"SRC":"b.js","defer":true}] yields
   * links "a.js" and "b.js", and the second carries a "defer" attribute. Elements of any other
   * type are skipped.
   */
  static void parseSubresource(JSONArray jsonarr,List<SubresourceConfig> subresarr,String linkAttr){
    if(jsonarr != null) {
      for(int i=0;i<jsonarr.length();i++) {
        Object subres = jsonarr.opt(i);
        if(subres == null) continue;
        if(subres instanceof String) {
          SubresourceConfig subresource = new SubresourceConfig();
          subresarr.add(subresource);
          subresource.setSrc((String)subres);
        }else if(subres instanceof JSONObject) {
          SubresourceConfig subresource = new SubresourceConfig();
          subresarr.add(subresource);
          JSONObject subresObj = (JSONObject) subres;
          String[] names = JSONObject.getNames(subresObj);
          for(String name : names) {
            String value = DataConverter.toString(subresObj.get(name));
            if(linkAttr.equalsIgnoreCase(name)) {
              subresource.setSrc(value);
            }else {
              subresource.setAttr(name, value);
            }
          }
          // An object without a non-empty link fails the whole parse. Its entry was already
          // appended, so the target list keeps everything parsed up to that point.
          if(subresource.getSrc()==null || "".equals(subresource.getSrc())) {
            throw new RuntimeException(linkAttr + " must be not empty.");
          }
        }
      }
    }
  }
  
  static List<String> getSrcStrings(List<SubresourceConfig> subress){
    List<String> srcs = new ArrayList<String>();
    for(SubresourceConfig config : subress) {
      String src = config.getSrc();
      srcs.add(src);
    }
    return srcs;

  }
  
  public List<String> getRuntimeLib() {
    return getSrcStrings(runtimelib);
  }

  public List<String> getCategorizedLib() {
    return getSrcStrings(categorizedLib);
  }

  public List<String> getRuntimeCSS() {
    return getSrcStrings(runtimecss);
  }
  
  public List<SubresourceConfig> getRuntimeLibConfig() {
    // The copy is shallow: callers get a fresh list that holds the same SubresourceConfig objects.
    return new ArrayList<SubresourceConfig>(runtimelib);
  }

  public List<SubresourceConfig> getCategorizedLibConfig() {
    return new ArrayList<SubresourceConfig>(categorizedLib);
  }

  public List<SubresourceConfig> getRuntimeCSSConfig() {
    return new ArrayList<SubresourceConfig>(runtimecss);
  }

  public String getDeployPath() {
    return deployPath;
  }

}
