package com.syrabex;

/**
 * The image shown while the app scripts load: its src, and its width and height, -1 until set.
 */
public class PageLoadingImageConfig {
  private String src;
  private int width = -1;
  private int height = -1;

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * The image is shown, and the scripts deferred, only when it has a src.
   */
  public boolean isValid() {
    return src != null && !"".equals(src);
  }
}
