/*
 * Holds binding ids; _all, with value 0, is the only one.
 */
package com.lorrafen.pixel.art.build;

public class BR {
  public static final int _all = 0;
}
