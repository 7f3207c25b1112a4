/*
 * Names the app's C2D_MESSAGE permission as a string constant for code.
 */
package com.lorrafen.pixel.art.build;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lorrafen.pixel.art.build.permission.C2D_MESSAGE";
  }
}
