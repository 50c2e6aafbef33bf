/*
 * The callback through which the source pushes each update for a subscriber's data set.
 */
package com.intel.context.service;

/**
 * Handed in by the CAC with activateContext: takes the source's updates for a subscriber.
 */
public interface SourcePublisher {
  void publishContextUpdate(DataSetIdent dataSet, Item item);
}
