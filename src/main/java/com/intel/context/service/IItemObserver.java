package com.intel.context.service;

/**
 * The observer as the subscription engine holds it: ItemObserverWrapper passes its calls on.
 */
public interface IItemObserver extends ItemObserver {
}
