/*
 * Forwards log lines and settings to native code in the ipscore library, which loads when the
 * class initializes; the constants pick the logger type and parameter kind.
 */
package com.talbelix.ips;

public class Logger {
  public final static int LOGGER_TYPE_STANDARD = 0;
  public final static int LOGGER_TYPE_FILE = 1;

  public final static int LOGGER_PARA_PATH_PREFIX = 0;
  public final static int LOGGER_PARA_FILE_TYPE = 1;
  public final static int LOGGER_PARA_ENABLED = 2;

  public static native void setParameter(int loggerType, int paraType, String sValue);
  public static native void log(int loggerType, String module, String text);
  
  static {
    System.loadLibrary("ipscore");
  }
}
