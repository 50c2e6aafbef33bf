package com.intel.context.service;

import android.os.RemoteException;

/**
 * Each call hands the engine a CFExceptionContainer and rethrows any exception the engine puts in
 * it.
 */
public class Subscription {
  ISubscriptionBinder binder;
  CFException genericException;

  /**
   * Constructor.
   *
   * @param subscriptionInterfaceBinder the Binder to the Subscription Engine Interface
   */
  public Subscription(ISubscriptionBinder subscriptionInterfaceBinder) {
    binder = subscriptionInterfaceBinder;
    // One shared instance is thrown for every RemoteException.
    genericException =
        new CFException("There was a problem communicating with CAC",
            CFException.Source.CFERROR_SRC_INTERFACE, CFException.ErrorCode.CFERROR_INTERNAL);
  }

  /**
   * Registers an observer for new items of the specified data set.
   *
   * @param itemObserver the callback interface that gets notified when new items are stored
   * @param options the registration info
   * @return the observed data set
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public DataSetIdent addItemObserver(ItemObserver itemObserver, SubscriptionTuplet options)
      throws CFException {
    if (itemObserver == null || options == null) {
      throw new IllegalArgumentException();
    }
    // The subscription identifier is required as well as the options object.
    if (options.identifier == null) {
      throw new IllegalArgumentException();
    }

    IItemObserver observer = new ItemObserverWrapper(itemObserver);

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      DataSetIdent ret = binder.addItemObserver(observer, options, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }

  /**
   * Removes the item observer from the data.
   *
   * @param itemObserver the callback interface that will stop getting notified when new items
   *     are stored
   * @param ident contains the observed data
   * @return an indication of success or failure
   * @throws CFException if the binder transaction fails or the engine reports an error
   */
  public boolean removeItemObserver(ItemObserver itemObserver, DataSetIdent ident)
      throws CFException {
    if (itemObserver == null || ident == null) {
      throw new IllegalArgumentException();
    }

    // A new wrapper is created on every call instead of reusing the one passed to addItemObserver.
    IItemObserver observer = new ItemObserverWrapper(itemObserver);

    try {
      CFExceptionContainer temp = new CFExceptionContainer();
      boolean ret = binder.removeItemObserver(observer, ident, temp);
      if (!temp.isEmpty()) {
        throw temp.getE();
      }
      return ret;
    } catch (RemoteException e) {
      throw genericException;
    }
  }
}
