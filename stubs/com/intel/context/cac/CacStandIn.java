/*
 * Stand-in for the CAC, the context framework service that this machine lacks: its publisher
 * registry, subscription engine and historical store, kept in memory. Its binder gives these
 * interfaces locally, as Accessor asks for them.
 */
package com.intel.context.cac;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.intel.context.service.CFException;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.DateTime;
import com.intel.context.service.IHistoricalBinder;
import com.intel.context.service.IItemObserver;
import com.intel.context.service.ISubscriptionBinder;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.Publisher;
import com.intel.context.service.RecordTuple;
import com.intel.context.service.SourceAccess;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacStandIn extends Binder
    implements Publisher, ISubscriptionBinder, IHistoricalBinder {
  private final Map<String, SourceAccess> sources = new HashMap<>();
  private final Map<String, List<IItemObserver>> observers = new HashMap<>();
  private final Map<String, String> dataSetTypes = new LinkedHashMap<>();
  private final List<Item> items = new ArrayList<>();

  @Override
  public IInterface queryLocalInterface(String descriptor) {
    // Any descriptor naming an implemented interface answers with this object, whereas
    // android.os.Binder returns only the owner attached for one descriptor.
    for (Class<?> type : CacStandIn.class.getInterfaces()) {
      if (type.getName().equals(descriptor)) {
        return this;
      }
    }
    return null;
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public synchronized void RegisterContextSource(String token, SourceAccess access) {
    sources.put(token, access);
    notifyAll();
  }

  /** Waits up to timeoutMs for a source to register under token; null when none did. */
  public synchronized SourceAccess awaitSource(String token, long timeoutMs)
      throws InterruptedException {
    if (!sources.containsKey(token)) {
      wait(timeoutMs);
    }
    return sources.get(token);
  }

  @Override
  public DataSetIdent addItemObserver(IItemObserver observer, SubscriptionTuplet options,
      CFExceptionContainer e) throws RemoteException {
    synchronized (this) {
      observers.computeIfAbsent(options.identifier, k -> new ArrayList<>()).add(observer);
    }
    DataSetIdent ident = new DataSetIdent();
    ident.setValue(options.identifier.getBytes());
    observer.subscriptionStatus(ident, new CFSubscriptionState(
        CFSubscriptionState.CFActionCode.ACODE_ADD_ITEM_OBSERVER,
        CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_OK, "observer added"));
    return ident;
  }

  @Override
  public boolean removeItemObserver(IItemObserver observer, DataSetIdent ident,
      CFExceptionContainer e) throws RemoteException {
    List<IItemObserver> removed;
    synchronized (this) {
      removed = observers.remove(new String(ident.value));
    }
    observer.subscriptionStatus(ident, new CFSubscriptionState(
        CFSubscriptionState.CFActionCode.ACODE_REMOVE_ITEM_OBSERVER,
        CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_REMOVED_OK, "observer removed"));
    return removed != null;
  }

  /** Publishes value to the observers of the data set identifier, as an item of that data set. */
  public void publish(String identifier, String value) throws RemoteException {
    Item item = new Item();
    item.dataSet = new DataSetIdent();
    item.dataSet.setValue(identifier.getBytes());
    item.setValue(value);
    List<IItemObserver> targets;
    synchronized (this) {
      targets = new ArrayList<>(observers.getOrDefault(identifier, new ArrayList<>()));
    }
    for (IItemObserver observer : targets) {
      observer.itemReceived(item);
    }
  }

  @Override
  public synchronized String createDataStore(DataStoreTuple tuple, CFExceptionContainer e) {
    String id = "dataSet" + (dataSetTypes.size() + 1);
    dataSetTypes.put(id, tuple.getType());
    return id;
  }

  @Override
  public synchronized String getDataSet(RecordTuple tuple, String filter,
      CFExceptionContainer e) {
    JSONArray ids = new JSONArray();
    for (Map.Entry<String, String> set : dataSetTypes.entrySet()) {
      if (set.getValue().equals(tuple.getIdentifier())) {
        ids.put(set.getKey());
      }
    }
    if (ids.length() == 0) {
      e.setE(new CFException("No data set of type " + tuple.getIdentifier(),
          CFException.Source.CFERROR_SRC_FRAMEWORK_HISTORICALENGINE,
          CFException.ErrorCode.CFERROR_NOT_FOUND));
      return null;
    }
    return "{\"dataSet\":" + ids + "}";
  }

  @Override
  public synchronized boolean storeData(String dataSet, Item item, CFExceptionContainer e) {
    item.dataSet = new DataSetIdent();
    item.dataSet.setValue(dataSet.getBytes());
    item.receivedTime = new DateTime();
    item.receivedTime.gmtTime = System.currentTimeMillis();
    items.add(item);
    return true;
  }

  /**
   * Answers {"dataSet":id,"where":{"value_KEY":{"=":V},...},"latestOf":{"itemIdentifiers":[...]}}:
   * the items of the data set whose value has KEY equal to V, only the newest of each combination
   * of the identified keys, oldest first.
   */
  @Override
  public synchronized ItemList getStoredData(String query, CFExceptionContainer e) {
    try {
      JSONObject q = new JSONObject(query);
      JSONObject where = q.getJSONObject("where");
      JSONArray latestOf = q.getJSONObject("latestOf").getJSONArray("itemIdentifiers");
      Map<String, Item> newest = new LinkedHashMap<>();
      for (Item item : items) {
        JSONObject value = new JSONObject(item.value);
        boolean matches = new String(item.dataSet.value).equals(q.getString("dataSet"));
        for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
          String key = keys.next();
          matches &= where.getJSONObject(key).get("=").equals(value.opt(field(key)));
        }
        if (matches) {
          StringBuilder group = new StringBuilder();
          for (int i = 0; i < latestOf.length(); i++) {
            group.append(value.opt(field(latestOf.getString(i)))).append('\n');
          }
          newest.remove(group.toString());
          newest.put(group.toString(), item);
        }
      }
      return new ItemList(new ArrayList<>(newest.values()));
    } catch (JSONException ex) {
      e.setE(new CFException(ex.getMessage(),
          CFException.Source.CFERROR_SRC_FRAMEWORK_HISTORICALENGINE,
          CFException.ErrorCode.CFERROR_INVALID_PARAM));
      return null;
    }
  }

  private static String field(String identifier) {
    return identifier.substring("value_".length());
  }
}
