/*
 * Loads the application-wide settings from exbuilder.json and loads each deploy path's env.json on
 * demand. init stores the ServletContext and then constructs an XBConfig; the superclass
 * constructor makes it the shared instance. initConfig then parses the JSON into locals, pushes
 * the HTML language and default page title into PageGenerator, and assigns the fields last.
 * getClxConfig normalizes a request path, and searchClxConfig returns the cached ClxConfig or
 * finds, loads and caches it, using the stored ServletContext for resource lookup and logging.
 * init must run before getInstance.
 */
package com.syrabex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.syrabex.ui.PageGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

public class XBConfig extends AbstractXBConfig {

    public static final String   DEFAULTCHARSET  = "utf-8";
    public static final String XB_CONFIGFILE = "exbuilder.json";
    public static final String CLX_CONFIGFILE = "env.json";
    
    // Implementation of application specific methods
    public static XBConfig getInstance() {
        // The cast assumes the shared instance was built through init.
        XBConfig instance = (XBConfig)AbstractXBConfig.getInstance();
        if(instance==null)throw new RuntimeException("XBConfig is not initialized");
        return instance;
    }
    
    // ------------------------

    private static ServletContext servletContext;
    
    /**
     * Reads exbuilder.json from the classpath root through the thread context class loader. A
     * missing file gives a null stream, which initConfig turns into defaults plus a logged error.
     * The stream is closed here with close errors ignored, and an IOException is rethrown
     * unchecked.
     */
    public static void init(ServletContext servletContext) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        InputStream in = null;
        try {
            in = contextClassLoader.getResourceAsStream(XB_CONFIGFILE);
            init(servletContext,in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(in!=null)try{in.close();in=null;}catch(IOException ex){}
        }
    }

    /**
     * The context is stored before construction so that initConfig logs through it and later
     * getClxConfig calls can find resources; the caller keeps ownership of the stream.
     */
    public static void init(ServletContext servletContext, InputStream in) throws IOException {
        if(servletContext==null)throw new RuntimeException("ServletContext must be not null");
        XBConfig.servletContext = servletContext;
        new XBConfig(in);
    }
    public static ServletContext getServletContext() {
        return servletContext;
    }
    // -------------------------
    // Configuration interface
    
    //---------------- exbuilder config ----------------------
    // attribute name --------------------
    public static interface PropertyName extends ConfigPropertyName {
        
    }
    // attribute name --------------------
    private Map<String,ClxConfig> deployPath;
    private List<String> deployConfigBase;
    private boolean               cacheControl;
    private String                htmlLang;
    private DefaultPageTitleType  titleType;
    private List<SubresourceConfig>             runtimeLib;
    private List<SubresourceConfig>             runtimeCss;
    private PageLoadingImageConfig pageLoadingImage;
    private FileUploadConfig       fileupload;
    private TypeHandlerConfig typeHandler;
    private boolean dataCompression;
    // ---------------------------------------------------------
    @Override
    public List<String> getDeployPath() {
        // Returns a snapshot of the map's keys: the configured deploy paths plus any path whose
        // env.json searchClxConfig has loaded since.
        return new ArrayList<String>(deployPath.keySet());
    }
    
    @Override
    public ClxConfig getClxConfig(String path) {
        // Returns null for a null path or before any context has been stored.
        if(path==null)return null;
        ServletContext context = getServletContext();
        if(context==null)return null;
        // Strips a non-root context path prefix, then one trailing slash, and maps an empty result
        // to root. For example, with context path "/ctx", "/ctx/app/" becomes "/app/" and then
        // "/app", and both "/ctx" and "/ctx/" become "/".
        String contextPath = context.getContextPath();
        if(contextPath!=null && !contextPath.equals("") && !contextPath.equals("/")){
            if(path.startsWith(contextPath)){
                path = path.substring(contextPath.length());
            }
        }
        if(path.endsWith("/")){
            path = path.substring(0,path.length()-1);
        }
        if("".equals(path)){
            path = "/";
        }
        
        return searchClxConfig(context,path);
    }

    @Override
    public boolean isAllowCache() {
        return cacheControl;
    }
    @Override
    public String getHtmlLang() {
        return htmlLang;
    }
    public DefaultPageTitleType getDefaultPageTitle(){
        return titleType;
    }
    public List<String> getRuntimeLib() {
        // These accessors give the global lists from exbuilder.json; the per-path lists come from
        // ClxConfig.
        return ClxConfig.getSrcStrings(runtimeLib);
    }
    
    @Override
    public List<SubresourceConfig> getRuntimeLibConfig() {
      return new ArrayList<SubresourceConfig>(runtimeLib);
    }
    
    public List<String> getRuntimeCSS() {
      return ClxConfig.getSrcStrings(runtimeCss);
    }
    
    @Override
    public List<SubresourceConfig> getRuntimeCSSConfig() {
      return new ArrayList<SubresourceConfig>(runtimeCss);
    }

    @Override
    public PageLoadingImageConfig getPageLoadingImageConfig() {
        return pageLoadingImage;
    }
    
    public FileUploadConfig getFileUploadConfig() {
        return fileupload;
    }
    
    @Override
    public TypeHandlerConfig getTypeHandlerConfig() {
        return typeHandler;
    }
    
    public boolean isDataCompression() {
      return dataCompression;
    }

    /**
     * By the time initConfig starts, the superclass constructor has already registered this object
     * as the shared instance.
     */
    private XBConfig (InputStream configin) throws IOException {
        initConfig(configin);
    }
    // Initialize {{
    private void initConfig(InputStream configin) throws IOException {
        // attribute variable --------------------
        ArrayList<String> deployPath = new ArrayList<String>();
        // Everything is parsed into locals first and copied to fields only at the end, so a parse
        // exception leaves this object's fields unset rather than half-filled.
        ArrayList<String> deployConfigBase = new ArrayList<String>();
        ArrayList<SubresourceConfig> runtimeLib = new ArrayList<SubresourceConfig>();
        ArrayList<SubresourceConfig> runtimeCss = new ArrayList<SubresourceConfig>();
        PageLoadingImageConfig pageLoadingImage = new PageLoadingImageConfig();
        FileUploadConfig fileupload = new FileUploadConfig();
        TypeHandlerConfig typeHandler = new TypeHandlerConfig();
        // ---------------------------------------
        JSONObject config = null;
        // A missing exbuilder.json is not fatal. An empty object makes every setting below take
        // its default, and the error goes to the servlet log or, when there is no context, to
        // standard error.
        if (configin == null) {
            config = new JSONObject();
            String message = "[error] "+XB_CONFIGFILE+" file not found.";
            if (servletContext == null) {
                System.err.println(message);
            } else {
                servletContext.log(message);
            }
        } else {
            JSONTokener tokener = new JSONTokener(new InputStreamReader(configin, XBConfig.DEFAULTCHARSET));
            config = new JSONObject(tokener);
        }

        // string array property -------------------------------
        JSONArray deployPathConfig = config.optJSONArray(PropertyName.DEPLOY_PATH);
        parseStringArrayType(deployPathConfig, deployPath);
        
        JSONArray deployConfigBaseConfig = config.optJSONArray(PropertyName.DEPLOY_CONFIG_BASE);
        parseStringArrayType(deployConfigBaseConfig, deployConfigBase);
        // -----------------------------------------------------

        // boolean property ------------------------------------
        boolean cacheControl = config.optBoolean(PropertyName.CACHE_CONTROL, true);
        // -----------------------------------------------------

        // string value property -------------------------------
        String htmlLang = config.optString(PropertyName.HTML_LANG,
                Locale.getDefault().getLanguage());
            // The language and default title are pushed into PageGenerator as a side effect of
            // loading, so each new config overwrites what the previous one set there. The language
            // defaults to the JVM default locale's language code and the title to appid.
            PageGenerator instance = PageGenerator.getInstance();
        // set HTML lang
        instance.setHtmlLang(htmlLang);

        // default page title
        String defaultPageTitle = config.optString(PropertyName.DEFAULT_PAGE_TITLE, DefaultPageTitleType.APPID.toString());
        DefaultPageTitleType titleType = DefaultPageTitleType.getType(defaultPageTitle);
        instance.setDefaultPageTitle(titleType);

        // -----------------------------------------------------

        // runtime-lib property --------------------------------
        JSONArray runtimeLibConfig = config.optJSONArray(PropertyName.RUNTIME_LIB);
        // Uses the same parser as env.json's lists, so string and object entries follow the same
        // rules and fail the same way.
        ClxConfig.parseRuntimeLib(runtimeLibConfig, runtimeLib);
        
        // runtime-css property --------------------------------
        JSONArray runtimeCssConfig = config.optJSONArray(PropertyName.RUNTIME_CSS);
        ClxConfig.parseRuntimeCss(runtimeCssConfig, runtimeCss);
        
        // -----------------------------------------------------

        // page loading image property -------------------------
        JSONObject pageLoadingImageConfig = config
                .optJSONObject(PropertyName.PAGE_LOADING_IMAGE);
        // The loading image is set only when "src" is non-blank after trimming, and width and
        // height then default to -1 when absent. Without a usable src, PageLoadingImageConfig
        // keeps its own defaults.
        if (pageLoadingImageConfig != null) {
            String src = pageLoadingImageConfig.optString(PropertyName.SRC);
            if (src == null || src.trim().equals("")) {
            } else {
                src = src.trim();
                pageLoadingImage.setSrc(src);

                pageLoadingImage.setWidth(pageLoadingImageConfig.optInt(
                        PropertyName.WIDTH, -1));
                pageLoadingImage.setHeight(pageLoadingImageConfig.optInt(
                        PropertyName.HEIGHT, -1));
             }
        }
        
        // fileupload property -------------------------
        JSONObject fileuploadConfig = config
                .optJSONObject(PropertyName.FILEUPLOAD);
        // Without a "fileupload" object, FileUploadConfig keeps its own defaults. With one,
        // missing sizes become -1, missing paths and handler names become null, and a missing
        // threshold becomes 10*1024 = 10240.
        if (fileuploadConfig != null) {
            fileupload.setMaxBodySize(fileuploadConfig.optLong(
                    PropertyName.MAXBODYSIZE, -1));
            fileupload.setMaxFileSize(fileuploadConfig.optLong(
                    PropertyName.MAXFILESIZE, -1));
            fileupload.setTempDir(fileuploadConfig.optString(
                    PropertyName.TEMPDIRPATH, null));
            fileupload.setThresholdSize(fileuploadConfig.optInt(
                    PropertyName.THRESHOLDSIZE, 10*1024));
            fileupload.setFileUploadHandler(fileuploadConfig.optString(
                    PropertyName.FILEUPLOADHANDLER, null));
            fileupload.setFileConvertor(fileuploadConfig.optString(
                    PropertyName.FILECONVERTOR, null));
        }
        
        // type handler property -------------------------
        JSONObject typeHandlerConfig = config
                .optJSONObject(PropertyName.TYPE_HANDLER);
        // The "yyyyMMddHHmmss" fallback applies only when a "type-handler" object exists but has
        // no "dateformat"; without the object, TypeHandlerConfig keeps its own default.
        if (typeHandlerConfig != null) {
            typeHandler.setDateformat(typeHandlerConfig.optString(
                    PropertyName.DATE_FORMAT, "yyyyMMddHHmmss"));
        }

        // data compression property -------------------------------
        boolean dataCompression = config.optBoolean(PropertyName.DATA_COMPRESSION,false);
        
        // store variables ---------------------------------------------------

        Map<String,ClxConfig> deployPathMap = new HashMap<String,ClxConfig>();
        // Declared paths start with a null value, which searchClxConfig treats like an unknown
        // path and fills on first load.
        for(String path : deployPath){
            deployPathMap.put(path, null);
        }
        // Synchronized, since searchClxConfig adds the configs that requests load.
        this.deployPath = Collections.synchronizedMap(deployPathMap);
        this.deployConfigBase = deployConfigBase;
        this.cacheControl = cacheControl;
        this.htmlLang = htmlLang;
        this.titleType = titleType;
        this.runtimeLib = runtimeLib;
        this.runtimeCss = runtimeCss;
        this.pageLoadingImage = pageLoadingImage;
        this.fileupload = fileupload;
        this.typeHandler = typeHandler;
        this.dataCompression = dataCompression;
       // --------------------------------------------------------------------
    }
    // }}

    // parse functions {{
    private void parseStringArrayType(JSONArray jsonarr,ArrayList<String> stringarr){
      // Appends each non-empty string once and keeps first-seen order, so ["/a","","/a","/b"] adds
      // "/a" and "/b"; values already in stringarr are also skipped.
      if(jsonarr != null) {
        for(int i=0;i<jsonarr.length();i++) {
          String value = jsonarr.getString(i);
          if(value != null && !"".equals(value) && !stringarr.contains(value)) {
            stringarr.add(value);
          }
        }
      }

    }
    // }}
    
    private ClxConfig searchClxConfig(ServletContext context,String path){
        // A cached ClxConfig is returned at once. A null value, whether the path is declared but
        // not yet loaded or unknown, starts a search.
        ClxConfig clxConfig = deployPath.get(path);
        if(clxConfig !=null){
            return clxConfig;
        }
        // Repeated slashes are collapsed, so path "/" gives "/env.json" and "/app" gives
        // "/app/env.json".
        String envFilePath = path+"/" + CLX_CONFIGFILE;
        envFilePath = envFilePath.replaceAll("[/]+", "/");
        InputStream in = null;
        try{
          
            // Each deploy-config-base directory is tried in order, first as a web application
            // resource and then on the classpath, and the first hit wins. For example, base
            // "conf/" with "/app/env.json" gives "conf/app/env.json".
            for(String basePath : deployConfigBase){
                if(basePath == null)continue;
                String configFile = basePath+"/"+envFilePath;
                configFile = configFile.replaceAll("[/]+", "/");
                context.log("look for "+CLX_CONFIGFILE+" of "+path+" at " + configFile);
                in = context.getResourceAsStream(configFile);
                if(in==null){
                    in = getClassLoaderResourceStream(configFile);
                }
                if(in != null){
                    context.log("found "+CLX_CONFIGFILE+" of "+path+" at "+configFile);
                    clxConfig = new ClxConfig(path,in);
                    deployPath.put(path, clxConfig);
                    return clxConfig;
                }
            }
            // As a fallback, env.json is looked up directly under the path itself, in the same two
            // ways.
            context.log("look for "+CLX_CONFIGFILE+" of "+path+" at " + envFilePath);
            in = context.getResourceAsStream(envFilePath);
            if(in==null){
                in = getClassLoaderResourceStream(envFilePath);
            }
            if(in != null){
                context.log("found "+CLX_CONFIGFILE+" of "+path+" at "+envFilePath);
                clxConfig = new ClxConfig(path,in);
                // Any path whose env.json is found gets cached, including one not listed in
                // deploy-path, so it then shows up in getDeployPath.
                deployPath.put(path, clxConfig);
            }
            // Returns null when no location has the file; nothing is cached in that case, so the
            // next request searches again.
            return clxConfig;
        }catch(IOException e){
            throw new RuntimeException(e);
        }finally{
            // The stream is closed here after ClxConfig has read it, and close errors are ignored.
            if(in != null)try{in.close(); in=null;}catch(IOException ex){}
        }
    }
    private InputStream getClassLoaderResourceStream(String envFilePath){
        // Class loader resource names take no leading slash, so one is removed: "/app/env.json" is
        // looked up as "app/env.json".
        if(envFilePath.startsWith("/")){
            envFilePath = envFilePath.substring(1);
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader.getResourceAsStream(envFilePath);
    }
}
