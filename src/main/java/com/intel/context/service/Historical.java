package com.intel.context.service;

import android.os.RemoteException;

/**
 * Each call hands the engine a CFExceptionContainer. When the engine fills it, that exception is
 * rethrown here instead of returning the result.
 */
public class Historical {
  private IHistoricalBinder binder;
  private CFException genericException;

  /**
   * Constructor.
   *
   * @param historicalBinder the Binder to the Historical Engine Interface
   */
  public Historical(IHistoricalBinder historicalBinder) {
    binder = historicalBinder;
    // One shared instance is thrown for every RemoteException, so its stack trace always points to
    // this constructor.
    genericException =
        new CFException("There was a problem communicating with CAC",
            CFException.Source.CFERROR_SRC_INTERFACE, CFException.ErrorCode.CFERROR_INTERNAL);
  }

  /**
   * Returns the stored data matching a query.
   *
   * @param query the query sent to the historical engine
   * @return the matching items
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public ItemList getStoredData(String query) throws CFException {
    // A null argument fails locally with an unchecked IllegalArgumentException and never reaches
    // the binder.
    if (query == null) {
      throw new IllegalArgumentException();
    }

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      ItemList ret = binder.getStoredData(query, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }

  /**
   * Creates a data set for storing items with the defined parameters.
   *
   * @param tuple holds all values required for data set creation
   * @return a String that identifies the data set
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public String createDataStore(DataStoreTuple tuple) throws CFException {
    if (tuple == null) {
      throw new IllegalArgumentException();
    }

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      String ret = binder.createDataStore(tuple, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }

  /**
   * Stores an item on a specified data set.
   *
   * @param dataSet identifies the specific data set
   * @param item the item to be stored
   * @return an indication of success or failure
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public boolean storeData(String dataSet, Item item) throws CFException {
    if (dataSet == null || item == null) {
      throw new IllegalArgumentException();
    }

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      boolean ret = binder.storeData(dataSet, item, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }

  /**
   * Returns the data set matching the specified tuple and filter.
   *
   * @param tuple holds all values required for retrieval
   * @param filter filter applied to the lookup
   * @return the data set as returned by the engine
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public String getDataSet(RecordTuple tuple, String filter) throws CFException {
    if (tuple == null) {
      throw new IllegalArgumentException();
    }

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      // filter is not checked and may be passed on as null.
      String ret = binder.getDataSet(tuple, filter, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }
}
