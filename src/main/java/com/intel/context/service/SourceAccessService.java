/*
 * Abstract base for context-source services with final lifecycle callbacks. onCreate builds the
 * Accessor. The first bind reads the "token.unique" extra and, on a background thread, registers a
 * SourceAccess wrapping this service with the publisher under that token. Subclasses supply init,
 * activateContext, deactivateContext and updateContext. Every bind returns the same plain Binder.
 */
package com.intel.context.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public abstract class SourceAccessService extends Service {
  private final IBinder mBinder = new Binder();
  /**
   * Set under the lock on the first bind, so registration is attempted at most once per service
   * instance. It stays true even when the token or accessor is missing, so later binds never
   * retry.
   */
  boolean inited = false;
  Accessor mAccessor;
  String tokenUnique;
  SourceAccess sa;

  protected Accessor accessor() {
    return mAccessor;
  }

  @Override
  public final void onCreate() {
    Log.e("SOURCE", "onCreate() method called");
    super.onCreate();
    try {
      // If construction throws, the service stops itself and mAccessor stays null, so onBind skips
      // registration.
      mAccessor = new Accessor(getApplicationContext());
    } catch (Exception exp) {
      exp.printStackTrace();
      stopSelf();
    }
  }

  @Override
  public final void onLowMemory() {
    Log.e("SOURCE", "onLowMemory() method called");
    super.onLowMemory();
  }

  @Override
  public final void onRebind(Intent intent) {
    Log.e("SOURCE", "onRebind(intent) method called");
    super.onRebind(intent);
  }

  @Override
  public final void onStart(Intent intent, int startId) {
    Log.e("SOURCE", "onStart(Intent intent, int startId) method called");
    super.onStart(intent, startId);
  }

  @Override
  public final boolean onUnbind(Intent intent) {
    Log.e("SOURCE", "onUnbind(Intent intent) method called");
    return super.onUnbind(intent);
  }

  @Override
  public final void onDestroy() {
    // The null check covers an onCreate whose Accessor construction failed.
    if (mAccessor != null) {
      mAccessor.disconnect();
    }
    mAccessor = null;
    Log.e("SOURCE", "onDestroy() method called");
    super.onDestroy();
  }

  @Override
  public final IBinder onBind(Intent intent) {
    Log.e("SOURCE", "onBind(Intent intent) method called");

    synchronized (this) {
      if (inited) {
        return mBinder;
      }
      inited = true;
    }
    tokenUnique = (String) intent.getExtras().get("token.unique");
    if (tokenUnique == null || mAccessor == null) {
      return mBinder;
    }
    Log.e("SOURCE", "The unique token is!!:" + tokenUnique);
    // The thread is created before sa is assigned but started only afterwards, so run always sees
    // a non-null sa.
    ConnectionThread ct = new ConnectionThread(this.getApplicationContext());
    Log.e("SOURCE", "Source connection thread just started");
    sa = new SourceAccess(this);

    ct.start();
    return mBinder;
  }

  public final boolean FinalizeSource() {
    Log.e("SOURCE", "FinalizeSource() was called!");
    return true;
  }

  public abstract void init(SourceEngineAccess sourceAccess);

  public abstract boolean activateContext(SubscriptionTuplet options, DataSetIdent ident,
      SourcePublisher sourcePublisher) throws CFException;

  public abstract boolean deactivateContext(DataSetIdent ident) throws CFException;

  public abstract void updateContext();

  private class ConnectionThread extends Thread {
    Context context;

    public ConnectionThread(Context c) {
      this.context = c;
    }

    /**
     * A CFException from registration is only logged, which leaves the service bound but
     * unregistered.
     */
    @Override
    public void run() {
      Log.e("SOURCE", "New accessor created");
      try {
        mAccessor.getPublisherInterface().RegisterContextSource(tokenUnique, sa);

      } catch (CFException e1) {
        Log.e("SOURCE", "Error registering the Context Source");
        e1.printStackTrace();
      }
    }
  }
}
