package com.intel.context.service;

import java.io.Serializable;

/**
 * The location an item refers to. Serializable for Parcel.writeValue.
 */
public class LocationCoordinate implements Serializable {
}
