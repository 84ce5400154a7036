/*
 * Names the JSON keys that both exbuilder.json and env.json parsing read. As interface fields they
 * are implicitly public static final, and XBConfig.PropertyName extends this interface to expose
 * them under its own name.
 */
package com.syrabex;

public interface ConfigPropertyName {
  String DEPLOY_PATH          = "deploy-path";
  String DEPLOY_CONFIG_BASE   = "deploy-config-base";
  String CACHE_CONTROL        = "cache-control";
  String HTML_LANG            = "html-lang";
  
  String DEFAULT_PAGE_TITLE = "default-page-title";
  
  /**
   * This is not a key but an encoding name; it matches XBConfig.DEFAULTCHARSET, which is used to
   * decode the config stream.
   */
  String DEFAULTCHARSET       = "utf-8";
  String RUNTIME_LIB          = "runtime-lib";
  String CATEGORIZED_LIB      = "categorized-lib";
  String RUNTIME_CSS          = "runtime-css";
  String PAGE_LOADING_IMAGE   = "page-loading-image";
  String SRC                  = "src";
  String HREF                 = "href";
  String WIDTH                = "width";
  String HEIGHT               = "height";
  String FILEUPLOAD             = "fileupload";
  String MAXBODYSIZE            = "maxbodysize";
  String MAXFILESIZE            = "maxfilesize";
  String TEMPDIRPATH            = "tempdirpath";
  String THRESHOLDSIZE          = "thresholdsize";
  String FILEUPLOADHANDLER      = "fileuploadhandler";
  String FILECONVERTOR          = "fileconvertor";
  String TYPE_HANDLER         = "type-handler";
  String DATE_FORMAT            = "dateformat";

  String DATA_COMPRESSION = "data-compression";
  
}
