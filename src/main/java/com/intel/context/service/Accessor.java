/*
 * Connects a client to the CAC's service and hands out its engine interfaces. The constructor
 * starts an asynchronous bind. The connection callback stores the binder and releases a one-shot
 * latch. Each getter waits on that latch, then asks the binder for the local interface registered
 * under the wanted type's name. Publisher is returned as it comes, while the subscription and
 * historical binders are wrapped in Subscription and Historical. disconnect unbinds the same
 * connection object that the constructor bound.
 */
package com.intel.context.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Binds to the CAC's service and hands out its interfaces, which its binder gives through
 * queryLocalInterface under each interface's class name. The getters wait a bounded time for the
 * connection, so they must not run on the thread that delivers it before it came.
 */
public class Accessor {
  public static final ComponentName CAC_SERVICE =
      new ComponentName("com.intel.context", "com.intel.context.service.ContextService");
  /**
   * The wait applies to each getter call, but only until the latch opens; after that every call
   * returns at once.
   */
  private static final long CONNECT_TIMEOUT_MS = 5000;

  private Context context;
  /**
   * Counted down once by the first connection and never re-armed. After a disconnect the getters
   * no longer wait; they fail fast until a reconnect sets binder again.
   */
  private final CountDownLatch connected = new CountDownLatch(1);
  /**
   * Volatile because the connection callbacks write it on one thread and the getters read it on
   * others.
   */
  private volatile IBinder binder;
  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      binder = service;
      connected.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the binder is cleared; the latch stays open, so later getters throw instead of
      // waiting.
      binder = null;
    }
  };

  /**
   * Constructor. Starts binding to the CAC.
   *
   * @param c the context that binds
   */
  public Accessor(Context c) {
    context = c;
    context.bindService(new Intent().setComponent(CAC_SERVICE), connection,
        Context.BIND_AUTO_CREATE);
  }

  public Publisher getPublisherInterface() throws CFException {
    return getInterface(Publisher.class);
  }

  public Subscription getSubscriptionInterface() throws CFException {
    // The engine binders are wrapped so that callers get CFException-based methods instead of raw
    // binder calls.
    return new Subscription(getInterface(ISubscriptionBinder.class));
  }

  public Historical getHistoricalInterface() throws CFException {
    return new Historical(getInterface(IHistoricalBinder.class));
  }

  public void disconnect() {
    context.unbindService(connection);
  }

  private <T extends IInterface> T getInterface(Class<T> type) throws CFException {
    try {
      // The result of the await is ignored: on timeout binder is still null and the check below
      // throws.
      connected.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and goes on, so an interrupted call still succeeds if the
      // binder is already there.
      Thread.currentThread().interrupt();
    }
    IBinder service = binder;
    IInterface local = service == null ? null : service.queryLocalInterface(type.getName());
    // isInstance(null) is false, so a null binder, a binder without that local interface, or one
    // of another type all end in NOT_INITIALIZED.
    if (!type.isInstance(local)) {
      throw new CFException("CAC is not reachable", CFException.Source.CFERROR_SRC_INTERFACE,
          CFException.ErrorCode.CFERROR_NOT_INITIALIZED);
    }
    return type.cast(local);
  }
}
