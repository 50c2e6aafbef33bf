/*
 * The binder contract for adding and removing item observers. addItemObserver returns a data set
 * identity, and removeItemObserver takes an observer with such an identity.
 */
package com.intel.context.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The CAC's subscription engine. An error of the engine is put in the container.
 */
public interface ISubscriptionBinder extends IInterface {
  DataSetIdent addItemObserver(IItemObserver observer, SubscriptionTuplet options,
      CFExceptionContainer e) throws RemoteException;

  boolean removeItemObserver(IItemObserver observer, DataSetIdent ident, CFExceptionContainer e)
      throws RemoteException;
}
