/*
 * Writes the HTML page that starts a client application in the browser. print joins the request
 * URI to the context path, matches it to a configured deploy path, works out the app's .clx.js
 * script path and a URL-decoded app ID, and sends 404 when any of these is missing. It then sets
 * the response headers and streams the head (base href, meta tags, title, and stylesheets and
 * scripts from addResource) and a body that may show a loading image. All output and request data
 * go through ServletUISupport, and settings come from the AbstractXBConfig singleton and this
 * object's setters.
 */
package com.syrabex.ui;

import com.syrabex.AbstractXBConfig;
import com.syrabex.ClxConfig;
import com.syrabex.DefaultPageTitleType;
import com.syrabex.PageLoadingImageConfig;
import com.syrabex.SubresourceConfig;
import org.json.JSONObject;
import com.syrabex.util.DataConverter;
import com.syrabex.util.MessageNameFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagePrinter {
    /**
     * Fallback for the lang attribute, used when the PageConfig gives none; left unset, the page
     * is sent with lang="".
     */
    private String htmlLang = "";
    private DefaultPageTitleType titleType = null;
    /**
     * When null, the request URI is used whole, so both the script path and the app ID keep any
     * extension the URI has.
     */
    private String urlsuffix = null;
    
    protected PagePrinter() {
        super();
    }

    /**
     * Set default html language code.
     * 
     * @param defaultLang - HTML language code string.
     */
    public void setHtmlLang(String defaultLang) {
        this.htmlLang = defaultLang;
    }
    
    /**
     * Set default html language code.
     * 
     * @param defaultLang - HTML language code object.
     */
    public void setHtmlLang(Locale defaultLang) {
        // Only the language part of the locale is kept, so Locale.US gives "en".
        this.htmlLang = defaultLang.getLanguage();
    }
    
    /** Set defalut page title string. 
     * 
     * @param titleType - Default page title string type.
     */
    public void setDefaultPageTitle(DefaultPageTitleType titleType) {
        this.titleType = titleType;
    }

    public void setURLSuffix(String urlsuffix) {
        this.urlsuffix = urlsuffix;
    }

    private String getAppJSPath(String requestURI) {
        return getAppJSPath("", requestURI);
    }
    
    /**
     * Strips the context path, then swaps the URL suffix for ".clx.js". With context "/ctx", URI
     * "/ctx/ui/main.do" and suffix ".do" the result is "/ui/main.clx.js"; with no suffix it is
     * "/ui/main.do.clx.js". A URI that does not end with the suffix gives null, which print turns
     * into a 404.
     */
    private String getAppJSPath(String contextPath, String requestURI) {
        if(requestURI == null) {
            return null;
        }
        
        // A root context "/" is not stripped, because removing it would drop the URI's leading
        // slash.
        if(contextPath != null && !"".equals(contextPath) && !"/".equals(contextPath)) {
            if( requestURI.startsWith(contextPath)) {
                requestURI = requestURI.substring(contextPath.length());
            }
        }

        if(urlsuffix == null) {
            return requestURI + ".clx.js";
        }

        if(!requestURI.endsWith(urlsuffix)) {
            return null;
        }
        String appjspath = requestURI.substring(0, requestURI.length() - urlsuffix.length());

        
        return appjspath + ".clx.js";
    }
    
    /**
     * 
     * @param deployPath deploy path for Cleopatra.
     * @param requestURI
     * @return
     * @throws UnsupportedEncodingException
     */
    private String getAppID(String deployPath, String requestURI) throws UnsupportedEncodingException {
        // Turns the part of the URI after the deploy path into an ID. With deploy path "/ctx/ui",
        // URI "/ctx/ui/sub/my%20app.do" and suffix ".do" the result is "sub/my app". Null input,
        // or a URI without the suffix, gives null.
        if(requestURI == null) {
            return null;
        }
        
        if(deployPath== null) {
            return null;
        }
        
        
        // A trailing slash is added so that the prefix is removed as a whole path segment and the
        // rest does not start with "/".
        if(!deployPath.endsWith("/")) {
            deployPath = deployPath + "/";
        }

        if(requestURI.startsWith(deployPath)) {
            requestURI = requestURI.substring(deployPath.length());
        }

        String appid = null;
        if(urlsuffix != null) {
            if (!requestURI.endsWith(urlsuffix)) {
                return null;
            }
            
            appid = requestURI.substring(0,requestURI.length()-urlsuffix.length());
        } else {
            appid = requestURI;
        }

        // Only one leading "." or "/" is removed.
        if(appid.startsWith(".") || appid.startsWith("/")) {
            appid = appid.substring(1);
        }

        // Each segment is decoded on its own, so an encoded "%2F" becomes a "/" inside a segment
        // rather than being split on. URLDecoder also turns "+" into a space, and split drops
        // trailing empty segments.
        String[] paths = appid.split("[/]");
        StringBuilder decodedAppId = new StringBuilder(URLDecoder.decode(paths[0], "UTF-8"));
        for (int i = 1; i < paths.length; i++) {
            decodedAppId.append("/").append(URLDecoder.decode(paths[i],"UTF-8"));
        }
        
        return decodedAppId.toString();
    }
    
    /**
     * The steps must run in this order: the three 404 checks come before any header or body
     * output, and headers are set before the first print, since output may commit the response. A
     * null config is replaced by an empty PageConfig.
     */
    public void print(ServletUISupport servletSupport, String requestURI, Map<String, ?> params, PageConfig config) throws IOException {
        if(config == null) {
            config = new PageConfig();
        }
        
        String contextPath = servletSupport.getContextPath();
        // An empty context path is treated as "/", so the joining and slash collapsing below give
        // URIs such as "/app.do" and not "app.do".
        if(contextPath == null || "".equals(contextPath)) {
            contextPath = "/";
        }
        
        // A URI outside the context is prefixed with it, and runs of slashes are then collapsed;
        // "/ctx" plus "app.do" becomes "/ctx//app.do" and then "/ctx/app.do".
        if(!requestURI.startsWith(contextPath)) {
            requestURI = contextPath + "/" + requestURI;
        }
        requestURI = requestURI.replaceAll("[/]+", "/");
        
        // The deploy path found here ends with "/"; the base href, getAppID and the relative
        // resource paths all rely on that.
        String deployPath = searchDeployPath(contextPath, requestURI);
        if(deployPath == null) {
            servletSupport.sendNotFound();
            return;
        }

        String appjspath = getAppJSPath(contextPath, requestURI);
        if(appjspath == null) {
            servletSupport.sendNotFound();
            return;
        }

        String appID = getAppID(deployPath, requestURI);
        if (appID == null) {
            servletSupport.sendNotFound();
            return;
        }
        
        AbstractXBConfig xbConfig = AbstractXBConfig.getInstance();
        PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
        // A valid loading image turns on two linked behaviours: scripts get the defer attribute,
        // and the body shows the image until doload removes it.
        boolean deferLoad = pageLoadingImage.isValid();
        
        servletSupport.setContentType("text/html", "utf-8");  
        
        // These no-cache headers and the random "p=" URL parameter in addResource are both driven
        // by the same isAllowCache setting.
        boolean cacheAllowed = xbConfig.isAllowCache();
        if (!cacheAllowed) {
            servletSupport.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            servletSupport.setHeader("Pragma", "no-cache");
            servletSupport.setHeader("Expires", "-1");
        }
        
        // for IE
        servletSupport.setHeader("X-UA-Compatible", "IE=edge");
        

        // addHeader appends, so a configured header with the same name as one set above is sent in
        // addition to it, not instead of it; each value of a header gives its own header line.
        for (Iterator<PageConfig.ResponseHeader> customHeader = config.getAllHeaders();customHeader.hasNext();) {
            PageConfig.ResponseHeader header = customHeader.next();
            String headerName = header.getName();
            for (Iterator<String> headerValues = header.getValues(); headerValues.hasNext();) {
                String headerValue = headerValues.next();
                servletSupport.addHeader(headerName, headerValue);
            }
        }
    
        servletSupport.print("<!DOCTYPE html>");

        servletSupport.print("<html lang=\"");
        if(config.getHtmlLang() != null) {
            servletSupport.print(config.getHtmlLang());
        } else {
            servletSupport.print(htmlLang);
        }
        servletSupport.print("\" style=\"width:100%;height:100%;\">");

        servletSupport.print("<head>");

        servletSupport.print("<base href=\"" + deployPath + "\" />");
        servletSupport.print("<meta charset=\"utf-8\"/>");
        
        // The default viewport is written only when the config has no viewport meta, so a
        // configured one replaces it rather than adding a second.
        if(!config.hasMeta("viewport")) {
            servletSupport.print("<meta name=\"viewport\" content=\"user-scalable=1, initial-scale=1.0, width=device-width\" />");
        }

        {
            for (Iterator<PageConfig.MetaTag>metaTags = config.getAllMetas();metaTags.hasNext();) {
                PageConfig.MetaTag metaTag = metaTags.next(); 
                String meta = "<meta ";
                if(metaTag.getName() != null) {
                    meta += "name=\"" + metaTag.getName() + "\" ";
                }
                
                if(metaTag.getProperty() != null) {
                    meta += "property=\"" + metaTag.getProperty() + "\" ";
                }

                if(metaTag.getContent() != null) {
                    // Double quotes become &quot; so the content cannot end the attribute early.
                    meta += "content=\"" + metaTag.getContent().replaceAll("[\"]", "&quot;") + "\" ";
                }
                
                meta += "/>";
                servletSupport.write(meta.getBytes("UTF-8"));
             }
        }

        servletSupport.print("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");
        
        
        {
            // A configured non-empty title wins. Otherwise titleType picks the tag: NONE writes no
            // title, EMPTY writes an empty one, and any other type uses the HTML-escaped app ID.
            String title = config.getTitle();
            if(title == null || "".equals(title)) {
                switch(titleType) {
                    case NONE:
                        break;
                    case EMPTY:
                        servletSupport.print("<title></title>");
                        break;    
                    default:
                        servletSupport.print("<title>");
                        servletSupport.write(encodeForHTML(appID).getBytes("UTF-8"));
                        servletSupport.print("</title>");
                        break;
                }
            } else {
                servletSupport.print("<title>");
                servletSupport.write(encodeForHTML(title).getBytes("UTF-8"));
                servletSupport.print("</title>");                
            }
        }

        // add resources in <head>
        addResource(servletSupport, params, deployPath, requestURI, appID, cacheAllowed);

        servletSupport.print("</head>");

        servletSupport.print("<body onload=\"javascript:doload();\" style=\"width:100%;height:100%;\">");
        
        // The image is centred by pulling it back from 50% by half its size; a 64 by 32 image gets
        // top calc(50% - 16px) and left calc(50% - 32px).
        if (deferLoad) { 
            servletSupport.print(
                new StringBuilder()
                        .append("<img id=\"pageLoadingImage\" style=\"position:absolute;top:calc(50% - ")
                            .append(Math.floor(pageLoadingImage.getHeight()/2))
                            .append("px);left:calc(50% - ")
                            .append(Math.floor(pageLoadingImage.getWidth()/2))
                            .append("px);width:")
                            .append(pageLoadingImage.getWidth())
                            .append("px;height:")
                            .append(pageLoadingImage.getHeight())
                            .append("px\" src=\"")
                            .append(pageLoadingImage.getSrc())
                               .append("\"")
                        .append(" alt=\"Loading Image\"/>")
                        .toString());
        }

        servletSupport.print("</body>");

        servletSupport.print("</html>");
    }

    /**
     * Deploy paths are tried in configured order and the first prefix match wins, so a shorter
     * path listed earlier hides a longer one that shares its start. Each candidate is built as
     * context plus "/" plus entry plus "/", with slashes collapsed; context "/ctx" and entry "ui"
     * give "/ctx/ui/". No match gives null.
     */
    private String searchDeployPath(String contextPath, String requestURI) {
        AbstractXBConfig xbConfig = AbstractXBConfig.getInstance();
        List<String> deployPathes = xbConfig.getDeployPath();
        
        for (int i = 0; i < deployPathes.size(); i++) {
            String uri = contextPath + "/" + deployPathes.get(i) + "/";
                    uri = uri.replaceAll("[/]+", "/");
            if(uri == null) {
                continue;
            }
            
            if(requestURI.startsWith(uri)) {
                return uri;
            }
        }
        return null;
    }
    
    
    /**
     * Attributes that HTML treats as present-or-absent; buildAttr writes these as a bare name or
     * leaves them out. Names are compared in lower case.
     */
    private static final Set<String> RES_BOOL_ATTRS=new HashSet<String>();
    static {
        RES_BOOL_ATTRS.add("async");
        RES_BOOL_ATTRS.add("defer");
        RES_BOOL_ATTRS.add("nomodule");
        RES_BOOL_ATTRS.add("disabled");
    } 
    
    /**
     * Matches ${name} placeholders whose names use letters, digits, "_" or "-", in any case; "${}"
     * also matches, with an empty name.
     */
    private static final Pattern pattern = Pattern.compile("[$][{][a-z0-9_-]*[}]", Pattern.CASE_INSENSITIVE);
    
    /**
     * Fills the {key} slots of the pattern from data using MessageNameFormat.
     */
    private String bindResource(String pattern, Map<String, ?extends Object> data) {
        MessageNameFormat format = new MessageNameFormat(pattern);
        return format.format(data);
    }

    private static final String LINK_PATTERN ="<link rel=\"{rel}\" media=\"{media}\" href=\"{href}\"{other}/>";
    
    private String createLinkTag(String href, Map<String, ?extends Object> data) {
        Map<String, Object> param = new HashMap<String, Object>();
        // rel and media are removed from the map they are given, so buildAttr does not write them
        // a second time. When absent they default to "stylesheet" and "all".
        param.put("rel", (data.containsKey("rel"))?data.remove("rel"):"stylesheet");
        param.put("media", (data.containsKey("media"))?data.remove("media"):"all");
        param.put("href", href);
        //Here unchecked cast is necessary.
        param.put("other", buildAttr((Set<Map.Entry<String, String>>)(Set)data.entrySet()));
        
        return bindResource(LINK_PATTERN, param);
    }
    
    private static final String SCRIPT_PATTERN ="<script src=\"{src}\"{other} {defer}></script>";
    
    private String createScriptTag(String src, Map<String,?extends Object> data, boolean deferLoad) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("src", src);
        if(deferLoad) {
            param.put("defer", "defer");
        }
        
        // The defer attribute is set only by deferLoad, so a defer entry in the resource's
        // attributes is dropped here whatever its value.
        data.remove("defer");
        
      //Here unchecked cast is necessary.
        param.put("other", buildAttr((Set<Map.Entry<String, String>>)(Set)data.entrySet()));
        return bindResource(SCRIPT_PATTERN, param);
    }

    
    /**
     * Writes resources in a fixed order: global CSS, app CSS, global libraries, app libraries, the
     * app's own .clx.js, and then the inline doload function. Global resources are resolved from
     * the context path, app resources from the deploy path, and clxConfig may be null, in which
     * case the app-level ones are skipped.
     */
    private void addResource(ServletUISupport servletSupport, Map<String, ?> params, String deploypath, String requestURI, String appID, boolean cacheAllowed) throws IOException {
        AbstractXBConfig xbConfig = AbstractXBConfig.getInstance();
        PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
        boolean deferLoad = pageLoadingImage.isValid();
        
        // When caching is off, one random value is added to every URL on this page as "p=...", so
        // browsers request each file again on every page load.
        String cacheParam = (cacheAllowed)?"":"p="+Math.random();
        List<SubresourceConfig> globalcss = xbConfig.getRuntimeCSSConfig();
        List<SubresourceConfig> globallib = xbConfig.getRuntimeLibConfig();
        
        String contextPath = servletSupport.getContextPath();
        ClxConfig clxConfig = xbConfig.getClxConfig(deploypath);


        //CSSに関連するものを追加
        for (int i = 0; i < globalcss.size(); i++) {
            SubresourceConfig subres = globalcss.get(i);

            // With deploy path "/ctx/ui/", context "/ctx" and src "lib/x.js", the link gets
            // "../lib/x.js"; a src starting with "http" is used unchanged.
            String relativePath = createRelativePath(deploypath, contextPath, subres.getSrc(), servletSupport);
            servletSupport.print(createLinkTag(
                                    addURLParam(relativePath, cacheParam),
                                    subres.getAttrMap()));
        }
        
        if (clxConfig != null) {
            List<SubresourceConfig> filteredCSS = null;
            List<SubresourceConfig> runtimeCSS = clxConfig.getRuntimeCSSConfig();
            
            if (!servletSupport.hasRuntimeCSSFilter()) {
                filteredCSS = runtimeCSS;
            } else {
                // The filter sees only src strings, passed in HashMap key order rather than
                // configured order. A duplicated src keeps its last config. Srcs the filter adds
                // get a SubresourceConfig built from the src alone. A null result gives no app stylesheet.
                Map<String, SubresourceConfig> resourceMap = getSrcMap(runtimeCSS);
                List<String> localCSS = new ArrayList<String>(resourceMap.keySet());

                localCSS = servletSupport.filterRuntimeCSS(localCSS);
                if (localCSS == null) localCSS = Collections.emptyList();
                filteredCSS = new ArrayList<SubresourceConfig>();
                for (String src : localCSS) {
                    SubresourceConfig srcConfig = resourceMap.get(src);
                    if (srcConfig == null) {
                        srcConfig = new SubresourceConfig(src);
                    }
                    filteredCSS.add(srcConfig);
                }
            }
            
            for (int i = 0; i < filteredCSS.size(); i++) {
                SubresourceConfig subres = filteredCSS.get(i);

                // App resources use the deploy path as their base, so "css/a.css" under "/ctx/ui/"
                // becomes "css/a.css".
                String relativePath = createRelativePath(deploypath, deploypath, subres.getSrc(), servletSupport);
                servletSupport.print(createLinkTag(
                                        addURLParam(relativePath, cacheParam),
                                        subres.getAttrMap()));
            }
        }

        //globalに設定されたライブラリを追加
        for (int i = 0; i < globallib.size(); i++) {
            SubresourceConfig subres = globallib.get(i);

            String relativePath = createRelativePath(deploypath, contextPath, subres.getSrc(), servletSupport);
            servletSupport.print(createScriptTag(
                                    addURLParam(relativePath, cacheParam),
                                    subres.getAttrMap(),
                                    deferLoad));
        }
        
        if (clxConfig != null) {
            List<SubresourceConfig> filteredLib = null;
            List<SubresourceConfig> runtimeLib = clxConfig.getRuntimeLibConfig();
            
            // The lib filter gets both the runtime and the categorized srcs, again in HashMap key
            // order. Unlike the CSS case, a null result falls back to all runtime libraries.
            if (!servletSupport.hasRuntimeLibFilter()) {
                filteredLib = runtimeLib;
            } else {
                List<SubresourceConfig> categorizedLib = clxConfig.getCategorizedLibConfig();
                Map<String, SubresourceConfig> runtimeLibMap = getSrcMap(runtimeLib);
                Map<String, SubresourceConfig> categorizedLibMap = getSrcMap(categorizedLib);

                List<String> localLib = servletSupport.filterRuntimeLib(
                        new ArrayList<String>(runtimeLibMap.keySet()),
                        new ArrayList<String>(categorizedLibMap.keySet()));
                if (localLib == null) {
                    localLib = new ArrayList<String>(runtimeLibMap.keySet());
                }
                
                filteredLib = new ArrayList<SubresourceConfig>();
                for (String src : localLib) {
                    // Settings for a returned src are looked up first among the runtime entries,
                    // then among the categorized ones; an unknown src gets a SubresourceConfig
                    // built from the src alone.
                    if (runtimeLibMap.containsKey(src)) {
                        filteredLib.add(runtimeLibMap.get(src));
                    } else if (categorizedLibMap.containsKey(src)) {
                        filteredLib.add(categorizedLibMap.get(src));
                    } else {
                        filteredLib.add(new SubresourceConfig(src));
                    }
                }
            }
            
            for (int i = 0; i < filteredLib.size(); i++) {
                SubresourceConfig subres = filteredLib.get(i);
                String relativePath = createRelativePath(deploypath, deploypath, subres.getSrc(), servletSupport);
                servletSupport.print(createScriptTag(
                                        addURLParam(relativePath, cacheParam),
                                        subres.getAttrMap(),
                                        deferLoad));
            }
        }

        // The single-argument form keeps the context path, which the deploy path also contains;
        // URI "/ctx/ui/app.do" gives "/ctx/ui/app.clx.js", which becomes "app.clx.js" relative to
        // "/ctx/ui/".
        String appjspath = getAppJSPath(requestURI);
        appjspath = createRelativePath(deploypath, appjspath, servletSupport);

        servletSupport.print(createScriptTag(
                             addURLParam(appjspath, cacheParam),
                             Collections.emptyMap(),
                             deferLoad));

        servletSupport.print("<script>");
        servletSupport.print("function doload() {");
        {
            if(deferLoad) {
                servletSupport.print("var pli = document.getElementById(\"pageLoadingImage\");");
                servletSupport.print("if(pli) {");
                servletSupport.print("pli.parentNode.removeChild(pli);");
                servletSupport.print("}");
            }
            
            addParameters(servletSupport, params);
            // Parameters are written ahead of this call, so they are set before the app named by
            // the JS-escaped ID is created and run.
            servletSupport.print("cpr.core.Platform.INSTANCE.lookup(\"");
            servletSupport.write(encodeForJSString(appID).getBytes("UTF-8"));
            servletSupport.print("\").createNewInstance().run();");
        }
        servletSupport.print("}");
        servletSupport.print("</script>");
        
    }

    /**
     * A null or empty map writes nothing, so the initParameter call appears only when there are
     * parameters. The map is serialized to a JSON object literal and written as UTF-8 bytes.
     */
    private void addParameters(ServletUISupport servletSupport, Map<String, ?> params) throws IOException {
        if(params == null || params.size() == 0) {
            return;
        }
        
        
        JSONObject jsonParameters = new JSONObject(params);
        servletSupport.print("cpr.core.Platform.INSTANCE.initParameter(");
        servletSupport.write(jsonParameters.toString().getBytes("UTF-8"));
        servletSupport.print(");");
    }


    /**
     * Joins the parameter with the right separator: "a.js" gives "a.js?p=…", "a.js?v=1" gives
     * "a.js?v=1&p=…", and "a.js?" or "a.js&" just gets it appended. An empty parameter leaves the
     * URL unchanged.
     */
    private String addURLParam(String url, String paramString) {
        if(paramString == null || "".equals(paramString)) {
            return url;
        }

        
        if(url.endsWith("?") || url.endsWith("&")) {
            return url + paramString;
        }
        
        if(url.indexOf("?") > -1) {
            return url + "&" + paramString;
        }
        
        return url + "?" + paramString;
    }

    /**
     * 
     * @param fromPath deploy path
     * @param toPath target path
     * @return relative path.
     */
    private String createRelativePath(String fromPath, String toPath, ServletUISupport servletSupport) {
        // The deploy path is cut at its last "/" so that "/ctx/ui/" becomes the directory
        // "/ctx/ui"; toPath is taken as already absolute, with placeholders filled and slashes
        // collapsed.
        fromPath = fromPath.substring(0,fromPath.lastIndexOf("/"));
        toPath = setEnv(toPath, servletSupport);
        
        toPath = toPath.replaceAll("[/]+", "/");
        
        String relativePath = getRelativePath (fromPath, toPath, "/");        
        return relativePath;
    }

    /**
     * Unlike the three-argument form, toPath is relative to basePath and is joined to it before
     * the relative path is worked out.
     */
    private String createRelativePath(String fromPath, String basePath, String toPath, ServletUISupport servletSupport) {
        fromPath = fromPath.substring(0,fromPath.lastIndexOf("/"));
        toPath = setEnv(toPath, servletSupport);

        String relativePath = null;
        // Any src starting with "http" is treated as an absolute URL and passed through unchanged,
        // placeholders filled.
        if(!toPath.startsWith("http")){
            toPath = basePath + "/" + toPath;
            toPath = toPath.replaceAll("[/]+", "/");
            relativePath = getRelativePath (fromPath, toPath, "/");        
        } else {
            relativePath = toPath;
        }
        
        return relativePath;
    }

    private String getPath(List<String> pathStack) {
        return getPath(pathStack, '/');
        
    }
    
    /**
     * Joins the elements with the separator and no leading or trailing one; ["..", "lib", "x.js"]
     * gives "../lib/x.js" and an empty list gives "".
     */
    private String getPath(List<String> pathStack, char separatorChar) {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = pathStack.iterator();
        if (iter.hasNext())
        buffer.append(iter.next());
        while (iter.hasNext()) {
            buffer.append(separatorChar);
            buffer.append(iter.next());
        }
        return buffer.toString();
    }

    
    /**
     * Replaces ${name} placeholders in the path with attribute values.
     */
    private String setEnv(String path, ServletUISupport servletSupport) {
        if(path == null){
            return path;
        }
        
        Matcher matcher = pattern.matcher(path);
        if(matcher == null) {
            return path;
        }
        
        StringBuffer result = new StringBuffer();
        int before = 0;
        // Text between matches is copied as is and each match is replaced by the attribute named
        // inside the braces; with attribute res set to "/static", "${res}/a.css" gives
        // "/static/a.css".
        while (matcher.find()) {
            String group = matcher.group();
            int start = matcher.start();
            int end = matcher.end();
            if(before < start) {
                result.append(path.substring(before,start));
            }
            group = group.substring(2,group.length()-1);
            // The value comes from ServletUISupport; ServletUISupportImpl returns the bare name
            // when no attribute exists, so an unknown "${x}" becomes "x".
            String envvalue = servletSupport.getStringAttribute(group);
            result.append(envvalue);
            before = end;
        }
        // Copies whatever follows the last placeholder; when the path ends with a placeholder
        // there is nothing left and nothing is added.
        if( before <= path.length()-1) {
            result.append(path.substring(before));
        }
        
        return result.toString();
    }

    /**
     * 
     * @param fromDir /var/www/html/source/example/lib
     * @param toFile  /var/www/html/source/res/test/testapp/test.clx.js
     * @return       ../../res/test/testapp/test.clx.js
     */
    public String getRelativePath(String fromDir, String toFile, String pathSeparator) {
        // pathSeparator is used as a regular expression by split. For "/ctx/ui" and
        // "/ctx/lib/x.js" the arrays are ["", "ctx", "ui"] and ["", "ctx", "lib", "x.js"]; the
        // common prefix has length 2, so one ".." is followed by "lib" and "x.js", giving
        // "../lib/x.js".
        String[] fromPathStack = fromDir.split(pathSeparator);
        String[] toPathStack = toFile.split(pathSeparator);

        if (0 < toPathStack.length && 0 < fromPathStack.length) {
            // Paths whose first segments differ share no root, so toFile is rebuilt from its parts
            // and returned without "..".
            if (!fromPathStack[0].equals(toPathStack[0]))
                return getPath(Arrays.asList(toPathStack));

            int minLength = Math.min(fromPathStack.length, toPathStack.length);
            int same = 1; // first element is already equal.
            while (same < minLength && fromPathStack[same].equals(toPathStack[same])) {
                same++;
            }

            List<String> relativePathStack = new ArrayList<String>();
            for (int i = same; i < fromPathStack.length; i++) {
                relativePathStack.add("..");
            }
            for (int i = same; i < toPathStack.length; i++) {
                relativePathStack.add(toPathStack[i]);
            }

            return getPath(relativePathStack);
        }
        return getPath(Arrays.asList(toPathStack));
    }

    /**
     * When two entries share a src, the later one overwrites the earlier one.
     */
    private Map<String, SubresourceConfig> getSrcMap(List<SubresourceConfig> subress) {
        Map<String, SubresourceConfig> srcMap = new HashMap<String, SubresourceConfig>();
        
        for (SubresourceConfig config : subress) {
            srcMap.put(config.getSrc(), config);            
        }

        return srcMap;
    }
    
    
    /**
     * For entries async=true and crossorigin=anonymous this yields ' async
     * crossorigin="anonymous"', in the set's iteration order. A listed present-or-absent attribute
     * is written only when DataConverter.toBoolean gives true for it, with false as the fallback.
     */
    private String buildAttr(Set<Map.Entry<String, String>> attrs){
        StringBuilder attrSrc=new StringBuilder();
        for (Map.Entry<String, String> attr : attrs) {
            String name=attr.getKey();
            String value=attr.getValue();
            if (RES_BOOL_ATTRS.contains(name.toLowerCase())) {
                    if (DataConverter.toBoolean(value,false)) {
                        attrSrc.append(" ").append(name);
                    }
            } else {
                    // Any other attribute with a null value is written as a bare name.
                    attrSrc.append(" ").append(name);
                    if (value!=null)
                        attrSrc.append("=\"").append(value).append("\"");
            }
        }
        return attrSrc.toString();
    }

    
    
    
    private String encodeForHTML(String text) {
        if(text == null || "".equals(text)) {
            return "";
        }
        
        // "&" is replaced first; doing it later would turn the "&" of "&gt;" and "&lt;" into
        // "&amp;". Quotes are left alone, which is enough for text between tags.
        text = text.replaceAll("[&]", "&amp;");
        text = text.replaceAll("[>]", "&gt;");
        text = text.replaceAll("[<]", "&lt;");
        
        return text;
    }

    // Escapes text for use inside a double-quoted JavaScript string in a <script> block.
    private String encodeForJSString(String text) {
        // The backslash is doubled first, so the backslashes added before quotes are not doubled
        // again.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }
}
