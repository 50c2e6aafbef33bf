/*
 * Callback contract: itemReceived for each new item, and subscriptionStatus when an add or remove
 * action has been handled.
 */
package com.intel.context.service;

import android.os.RemoteException;

/**
 * Notified of the new items of an observed data set, and of the state of its subscription.
 */
public interface ItemObserver {
  void itemReceived(Item item) throws RemoteException;

  void subscriptionStatus(DataSetIdent dataSet, CFSubscriptionState state) throws RemoteException;
}
