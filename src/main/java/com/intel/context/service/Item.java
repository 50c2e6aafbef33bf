/*
 * Parcelable record carrying a data-set identifier, a reference location, three timestamps and a
 * string value, sent across process boundaries by the context service.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {

  public DataSetIdent dataSet;
  public LocationCoordinate referenceLocation;
  public DateTime referenceTime;
  public DateTime createdTime;
  public DateTime receivedTime;
  public String value;

  public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {

    @Override
    public Item createFromParcel(Parcel in) {
      return new Item(in);
    }

    @Override
    public Item[] newArray(int size) {
      return new Item[size];
    }
  };

  /**
   * Only reachable through CREATOR when a parcel is being unpacked.
   */
  private Item(Parcel in) {
    readFromParcel(in);
  }

  public Item() {}

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Write Item to a Parcel.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match readFromParcel exactly. writeValue also lets null object fields
    // round-trip.
    dest.writeValue(dataSet);
    dest.writeValue(referenceLocation);
    dest.writeValue(referenceTime);
    dest.writeValue(createdTime);
    dest.writeValue(receivedTime);
    dest.writeString(value);
  }

  /**
   * Read Item from a Parcel.
   */
  private void readFromParcel(Parcel parcel) {
    // Each read passes the class loader of the expected type, so the parcel can rebuild these
    // types.
    dataSet = (DataSetIdent) parcel.readValue(DataSetIdent.class.getClassLoader());
    referenceLocation = (LocationCoordinate) parcel.readValue(LocationCoordinate.class
        .getClassLoader());
    referenceTime = (DateTime) parcel.readValue(DateTime.class.getClassLoader());
    createdTime = (DateTime) parcel.readValue(DateTime.class.getClassLoader());
    receivedTime = (DateTime) parcel.readValue(DateTime.class.getClassLoader());
    value = parcel.readString();
  }

  /**
   * A null argument is ignored and the previous value is kept.
   */
  public void setValue(String val) {
    if (val != null) {
      this.value = val;
    }
  }

  public String getValue() {
    return value;
  }

}
