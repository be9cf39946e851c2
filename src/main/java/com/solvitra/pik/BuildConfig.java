package com.solvitra.pik;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
