package com.intel.context.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A checked exception that can cross a binder. The source code, error code and message are written
 * in that order, and readFromParcel must read them in the same order.
 */
public class CFException extends Exception implements Parcelable {

  /**
   * Creates CFException objects from a Parcel.
   */
  public static final Parcelable.Creator<CFException> CREATOR =
      new Parcelable.Creator<CFException>() {
        @Override
        public CFException createFromParcel(Parcel in) {
          return new CFException(in);
        }

        @Override
        public CFException[] newArray(int size) {
          return new CFException[size];
        }
      };

  /**
   * Exception origin indicates what module the error originated in.
   */
  public static enum Source {
    /**
     * The setters index values() by these numbers, so each code must equal the constant's
     * declaration position.
     */
    CFERROR_SRC_UNKNOWN(0),
    CFERROR_SRC_FRAMEWORK(1),
    CFERROR_SRC_SOURCE(2),
    CFERROR_SRC_INTERFACE(3),
    CFERROR_SRC_TRANSPORT(4),
    CFERROR_SRC_FRAMEWORK_POLICYENGINE(5),
    CFERROR_SRC_FRAMEWORK_STORE(6),
    CFERROR_SRC_FRAMEWORK_HISTORICALENGINE(7);

    private int code;

    private Source(int c) {
      code = c;
    }

    public int getCode() {
      return this.code;
    }
  }

  /**
   * Error codes carried by the exception.
   */
  public static enum ErrorCode {
    /**
     * No error has occured, operation is successful.
     */
    CFERROR_SUCCESS(0),
    /**
     * Each code must equal its declaration position, because setErrCode(int) and the parcel round
     * trip index values() with it.
     */
    CFERROR_INTERNAL(1),
    CFERROR_NOT_IMPLEMENTED(2), CFERROR_INVALID_PARAM(3), CFERROR_NOT_FOUND(4),
    CFERROR_MEMORY_ALLOC_FAILED(5),
    /**
     * Something was not initialized properly.
     */
    CFERROR_NOT_INITIALIZED(6),
    CFERROR_ACCESS_DENIED(7), FREE(8), CFERROR_CLIENT_NO_POLICIES_MATCH(9),
    CFERROR_POLICY_NOSETID(10), CFERROR_POLICY_FORMAT(11), CFERROR_POLICY_NOID(12),
    CFERROR_POLICY_NORESOURCE(13), CFERROR_FATAL_ERROR(14), CFERROR_ACCESS_DENIED_ERROR_DB(15),
    CFERROR_INVALID_CREDENTIALS(16), CFERROR_ACCESS_NOT_DEFINED(17);

    private int code;

    private ErrorCode(int c) {
      code = c;
    }

    public int getCode() {
      return this.code;
    }
  }

  public Source source;
  public ErrorCode errCode;
  public String message;

  /**
   * Setter for the source.
   *
   * @param n the specified source code
   */
  public void setSource(int n) {
    // n must lie between 0 and 7, or an ArrayIndexOutOfBoundsException is thrown.
    Source[] sources = Source.values();
    this.source = sources[n];
  }

  /**
   * Setter for the error code.
   *
   * @param n the specified error code
   */
  public void setErrCode(int n) {
    // n must lie between 0 and 17, or an ArrayIndexOutOfBoundsException is thrown.
    ErrorCode[] errorCodes = ErrorCode.values();
    this.errCode = errorCodes[n];
  }


  public void setSource(Source source) {
    this.source = source;
  }

  public ErrorCode getErrCode() {
    return errCode;
  }

  public void setErrCode(ErrorCode errCode) {
    this.errCode = errCode;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Constructor.
   */
  public CFException() {
    message = new String("Empty default exception");
    source = Source.CFERROR_SRC_UNKNOWN;
    errCode = ErrorCode.CFERROR_SUCCESS;
  }

  /**
   * Constructor.
   *
   * @param message message for exception
   * @param source source of exception
   * @param errCode error code of exception
   */
  public CFException(String message, Source source, ErrorCode errCode) {
    this.message = message;
    this.source = source;
    this.errCode = errCode;
  }

  /**
   * Constructor.
   *
   * @param in Parcel with parcelable data
   */
  private CFException(Parcel in) {
    // Defaults are set first and then replaced by the parcel contents.
    this.source = Source.CFERROR_SRC_UNKNOWN;
    this.errCode = ErrorCode.CFERROR_SUCCESS;
    readFromParcel(in);
  }

  @Override
  public String getMessage() {
    return this.message;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(source.getCode());
    dest.writeInt(errCode.getCode());
    dest.writeString(message);
  }

  /**
   * Reads the exception from a Parcel.
   * @param in data to read
   */
  public void readFromParcel(Parcel in) {
    int source_code = in.readInt();
    int errCode_code = in.readInt();

    this.setErrCode(errCode_code);
    this.setSource(source_code);

    // These fields belong to the shared enum constants. Because the codes equal the indices, the
    // same value is written back, but any other value would change the code for every user of that
    // constant.
    this.source.code = source_code;
    this.errCode.code = errCode_code;
    this.message = in.readString();
  }
}
