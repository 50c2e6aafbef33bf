/*
 * A mutable timestamp, read and written through its one field.
 */
package com.intel.context.service;

import java.io.Serializable;

/**
 * A point in time, in milliseconds since the epoch (GMT). Serializable for Parcel.writeValue.
 */
public class DateTime implements Serializable {
  public long gmtTime;
}
