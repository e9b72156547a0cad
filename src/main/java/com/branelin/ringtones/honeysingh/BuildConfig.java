package com.branelin.ringtones.honeysingh;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
