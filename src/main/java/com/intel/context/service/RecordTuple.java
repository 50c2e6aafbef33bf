/*
 * Parcelable carrying three strings: identifier, options and dateTimeRequest. Only identifier has
 * accessors; the other two pass through the parcel unchanged.
 */
package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordTuple implements Parcelable {

  public static final Parcelable.Creator<RecordTuple> CREATOR =
      new Parcelable.Creator<RecordTuple>() {
        @Override
        public RecordTuple createFromParcel(Parcel in) {
          return new RecordTuple(in);
        }

        @Override
        public RecordTuple[] newArray(int size) {
          return new RecordTuple[size];
        }
      };
  private String identifier, options, dateTimeRequest;

  public RecordTuple() {}

  private RecordTuple(Parcel in) {
    readFromParcel(in);
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order must match readFromParcel below. Null strings are allowed and come back as null.
    dest.writeString(identifier);
    dest.writeString(options);
    dest.writeString(dateTimeRequest);
  }

  private void readFromParcel(Parcel in) {
    identifier = in.readString();
    options = in.readString();
    dateTimeRequest = in.readString();
  }
}
