package com.pelromex.receipts;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
