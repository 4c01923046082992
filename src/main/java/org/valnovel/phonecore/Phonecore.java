/*
 * Initializes the bound Go package: its static block runs Seq.touch, then the native _init, before
 * newSession hands out Session proxies.
 */
package org.valnovel.phonecore;

import go.Seq;

// Package-level entry point of the bound Go package.
public abstract class Phonecore {
  static { Seq.touch(); _init(); }
  
  private Phonecore() {} // uninstantiable
  
  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  private static native void _init();
  
  public static native Session newSession(String storePath) throws Exception;
  
}
