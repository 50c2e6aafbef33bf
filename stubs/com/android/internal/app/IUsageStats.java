/*
 * Stand-in for the device's usage statistics interface, which Android SDK 35 no longer has: the
 * members that UsageQuery calls. In one process the binder gives it locally.
 */
package com.android.internal.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.android.internal.os.PkgUsageStats;

public interface IUsageStats extends IInterface {
  PkgUsageStats[] getAllPkgUsageStats() throws RemoteException;

  abstract class Stub extends Binder implements IUsageStats {
    private static final String DESCRIPTOR = IUsageStats.class.getName();

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IUsageStats asInterface(IBinder binder) {
      // A remote binder gives null here; generated AIDL stubs wrap it in a proxy.
      return binder == null ? null : (IUsageStats) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
