/*
 * Checks the Historical and Subscription wrappers the source relies on, and the Parcelable values
 * that cross a binder. Dynamic proxies implement both binder interfaces at once. One list of calls
 * then covers every wrapper method under each binder behaviour: an engine error in the container,
 * or a RemoteException. Each parcel round trip writes a value, rewinds, and reads it back through
 * the class's CREATOR.
 */
package com.intel.context.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The client calls that the source rests on, and the values that cross a binder.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {
  /**
   * A wrapper around null; it is only passed along and never called here.
   */
  private final ItemObserver observer = new ItemObserverWrapper(null);

  @Test
  public void engineErrorsAreRethrownAndRemoteErrorsBecomeInternal() {
    CFException engine = new CFException("engine", CFException.Source.CFERROR_SRC_FRAMEWORK,
        CFException.ErrorCode.CFERROR_NOT_FOUND);
    // Each call finds the container as its last argument. Boolean methods return false because a
    // proxy returning null for a primitive type would throw.
    for (ThrowingRunnable call : calls((proxy, method, args) -> {
      ((CFExceptionContainer) args[args.length - 1]).setE(engine);
      return method.getReturnType() == boolean.class ? false : null;
    })) {
      // The same exception object is rethrown, not a copy.
      assertSame(engine, assertThrows(CFException.class, call));
    }
    for (ThrowingRunnable call : calls((proxy, method, args) -> {
      // A transport failure becomes a CFException with CFERROR_INTERNAL.
      throw new RemoteException();
    })) {
      assertEquals(CFException.ErrorCode.CFERROR_INTERNAL,
          assertThrows(CFException.class, call).getErrCode());
    }
  }

  @Test
  public void nullArgumentsAreRefused() {
    // Null binders suffice because the argument checks must throw IllegalArgumentException before
    // any binder call.
    Historical historical = new Historical(null);
    Subscription subscription = new Subscription(null);
    // Each call leaves one required argument null; a SubscriptionTuplet with a null identifier
    // counts as missing too.
    for (ThrowingRunnable call : Arrays.<ThrowingRunnable>asList(
        () -> historical.getStoredData(null), () -> historical.createDataStore(null),
        () -> historical.storeData(null, new Item()), () -> historical.getDataSet(null, ""),
        () -> subscription.addItemObserver(observer, new SubscriptionTuplet()),
        () -> subscription.removeItemObserver(null, new DataSetIdent()))) {
      assertThrows(IllegalArgumentException.class, call);
    }
  }

  @Test
  public void valuesCrossAParcel() {
    // Source, error code and message all survive the round trip.
    CFException e = roundTrip(new CFException("denied",
        CFException.Source.CFERROR_SRC_FRAMEWORK_STORE, CFException.ErrorCode.CFERROR_ACCESS_DENIED),
        CFException.CREATOR);
    assertEquals(CFException.Source.CFERROR_SRC_FRAMEWORK_STORE, e.source);
    assertEquals(CFException.ErrorCode.CFERROR_ACCESS_DENIED, e.errCode);
    assertEquals("denied", e.getMessage());
    Item item = new Item();
    // Item's dataSet and receivedTime are Serializable, so the parcel carries them whole.
    item.dataSet = new DataSetIdent();
    item.dataSet.setValue("set".getBytes());
    item.receivedTime = new DateTime();
    item.receivedTime.gmtTime = 42;
    item.setValue("{\"update\":0}");
    Item back = roundTrip(item, Item.CREATOR);
    assertArrayEquals("set".getBytes(), back.dataSet.value);
    assertEquals(42, back.receivedTime.gmtTime);
    assertEquals("{\"update\":0}", back.getValue());
    RecordTuple tuple = new RecordTuple();
    tuple.setIdentifier("Historical.Usage");
    assertEquals("Historical.Usage", roundTrip(tuple, RecordTuple.CREATOR).getIdentifier());
  }

  /** Every call of Historical and Subscription, over a binder that answers with handler. */
  private List<ThrowingRunnable> calls(InvocationHandler handler) {
    // Both interfaces sit on one proxy, so the same object backs Historical and Subscription.
    Object binder = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IHistoricalBinder.class, ISubscriptionBinder.class}, handler);
    Historical historical = new Historical((IHistoricalBinder) binder);
    Subscription subscription = new Subscription((ISubscriptionBinder) binder);
    SubscriptionTuplet tuplet = new SubscriptionTuplet();
    tuplet.identifier = "com.intel.aware.scenecontext";
    return Arrays.<ThrowingRunnable>asList(() -> historical.getStoredData("{}"),
        () -> historical.createDataStore(new DataStoreTuple()),
        () -> historical.storeData("set", new Item()),
        () -> historical.getDataSet(new RecordTuple(), null),
        () -> subscription.addItemObserver(observer, tuplet),
        () -> subscription.removeItemObserver(observer, new DataSetIdent()));
  }

  private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
    Parcel parcel = Parcel.obtain();
    value.writeToParcel(parcel, 0);
    // Rewinds before reading; otherwise createFromParcel would start at the end of the written
    // data.
    parcel.setDataPosition(0);
    return creator.createFromParcel(parcel);
  }
}
