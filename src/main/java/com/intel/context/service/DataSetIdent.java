/*
 * Holds a data set's identity as raw bytes; Host builds one from a subscriber name.
 */
package com.intel.context.service;

import java.io.Serializable;

/**
 * Identifies a data set. It is Serializable so that Item can carry it with Parcel.writeValue.
 */
public class DataSetIdent implements Serializable {
  public byte[] value;

  public void setValue(byte[] value) {
    this.value = value;
  }
}
