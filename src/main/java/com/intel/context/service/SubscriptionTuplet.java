/*
 * Mutable public fields; Host sets only identifier and leaves options null.
 */
package com.intel.context.service;

/**
 * Names the context to subscribe to, with the subscriber's options.
 */
public class SubscriptionTuplet {
  public String identifier;
  public String options;
}
