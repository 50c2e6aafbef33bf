/*
 * A mutable out-parameter: a binder method sets an engine error into it, and the caller checks
 * isEmpty and rethrows getE.
 */
package com.intel.context.service;

/**
 * Carries an exception of the engine back to the caller, which rethrows it.
 */
public class CFExceptionContainer {
  private CFException e;

  public boolean isEmpty() {
    return e == null;
  }

  public CFException getE() {
    return e;
  }

  public void setE(CFException e) {
    this.e = e;
  }
}
