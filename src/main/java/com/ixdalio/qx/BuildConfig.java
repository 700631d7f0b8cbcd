package com.ixdalio.qx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdalio.app.zkzx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "IXDALIO";
  public static final int VERSION_CODE = 1016;
  public static final String VERSION_NAME = "1.1.6";
  public static final String PlatformId = "12";
  public static final String WeChatId = "YOUR_WECHAT_APP_ID";
  public static final String WeChatSecret = "YOUR_WECHAT_APP_SECRET";
  public static final String UmengAppKey = "YOUR_UMENG_APP_KEY";
  public static final String UmengChannelValue = "IXDALIO";
  public static final int BUILD_YEAR = 2022;
  public static final int userVersionCode = 1;
}
