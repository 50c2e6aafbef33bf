/*
 * Adapts a plain ItemObserver to IItemObserver so that it can be passed to
 * ISubscriptionBinder.addItemObserver. It adds no state or logic of its own.
 */
package com.intel.context.service;

import android.os.RemoteException;

/**
 * Passes each call of the subscription engine on to the ItemObserver it wraps.
 */
public class ItemObserverWrapper implements IItemObserver {
  /**
   * Not checked for null; ClientTest builds one around null, so any delivered call would throw
   * NullPointerException.
   */
  private ItemObserver observer;

  public ItemObserverWrapper(ItemObserver itemObserver) {
    observer = itemObserver;
  }

  @Override
  public void itemReceived(Item item) throws RemoteException {
    observer.itemReceived(item);
  }

  @Override
  public void subscriptionStatus(DataSetIdent dataSet, CFSubscriptionState state)
      throws RemoteException {
    observer.subscriptionStatus(dataSet, state);
  }
}
