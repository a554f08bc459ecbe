package com.dalvinex.fototiger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
