/*
 * Renders the HTML start page for an application module named by a request URI. print normalizes
 * the URI, matches it to a configured deploy path, checks the URL suffix, derives the module ID,
 * and answers 404 when any step fails. It then sets headers and writes a page whose head loads
 * global and per-deploy CSS and scripts by paths relative to the deploy directory. The body's
 * onload calls doload, which removes the loading image, passes optional parameters and starts the
 * module by ID. One shared instance holds the language, suffix and filter settings that every
 * later print call reads.
 */
package com.syrabex.ui;

import com.syrabex.ClxConfig;
import com.syrabex.PageLoadingImageConfig;
import com.syrabex.XBConfig;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PageGenerator {
    private static PageGenerator instance;
    
    /**
     * Synchronized so that concurrent first calls create only one instance; the private
     * constructor leaves this as the only way to get one.
     */
    public static synchronized PageGenerator getInstance() {
        if(instance==null) {
            instance=new PageGenerator();
        }
        return instance;
    }
    
    /**
     * Fallback lang attribute, used only when the PageConfig given to print has none; empty by
     * default.
     */
    private String htmlLang="";
    /**
     * When null, the whole request path names the module; otherwise a URI must end with this
     * suffix, which is cut off before the ID and script path are built.
     */
    private String urlsuffix=null;
    /**
     * Optional hooks; while unset, the deploy path's runtime CSS and libraries are emitted
     * unfiltered.
     */
    private RuntimeLibFilter runtimeLibFilter=null; 
    private RuntimeCSSFilter runtimeCSSFilter=null;
    
    private PageGenerator(){
    }
    
    public void setHtmlLang(String defaultLang) {
        htmlLang=defaultLang;
    }
    
    public void setHtmlLang(Locale defaultLang) {
        // Keeps only the language code, e.g. Locale.KOREA gives "ko".
        htmlLang=defaultLang.getLanguage();
    }
    
    public void setURLSuffix(String urlsuffix) {
        this.urlsuffix=urlsuffix;
    }
    
    public void setRuntimeLibFilter(RuntimeLibFilter runtimeLibFilter) {
        this.runtimeLibFilter=runtimeLibFilter;
    }
    
    public void setRuntimeCSSFilter(RuntimeCSSFilter runtimeCSSFilter) {
        this.runtimeCSSFilter=runtimeCSSFilter;
    }

    private String getAppJSPath(String requestURI) {
        return getAppJSPath("",requestURI);
    }
    
    /**
     * Strips a non-root context path, then swaps the suffix for ".clx.js", e.g. context "/test",
     * URI "/test/app/main.html", suffix ".html" gives "/app/main.clx.js"; a URI without the suffix
     * gives null.
     */
    private String getAppJSPath(String contextPath,String requestURI) {
        if(requestURI==null) return null;
        if(contextPath!=null&&!"".equals(contextPath)&&!"/".equals(contextPath)) {
            if(requestURI.startsWith(contextPath)) {
                requestURI=requestURI.substring(contextPath.length());
            }
        }
        
        if(urlsuffix==null) {
            return requestURI+".clx.js";
        } else {
            if(!requestURI.endsWith(urlsuffix)) {
                return null;
            }
            String appjspath=requestURI.substring(0,requestURI.length()-urlsuffix.length());
            return appjspath+".clx.js";
        }
    }

    /**
     * Cuts the deploy prefix and the suffix and drops one leading "." or "/", e.g. deploy
     * "/test/app/", URI "/test/app/sub/my%20page.html", suffix ".html" gives "sub/my page".
     */
    private String getAppID(String deployPath,String requestURI) throws UnsupportedEncodingException  {
        if(requestURI==null) {
            return null;
        }
        if (deployPath == null) {
            return null;
        }
        if (!deployPath.endsWith("/"))
            deployPath = deployPath + "/";
        if (requestURI.startsWith(deployPath)) {
            requestURI = requestURI.substring(deployPath.length());
        }
        String appid=null;
        if(urlsuffix!=null) {
            if (!requestURI.endsWith(urlsuffix)) {
                return null;
            }
            appid=requestURI.substring(0,requestURI.length()-urlsuffix.length());
        } else {
            appid=requestURI;
        }
        
        if (appid.startsWith(".") || appid.startsWith("/")) {
            appid = appid.substring(1);
        }
        String[] paths = appid.split("[/]");
        // Each segment is URL-decoded separately with UTF-8, so "%20" and "+" both become spaces.
        StringBuilder decodedAppId = new StringBuilder(URLDecoder.decode(paths[0], "UTF-8"));
        for (int i = 1; i < paths.length; i++) {
            decodedAppId.append("/").append(URLDecoder.decode(paths[i], "UTF-8"));
        }
        appid = decodedAppId.toString();
        return appid;
    }

    /**
     * Each overload passes on to the five-argument print, taking the URI from
     * request.getRequestURI() when none is given and null for missing params or config.
     */
    public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestURI = request.getRequestURI();
        print(request, response, requestURI, (Map) null);
    }
        
    public void print(HttpServletRequest request, HttpServletResponse response,PageConfig config) throws IOException {
            String requestURI = request.getRequestURI();
            print(request, response, requestURI, (Map) null, config);
    }

    public void print(HttpServletRequest request, HttpServletResponse response, Map<String, ?> params) throws IOException {
        String requestURI = request.getRequestURI();
        print(request, response, requestURI, params);
    }

    public void print(HttpServletRequest request, HttpServletResponse response, Map<String, ?> params,PageConfig config) throws IOException {
        String requestURI = request.getRequestURI();
        print(request, response, requestURI, params, config);
    }

    public void print(HttpServletRequest request, HttpServletResponse response, String requestURI) throws IOException {
        print(request, response, requestURI, (Map) null);
    }
    
    public void print(HttpServletRequest request, HttpServletResponse response, String requestURI,PageConfig config) throws IOException {
        print(request, response, requestURI, (Map) null, config);
    }

    public void print(HttpServletRequest request, HttpServletResponse response, String requestURI, Map<String, ?> params) throws IOException {
        print(request, response, requestURI, params,null);
    }
    
    public void print(HttpServletRequest request, HttpServletResponse response, String requestURI, Map<String, ?> params,PageConfig config) throws IOException {
        // A null config becomes a new PageConfig so that the lang, meta and header lookups below
        // need no null checks.
        if(config==null) 
            config=new PageConfig(); 
        //context path, ex) /test
        String contextPath = request.getContextPath();
        
        //context path 문자열이 없을땐 /를 붙여서 context path 문자열로 설정한다.
        if (contextPath == null || "".equals(contextPath))
            contextPath = "/";
        
        //requestURI가 context path로 시작하지 않으면 앞에 context path를 붙인다.
        if (!requestURI.startsWith(contextPath))
            requestURI = contextPath + "/" + requestURI;

        //requestURI의 slash를 모두 한 개의 slash로 치환한다.
        requestURI = requestURI.replaceAll("[/]+", "/");
        
        // Runs on the normalized URI, e.g. context "/test" and URI "main.html" become
        // "/test/main.html", so prefixes compare consistently; a URI outside every deploy path
        // gets 404.
        String deployPath = searchDeployPath(contextPath,requestURI);
        if (deployPath == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Only the null result counts here, rejecting URIs without the configured suffix;
        // addResource builds the script path again.
        String appjspath = getAppJSPath(contextPath,requestURI);
        if (appjspath == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        String appID = getAppID(deployPath, requestURI);
        if (appID == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        
        ServletContext context=XBConfig.getServletContext();
        XBConfig xbConfig = XBConfig.getInstance();
        PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
        boolean deferLoad = pageLoadingImage.isValid();
        
        // Encoding and headers are set before getOutputStream and the first write, since changes
        // after the response is committed are lost.
        request.setCharacterEncoding("utf-8");
        response.setContentType("text/html;charset=utf-8");
        response.setCharacterEncoding("utf-8");
        
        boolean cacheAllowed = xbConfig.isAllowCache();
        // With caching off, these headers stop reuse of the page, and addResource adds a random
        // parameter to every resource URL.
        if (cacheAllowed == false) {
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "-1");
        }

        response.setHeader("X-UA-Compatible", "IE=edge");
        
        // addHeader rather than setHeader, so every value of a multi-valued custom header is sent
        // and the fixed headers above are kept.
        Iterator<PageConfig.ResponseHeader> customHeader=config.getAllHeaders();
        while(customHeader.hasNext()) {
            PageConfig.ResponseHeader header=customHeader.next();
            String headerName=header.getName();
            
            Iterator<String> headerValues=header.getValues();
            while(headerValues.hasNext()) {
                String headerValue=headerValues.next();
                response.addHeader(headerName, headerValue);
            }
        }
        
        ServletOutputStream out = response.getOutputStream();
        out.print("<!DOCTYPE html>");
        out.print("<html lang=\"");
        // A lang set on the PageConfig overrides the shared default from setHtmlLang.
        if(config.getHtmlLang()!=null)
            out.print(config.getHtmlLang());
        else 
            out.print(htmlLang);
        out.print("\" style=\"width:100%;height:100%;\">");
        out.print("<head>");
        
        // Makes every relative URL that addResource writes resolve against the deploy directory,
        // which is why those paths are computed relative to it.
        out.print("<base href=\"" + deployPath + "\" />");
        out.print("<meta charset=\"utf-8\"/>");
        
        // A default viewport is written only when the config supplies none, so there are never
        // two.
        if (!config.hasMeta("viewport")) {
            out.print("<meta name=\"viewport\" content=\"user-scalable=1, initial-scale=1.0, width=device-width\" />");
        }
        
        Iterator<PageConfig.MetaTag> metaTags=config.getAllMetas();
        while(metaTags.hasNext()) {
            PageConfig.MetaTag metaTag=metaTags.next();
            
            String meta="<meta ";
            if(metaTag.getName()!=null) 
                meta+="name=\""+metaTag.getName()+"\" ";
            if(metaTag.getProperty()!=null)
                meta+="property=\""+metaTag.getProperty()+"\" ";
            if(metaTag.getContent()!=null)
                meta+="content=\""+metaTag.getContent().replaceAll("[\"]","&quot;")+"\" ";
            meta+="/>";
            
            // Written as UTF-8 bytes because ServletOutputStream.print(String) accepts only
            // characters up to 0xFF, and meta text may hold others.
            out.write(meta.getBytes("UTF-8"));
        }
        
        out.print("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />");

        out.print("<title>");
        // The module ID comes from the decoded URI, so it is HTML-escaped before going into the
        // title.
        out.write(escapeHtml(appID).getBytes("UTF-8"));
        out.print("</title>");
        
        // Emits links and scripts in order: global CSS, deploy CSS, global libraries, deploy
        // libraries, the module script, then the inline doload.
        addResource(context,request, out, params, deployPath, requestURI, appID, cacheAllowed);

        out.print("</head>");

        out.print("<body onload=\"javascript:doload();\" style=\"width:100%;height:100%;\">");
        if (deferLoad) {
            // The loading image is centred by offsetting half its size from the middle of the
            // page; doload removes it once the page has loaded.
            out.print("<img id=\"pageLoadingImage\" style=\"position:absolute;top:calc(50% - " + Math.floor(pageLoadingImage.getHeight() / 2) + "px);left:calc(50% - " + Math.floor(pageLoadingImage.getWidth() / 2) + "px);width:"+pageLoadingImage.getWidth()+"px;height:"+pageLoadingImage.getHeight()+"px\" src=\"" + pageLoadingImage.getSrc() + "\"" + " alt=\"Loading Image\"/>");
        }
        out.print("</body>");
        out.print("</html>");
    }

    /**
     * Returns the first configured deploy path that prefixes the URI, in normalized form with a
     * trailing slash, e.g. context "/test" and entry "app" give "/test/app/", and context "/"
     * gives "/app/"; list order decides overlaps.
     */
    private String searchDeployPath(String contextPath,String requestURI) {
        XBConfig xbConfig = XBConfig.getInstance();
        List<String> deployPathes = xbConfig.getDeployPath();
        
        for (int i = 0; i < deployPathes.size(); i++) {
            String uri = contextPath + "/" + deployPathes.get(i) + "/";
            uri = uri.replaceAll("[/]+", "/");
            
            if (uri != null && requestURI.startsWith(uri)) {
                return uri;
            }
        }

        return null;
    }

    /**
     * Global entries resolve against the servlet context path, while deploy-specific entries
     * resolve against the deploy path; all are written relative to the deploy directory to match
     * the base href.
     */
    private void addResource(ServletContext servletContext,HttpServletRequest request,ServletOutputStream out, Map<String, ?> params, String deploypath, String requestURI, String appID, boolean cacheAllowed) throws IOException {
        XBConfig xbConfig = XBConfig.getInstance();
        PageLoadingImageConfig pageLoadingImage = xbConfig.getPageLoadingImageConfig();
        boolean deferLoad = pageLoadingImage.isValid();
        // With a loading image configured, scripts get defer so they run after parsing and the
        // image can show first.
        String defer = deferLoad ? " defer " : "";
        List<String> globalcss = xbConfig.getRuntimeCSS();
        List<String> globallib = xbConfig.getRuntimeLib();

        //캐쉬를 사용할 수 없다면 URL 파라메터를 생성한다. p=rand, rand는 0~1 랜덤함수로 검색한다.
        String cacheParam=null;
        // For example "p=0.123", a new value on each page so that browsers fetch every resource
        // again.
        if(cacheAllowed==false)
            cacheParam="p="+Math.random();
        else 
            cacheParam="";
        
        String contextPath=servletContext.getContextPath();
        
        ClxConfig clxConfig = xbConfig.getClxConfig(deploypath);
        
        //xbconfig.runtimeCSS
        for (int i = 0; i < globalcss.size(); i++) {
            // E.g. deploy "/test/app/", context "/test", entry "lib/x.js" gives "../lib/x.js".
            String relativePath = createRelativePath(deploypath, contextPath, globalcss.get(i),servletContext,request);
            out.print("<link rel=\"stylesheet\" media=\"all\" href=\"" + addURLParam(relativePath, cacheParam) + "\"/>");
        }
        
        if (clxConfig != null) {
            List<String> localCSS=null;
            List<String> runtimeCSS = clxConfig.getRuntimeCSS();
            if (runtimeCSSFilter == null) 
                localCSS=runtimeCSS;
            else {
                localCSS = runtimeCSSFilter.filterRuntimeCSS(servletContext, request, runtimeCSS);
            }
            // A filter that returns null emits no deploy CSS.
            if(localCSS==null) localCSS=new ArrayList<String>();
            for (int i = 0; i < localCSS.size(); i++) {
                String relativePath = createRelativePath(deploypath, deploypath, localCSS.get(i),servletContext,request);
                out.print("<link rel=\"stylesheet\" media=\"all\" href=\"" + addURLParam(relativePath, cacheParam) + "\"/>");
            }
        }

        for (int i = 0; i < globallib.size(); i++) {
            String relativePath = createRelativePath(deploypath, contextPath, globallib.get(i), servletContext,request);
            out.print("<script src=\"" + addURLParam(relativePath, cacheParam) + "\"" + defer + "></script>");
        }
        
        if (clxConfig != null) {
            List<String> localLib=null;
            List<String> runtimeLib = clxConfig.getRuntimeLib();
            if (runtimeLibFilter == null) {
                localLib = runtimeLib;
            } else {
                List<String> categorizedLib = clxConfig.getCategorizedLib();
                localLib = runtimeLibFilter.filterRuntimeLib(servletContext, request, runtimeLib, categorizedLib);
                // Unlike the CSS case, a null from the lib filter falls back to the unfiltered
                // list.
                if(localLib==null) localLib=runtimeLib;
            }
            if(localLib==null) localLib=new ArrayList<String>();
            for (int i = 0; i < localLib.size(); i++) {
                String relativePath = createRelativePath(deploypath, deploypath, localLib.get(i), servletContext,request);
                out.print("<script src=\"" + addURLParam(relativePath, cacheParam) + "\"" + defer + "></script>");
            }
        }
        
        
        // No context path is passed, so the result keeps the context prefix and lines up with the
        // deploy path, e.g. "/test/app/main.html" gives "/test/app/main.clx.js" and then
        // "main.clx.js".
        String appjspath = getAppJSPath(requestURI);
        
        appjspath = createRelativePath(deploypath, appjspath,servletContext,request);
        out.print("<script src=\"" + addURLParam(appjspath, cacheParam) + "\"" + defer + "></script>");
        out.print("<script>");
        out.print("function doload() {");
        if (deferLoad) {
            out.print("var pli = document.getElementById(\"pageLoadingImage\");");
            out.print("if(pli) {");
            out.print("pli.parentNode.removeChild(pli);");
            out.print("}");
        }

        // Parameters are set before the lookup so the module can read them as soon as it runs.
        addParameters(out, params);
        out.print("cpr.core.Platform.INSTANCE.lookup(\"");
        out.write(escapeJsString(appID).getBytes("UTF-8"));
        out.print("\").createNewInstance().run();");
        out.print("}");
        out.print("</script>");
    }

    // 텍스트를 HTML 본문에 넣을 수 있도록 특수문자를 치환한다.
    private String escapeHtml(String value) {
        // "&" is replaced first so the entities added afterwards are not escaped twice, e.g.
        // "a<b&c" gives "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // 텍스트를 script 태그 안의 큰따옴표 문자열에 넣을 수 있도록 치환한다.
    private String escapeJsString(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
    }

    private void addParameters(ServletOutputStream out, Map<String, ?> params) throws IOException {
        if (params == null || params.size() == 0) {
            return;
        }
        // Serializes the map as one JSON object literal; a null or empty map writes no
        // initParameter call.
        JSONObject jsonParameters = new JSONObject(params);
        out.print("cpr.core.Platform.INSTANCE.initParameter(");
        out.write(jsonParameters.toString().getBytes("UTF-8"));
        out.print(");");
    }

    /**
     * Joins with the right separator, e.g. "a.js" gives "a.js?p=0.5", "a.js?v=1" gives
     * "a.js?v=1&p=0.5", and "a.js?" gives "a.js?p=0.5".
     */
    private String addURLParam(String url, String paramString) {
        if (paramString == null || "".equals(paramString)) {
            return url;
        }

        if (url.endsWith("?") || url.endsWith("&")) {
            return url + paramString;
        } else if (url.indexOf("?") > -1) {
            return url + "&" + paramString;
        } else {
            return url + "?" + paramString;		
        }
    }

    private String createRelativePath(String fromPath, String toPath, ServletContext context, HttpServletRequest request) {
        // fromPath must contain "/"; cutting at the last one leaves the directory, e.g.
        // "/test/app/" gives "/test/app".
        fromPath = fromPath.substring(0, fromPath.lastIndexOf("/"));
        toPath = setEnv(toPath, context, request);
        toPath = toPath.replaceAll("[/]+", "/");

        String relativePath = getRelativePath(fromPath, toPath, "/");

        return relativePath;
    }

    private String createRelativePath(String fromPath, String basePath, String toPath,ServletContext context, HttpServletRequest request) {
        fromPath = fromPath.substring(0, fromPath.lastIndexOf("/"));
        toPath = setEnv(toPath, context, request);
        String relativePath = null;
        // Anything starting with "http", which includes "https", is left as an absolute URL and is
        // not rebased.
        if (toPath.startsWith("http") == false) {
            toPath = basePath + "/" + toPath;
            toPath = toPath.replaceAll("[/]+", "/");

            relativePath = getRelativePath(fromPath, toPath, "/");
        } else {
            relativePath = toPath;
        }

        return relativePath;
    }

    private String getPath(List<String> pathStack) {
        return getPath(pathStack, '/');
    }

    /**
     * Joins segments with the separator and no leading or trailing one, e.g. ["..", "lib", "x.js"]
     * gives "../lib/x.js".
     */
    private String getPath(List<String> pathStack, char separatorChar) {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = pathStack.iterator();
        if (iter.hasNext()) {
            buffer.append(iter.next());
        }
        while (iter.hasNext()) {
            buffer.append(separatorChar);
            buffer.append(iter.next());
        }
        return buffer.toString();
    }

    /**
     * Matches ${name} placeholders whose names use letters, digits, "_" or "-".
     */
    private static final Pattern pattern = Pattern.compile("[$][{][a-z0-9_-]*[}]", Pattern.CASE_INSENSITIVE);

    /**
     * Copies the text between matches and swaps each placeholder for its value, e.g.
     * "${skin}/a.css" with attribute skin="blue" gives "blue/a.css".
     */
    private String setEnv(String path,ServletContext context,HttpServletRequest request) {
        if (path == null) {
            return path;
        }
        Matcher matcher = pattern.matcher(path);
        if (matcher == null) {
            return path;
        }
        StringBuffer result = new StringBuffer();

        String group;
        String envvalue;
        int start;
        int end;
        int before=0;
        while (matcher.find()) {
            group = matcher.group();
            start = matcher.start();
            end = matcher.end();

            if(before<start) {
                result.append(path.substring(before, start));
            }
            
            group = group.substring(2, group.length() - 1);
            envvalue = getEnv(group,context,request);
            result.append(envvalue);
            
            before=end;
        }
        
        // Appends any text after the last placeholder; nothing is left when the path ends with
        // one.
        if(before<=path.length()-1) {
            result.append(path.substring(before));
        }
        
        return result.toString();
    }

    /**
     * Looks in request attributes, then servlet context attributes; if neither is set it returns
     * the bare name, so "${x}/a.css" becomes "x/a.css".
     */
    private String getEnv(String key, ServletContext context, HttpServletRequest request) {
        Object value = request.getAttribute(key);
        if (value == null) {
            value = context.getAttribute(key);
        }

        if (value != null) {
            return value.toString();
        }

        return key;
    }

    /**
     * pathSeparator is used as a regular expression by split. For "/test/app" to "/test/lib/x.js"
     * the common prefix is "", "test", so one ".." is added for "app" and "lib/x.js" follows.
     */
    public String getRelativePath(String fromDir, String toFile, String pathSeparator) {
        String[] fromPathStack = fromDir.split(pathSeparator);
        String[] toPathStack = toFile.split(pathSeparator);
        if (0 < toPathStack.length && 0 < fromPathStack.length) {
            // Paths with different roots share nothing, so the target is returned as given.
            if (!fromPathStack[0].equals(toPathStack[0])) {
                return getPath(Arrays.asList(toPathStack));
            } else {
                int minLength = Math.min(fromPathStack.length, toPathStack.length);
                int same = 1; // first element is already equal
                // ignore first element (already checked), find all elements, that are the same
                while (same < minLength && fromPathStack[same].equals(toPathStack[same])) {
                    same++;
                }
                List<String> relativePathStack = new ArrayList<String>();
                // One ".." for each directory of fromDir past the common prefix, then the rest of
                // the target.
                for (int i = same; i < fromPathStack.length; i++) {
                    relativePathStack.add("..");
                }
                for (int i = same; i < toPathStack.length; i++) {
                    relativePathStack.add(toPathStack[i]);
                }
                return getPath(relativePathStack);
            }

        } else {
            return getPath(Arrays.asList(toPathStack));
        }
    }
}
