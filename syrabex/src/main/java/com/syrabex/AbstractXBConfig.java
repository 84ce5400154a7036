/*
 * Holds one process-wide configuration object, which a subclass registers simply by being
 * constructed. It declares the settings that page rendering reads: per-path configs, deploy paths,
 * caching, HTML language, script and stylesheet lists, loading image and type handling.
 */
package com.syrabex;

import java.util.List;

public abstract class AbstractXBConfig {

    // The most recently constructed config is the shared instance
    private static AbstractXBConfig instance;
    public static AbstractXBConfig getInstance() {
        // Calling this before any subclass constructor has run fails fast instead of returning
        // null.
        if(instance==null){
            throw new RuntimeException("XBConfig is not initialized");
        }
        return instance;
    }
    protected AbstractXBConfig(){
        instance = this;
    }
    
    public abstract ClxConfig getClxConfig(String path);
    public abstract List<String> getDeployPath();


    // interface --------------------------------------------------------
    public abstract boolean isAllowCache();
    public abstract String getHtmlLang();
    public abstract List<SubresourceConfig> getRuntimeLibConfig();
    public abstract List<SubresourceConfig> getRuntimeCSSConfig();
    public abstract PageLoadingImageConfig getPageLoadingImageConfig();
    public abstract TypeHandlerConfig getTypeHandlerConfig();
    
}
