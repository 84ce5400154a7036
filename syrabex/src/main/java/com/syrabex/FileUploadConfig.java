package com.syrabex;

/**
 * Limits and storage of multipart uploads. Sizes are in bytes, -1 for no limit; the threshold is
 * the size above which an item is kept on disk in tempDir.
 */
public class FileUploadConfig {
  private long maxBodySize = -1;
  private long maxFileSize = -1;
  private String tempDir;
  private int thresholdSize = 10 * 1024;
  private String fileUploadHandler;
  private String fileConvertor;

  public long getMaxBodySize() {
    return maxBodySize;
  }

  public void setMaxBodySize(long maxBodySize) {
    this.maxBodySize = maxBodySize;
  }

  public long getMaxFileSize() {
    return maxFileSize;
  }

  public void setMaxFileSize(long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  public String getTempDir() {
    return tempDir;
  }

  public void setTempDir(String tempDir) {
    this.tempDir = tempDir;
  }

  public int getThresholdSize() {
    return thresholdSize;
  }

  public void setThresholdSize(int thresholdSize) {
    this.thresholdSize = thresholdSize;
  }

  public void setFileUploadHandler(String fileUploadHandler) {
    this.fileUploadHandler = fileUploadHandler;
  }

  public void setFileConvertor(String fileConvertor) {
    this.fileConvertor = fileConvertor;
  }
}
