/*
 * Holds a single constant, _all, with the value zero.
 */
package com.lorrafen.ads;

public class BR {

  public static final int _all = 0;

}
