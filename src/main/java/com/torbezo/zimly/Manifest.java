package com.torbezo.zimly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission strings are prefixed with the package name so they stay unique to this app.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.torbezo.zimly.permission.C2D_MESSAGE";
  }
}
