package com.syrabex;

/**
 * How values are written as text; the date pattern is TypeHandler's own until type-handler sets
 * another.
 */
public class TypeHandlerConfig {
  private String dateformat = "yyyyMMddHHmmss";

  public String getDateformat() {
    return dateformat;
  }

  public void setDateformat(String dateformat) {
    this.dateformat = dateformat;
  }
}
