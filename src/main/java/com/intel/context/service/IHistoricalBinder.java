/*
 * The binder contract of the historical engine. Engine failures are written into the container
 * passed in, and transport failures surface as RemoteException. ClientTest shows the Historical
 * wrapper turning both into CFException.
 */
package com.intel.context.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The CAC's historical engine. An error of the engine is put in the container.
 */
public interface IHistoricalBinder extends IInterface {
  ItemList getStoredData(String query, CFExceptionContainer e) throws RemoteException;

  String createDataStore(DataStoreTuple tuple, CFExceptionContainer e) throws RemoteException;

  boolean storeData(String dataSet, Item item, CFExceptionContainer e) throws RemoteException;

  String getDataSet(RecordTuple tuple, String filter, CFExceptionContainer e)
      throws RemoteException;
}
