/*
 * A record of the observer action the engine handled, its outcome and a free-text message.
 */
package com.intel.context.service;

/**
 * What the subscription engine reports to an observer once it has handled an action.
 */
public class CFSubscriptionState {

  /**
   * The action that was handled.
   */
  public static enum CFActionCode {
    ACODE_ADD_ITEM_OBSERVER, ACODE_REMOVE_ITEM_OBSERVER
  }

  /**
   * How the action ended.
   */
  public static enum CFActionStatus {
    ASTATUS_SUBSCRIPTION_OK, ASTATUS_SUBSCRIPTION_REMOVED_OK
  }

  /**
   * Public and not final, unlike the code and status, so any holder can change it after
   * construction.
   */
  public String message;
  private CFActionCode actionCode;
  private CFActionStatus actionStatus;

  /**
   * The arguments are stored as given, with no null checks.
   */
  public CFSubscriptionState(CFActionCode actionCode, CFActionStatus actionStatus, String message) {
    this.actionCode = actionCode;
    this.actionStatus = actionStatus;
    this.message = message;
  }

  public CFActionCode getActionCode() {
    return actionCode;
  }

  public CFActionStatus getActionStatus() {
    return actionStatus;
  }
}
