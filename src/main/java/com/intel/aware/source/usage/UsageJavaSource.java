/*
 * Runs as a context source service that, while it has subscribers, watches a scene context source
 * and records per-scene usage in a Historical table. activateContext sets up the shared parts for
 * the first subscriber: usage table, handler thread, scene observer and alarm receiver.
 * deactivateContext tears them down with the last. Each scene change, and each half-hour alarm,
 * posts a SceneTriggerThread for the previous scene onto the handler thread and then re-arms a
 * single alarm. When that task reports a change, MyHandler publishes an update item to every
 * subscriber. Adding and removing the observer block on a lock object until subscriptionStatus
 * reports the outcome.
 */
package com.intel.aware.source.usage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.intel.context.service.CFException;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemObserver;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.Subscription;
import com.intel.context.service.SubscriptionTuplet;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageJavaSource extends SourceAccessService {

	private Subscription mSubscription = null;
	private Historical   mHistorical = null;
	private PendingIntent mPendingIntent = null; 
	/**
	 * Keyed by the data set identifier bytes turned into a String; its monitor also guards shared
	 * setup, teardown and publishing.
	 */
	private final Map<String, SourcePublisher> mSubscriptionMap = new HashMap<String, SourcePublisher>();
	private HistoricDataQuery                  mHistoricQuery = null;
	private AlarmReceiver mAlarmReceiver = null; 	
	private DataSetIdent    mSceneDataSet = null;
	/**
	 * Scene in effect before the latest change; it is handed to each trigger task and stays null
	 * until the first scene arrives.
	 */
	private String          mPreScene = null;
	private String          mCurScene = null;
	private HandlerThread     mHandleThread =null;
	private MyHandler         mHandler =null;	
	private Context           mContext =null;
	/**
	 * waitSubscriptionResult waits on this object, and notifySubscriptionResult sets
	 * mHasGetAddCFStatus and notifies under the same lock, so a status that comes before the wait
	 * is not lost.
	 */
	private String           mSubscriptionSign = "SUBSCRIPTION_SCENE";  // locker
	private boolean          mAddSceneObserverResult = false;
	private String           mRemoveSign = "REMOVE_SCENE";  // locker
	private boolean          mRemoveSceneObserverResult = false;
	private boolean          mHasGetAddCFStatus = false;
	private boolean          mHasGetRemoveCFStatus = false;
	private ItemObserver mObserver = new ItemObserver() {

		@Override
		public void itemReceived(Item item) throws RemoteException {
			Log.d("UsageJavaSource", item.value);
			Log.d("UsageJavaSource", "current scene " + mCurScene);
            // Items without a parsable scene are ignored. On a scene change from A to B, the
            // pending alarm is cancelled and a task is posted for A. mPreScene then becomes B, and
            // the alarm restarts from now.
            String scene = parseReceivedData(item.value);
            if(scene != null){
            	cancelAlarm();
            	mCurScene = scene;
            	// mPreScene must be read before it is overwritten two lines below, or the task
            	// would get the new scene.
            	SceneTriggerThread thread = new SceneTriggerThread(mPreScene, mContext, mHistoricQuery, mHandler);
            	mHandler.post(thread);
            	mPreScene = mCurScene;
            	setAlarm();
            }
		}

		@Override
		public void subscriptionStatus(DataSetIdent ds, CFSubscriptionState state) throws RemoteException {
			Log.d("UsageJavaSource", "subscriptionStatus :" + state.getActionCode() + "\t :" + state.message);
		     switch(state.getActionCode()){ 
		        case  ACODE_ADD_ITEM_OBSERVER:
		        	// Wakes the thread blocked in waitSubscriptionResult or waitRemoveResult with
		        	// the reported status.
		        	notifySubscriptionResult(state.getActionStatus());
		        	break;
		        case ACODE_REMOVE_ITEM_OBSERVER:
		        	notifyRemoveResult(state.getActionStatus());
		        	break;
		        default:
		        	Log.e("UsageJavaSource", "undefined subscriptionStatus :" + state.getActionCode() + "\t :" + state.message);
		        	break;
		    }		
		}
	};
	
	public class AlarmReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("UsageJavaSource", "Receive the every one half hour alert ");
			// With no scene change during the half hour, the same previous scene is processed
			// again; mPreScene already equals mCurScene after each itemReceived.
			SceneTriggerThread thread = new SceneTriggerThread(mPreScene, mContext, mHistoricQuery, mHandler);
			mHandler.post(thread);
			mPreScene = mCurScene;
			setAlarm();
		}		
	}
	private boolean parseOption(String option){
		return true;
	}

	/**
	 * Cancels only the intent this service last set and clears it, so a second call does nothing.
	 */
	private void cancelAlarm(){
		Log.d("UsageJavaSource", "before cancel Alarm");
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		if(am != null){
			if(mPendingIntent != null){
				am.cancel(mPendingIntent);
				mPendingIntent = null;
			}		
		}
	}
	
	/**
	 * Arms a one-shot alarm half an hour ahead on the elapsed-realtime clock; itemReceived and
	 * AlarmReceiver re-arm it after each firing.
	 */
	private void setAlarm(){
		Log.d("UsageJavaSource", "before set Alarm");
		Intent intent = new Intent("USAGE_PERIOD_ALARM");// fires every half hour
		mPendingIntent = PendingIntent.getBroadcast(mContext, 1, intent, 0);
		AlarmManager am  = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, mPendingIntent);
	}
	/**
	 * Expects JSON with a string "scene" member and returns null for anything else.
	 */
	private String parseReceivedData(String value){
		String scene = null;
		try {
			JSONObject jobj = new JSONObject(value);
			scene = jobj.getString("scene");
			Log.d("UsageJavaSource", "in parse receved data " + scene);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("UsageJavaSource", "can't parse received data");
			return null;
		}
		
		return scene;
	}
	@Override  
    public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet, SourcePublisher sourcePublisher) throws CFException {
        if( tuplet == null ){
        	CFException cfe = new CFException();
        	cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        	cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
        	cfe.setMessage("tuplet == null");
        	throw cfe;
        }
     
        if( dataSet == null ){
        	CFException cfe = new CFException();
        	cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        	cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
        	cfe.setMessage("dataSet == null");
        	throw cfe;
        }
      
        if( sourcePublisher == null ){
            CFException cfe = new CFException();
        	cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        	cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
        	cfe.setMessage("sourcePublisher == null");
        	throw cfe;
        } 
      
        Log.d("UsageJavaSource", "activateContext called with options: " + tuplet.options);
        
        boolean ret = parseOption(tuplet.options);
        
        if(!ret){
        	Log.e("UsageJavaSource", "Can't Parse option");
        	return false;
        }
       
        synchronized(mSubscriptionMap){        	
        	// The shared parts serve every subscriber: they are set up for the first one only,
        	// as deactivateContext releases them with the last one.
        	if(mSubscriptionMap.isEmpty()){
        		   ret = initialSceneAndDataBase();
        		if(!ret)
        		{
        			Log.e("UsageJavaSource", "initial scene and data base failed");
        			return false;
        		}
        	
        		Log.d("UsageJavaSource","register alarm service start ");
        		IntentFilter intentFilter = new IntentFilter();
        		intentFilter.addAction("USAGE_PERIOD_ALARM");
        		mAlarmReceiver = new AlarmReceiver();
        		mContext.registerReceiver(mAlarmReceiver, intentFilter);
        	}
        	// A repeated identifier replaces the earlier publisher without adding a new entry.
        	mSubscriptionMap.put(new String(dataSet.value), sourcePublisher);
        }
        
        return true;
	}
	
	/**
	 * Subscribes mObserver to the scene source and blocks until its status arrives. Returns false
	 * if mSceneDataSet is already set, if the call fails, or if the status is not OK, clearing
	 * mSceneDataSet in that last case.
	 */
	private boolean addSceneContextSource(){
		 try {
		        SubscriptionTuplet tup = new SubscriptionTuplet();
		        tup.identifier = "com.intel.aware.scenecontext";
		        
		        if(mSceneDataSet != null){
		        	 Log.e("UsageJavaSource", "mSceneDataSet is not null before first observer it!");
		        	 return false;
		        }
		        // Cleared before the call, so a status delivered while addItemObserver runs is
		        // kept and the wait below returns at once.
		        mHasGetAddCFStatus = false;
		        mSceneDataSet = mSubscription.addItemObserver(mObserver, tup);
		        if(mSceneDataSet  == null){
		        	Log.e("UsageJavaSource", "Failed to add scene observer!");
		        	 return false;
		        }
		    } catch (CFException e) {
		        e.printStackTrace();
		        Log.e("UsageJavaSource", "error in addItemObserver!");
	        	return false;
		    }
		    
		    if(!waitSubscriptionResult()){
		    	Log.e("UsageJavaSource", "SCENE context source can't be actived successful!");
		    	mSceneDataSet = null;
		    	return false;
		    }
		    return true;		
	}
	/**
	 * Order matters: the observer's callbacks use mHistoricQuery and mHandler, so both must exist
	 * before the observer is added. mSubscription is null when connectToCAC failed.
	 */
	private boolean initialSceneAndDataBase(){
		
		   if(mSubscription == null){
			   Log.e("UsageJavaSource", "subscription is null");
			   return false;
		   }
        
	        // The query object survives deactivation; creatUsageTable returns early when it
	        // already knows its data set.
	        if(mHistoricQuery == null)
	        	mHistoricQuery = new HistoricDataQuery(mHistorical);

	        boolean ret = mHistoricQuery.creatUsageTable();        
	        if(!ret){
	        	Log.e("UsageJavaSource", "Can't create usage table");
	        	return false;
	        }
	        
	        mHandleThread = new HandlerThread("myHandleThread");
	        if(mHandleThread == null){
	        	Log.e("UsageJavaSource", "can't create handle thread");
	        	return false;
	        }
	        mHandleThread.start();	        
	        Looper looper = mHandleThread.getLooper();
	        if(looper == null){
	        	Log.e("UsageJavaSource", "hanlde looper is null");
	        	return false;
	        }
	        mHandler = new MyHandler(looper);
	        	        
	        ret = addSceneContextSource();
	        if(!ret){
	        	Log.e("UsageJavaSource", "add Scene context source failed");
	        	// Stops the handler thread started above when the observer cannot be added.
	        	mHandleThread.quit();
	        	return false;
	        }
		return true;
	}
	@Override
    /**
     * Deactivates the context data identified by the parameter dsi ( Dataset
     * identifier ). When the last dataset is removed, the alarm, the scene
     * observer and the handler thread are released as well.
     * 
     * @param dsi
     *            Dataset identifier to be mapped with a set of subscription
     *            parameters.
     * @return true if the dataset was registered and has been removed
     */
    public boolean deactivateContext( DataSetIdent dsi ) throws CFException {
       
    	Log.e("UsageJavaSource", "deactivateContext");
        if( dsi == null ){
            CFException cfe = new CFException();
            cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
            cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
            cfe.setMessage("dataSet == null");
            throw cfe;
        }
        boolean deactivated = false;
        HandlerThread quitThread = null;
        synchronized(mSubscriptionMap){
        	// Built from the bytes the same way as in activateContext, so the keys match.
        	final SourcePublisher sp = mSubscriptionMap.remove(new String(dsi.value));
        	if( sp == null){
        		Log.e("UsageJavaSource", "want to remove not exit dataset");
        	}else{
        		Log.d("UsageJavaSource", "mSubscription.size" + mSubscriptionMap.size());
        		if(mSubscriptionMap.size() == 0){
        			if(mAlarmReceiver != null){
        				cancelAlarm();
        				mContext.unregisterReceiver(mAlarmReceiver);
        			}
        			
        			if(mSceneDataSet != null){
        				try {
        					// Cleared before the call, as in addSceneContextSource, so an early
        					// removal status is not missed.
        					mHasGetRemoveCFStatus = false;
        		            if (mSubscription.removeItemObserver(mObserver, mSceneDataSet)){
        		                Log.d("UsageJavaSource", "Success removed observer");
        		                waitRemoveResult();
        		            }else
        		                Log.e("UsageJavaSource", "Failed to remove observer");
        		        } catch (CFException e) {
        		            e.printStackTrace();
        		            Log.e("UsageJavaSource", "error occured in remove observer");
        		        }
        				mSceneDataSet = null;     				
        			}
        			
        			if(mHandleThread != null){
        				// quit drops queued tasks. The join below waits for one that is still running,
        				// once the lock is released, as an update message takes that lock.
        				mHandleThread.quit();
        				quitThread = mHandleThread;
        			}
        		}
        		deactivated = true;
        	}
        }
        if(quitThread != null){
        	try {
        		quitThread.join();
        	} catch (InterruptedException e) {
        		Log.e("UsageJavaSource", "my handle thread join error");
        		e.printStackTrace();
        	}
        }
        return deactivated;
	}
	@Override
	public void init(SourceEngineAccess engine) {
		 mContext = getApplicationContext(); 
		 connectToCAC();		
	}
	@Override
	public void updateContext() {
		
	}
	/**
	 * On failure it shows a toast and stops the service, leaving mSubscription null, which makes
	 * initialSceneAndDataBase refuse later activations.
	 */
	private void connectToCAC(){
		try {
			mSubscription = accessor().getSubscriptionInterface();
			mHistorical = accessor().getHistoricalInterface();
		} catch (CFException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.cac_connection_failed, Toast.LENGTH_LONG).show();
			stopSelf();
		}
	}
	
	/**
	 * Waits for one notification only if no status has arrived yet, then returns the recorded
	 * outcome. An interrupt returns false.
	 */
	private boolean waitSubscriptionResult(){
		synchronized(mSubscriptionSign){
			if(!mHasGetAddCFStatus){
				try {
					mSubscriptionSign.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return mAddSceneObserverResult;
	}
	
	/**
	 * Same handshake as waitSubscriptionResult, for removal of the observer.
	 */
	private boolean waitRemoveResult(){
		synchronized(mRemoveSign){
			if(!mHasGetRemoveCFStatus){
				try {
					mRemoveSign.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return mRemoveSceneObserverResult;
	}
	/**
	 * Any status other than ASTATUS_SUBSCRIPTION_OK counts as a failed subscription.
	 */
	private void notifySubscriptionResult(CFSubscriptionState.CFActionStatus actionStatus) {
		synchronized(mSubscriptionSign){
			mHasGetAddCFStatus = true;
			switch(actionStatus){
			case ASTATUS_SUBSCRIPTION_OK:
				mAddSceneObserverResult = true;
				break;
			default:
				mAddSceneObserverResult = false;
				break;
			}
            mSubscriptionSign.notify();
		}
	}
	
	/**
	 * Any status other than ASTATUS_SUBSCRIPTION_REMOVED_OK counts as a failed removal.
	 */
	private void notifyRemoveResult(CFSubscriptionState.CFActionStatus actionStatus){
		synchronized(mRemoveSign){
			mHasGetRemoveCFStatus = true;
			switch(actionStatus){
			 case ASTATUS_SUBSCRIPTION_REMOVED_OK:
				 mRemoveSceneObserverResult = true;
				 break;
			 default:
				 mRemoveSceneObserverResult = false;
				 break;
		 }
            mRemoveSign.notify();
		}
	}
	/**
	 * Runs on the handler thread that also executes the posted SceneTriggerThread tasks, so those
	 * tasks and these messages are handled one at a time.
	 */
	public class MyHandler extends Handler{
		 public MyHandler( Looper looper) {
			 super(looper);
		 }
		@Override
		public void handleMessage(Message msg) {
			Log.d("MyHandler", "handleMessage");
			switch(msg.what){
			// Publishes {"update":0} to every subscriber while holding the map lock, reusing one
			// Item and setting its dataSet to each subscriber's identifier before publishing.
			// Other message codes are ignored.
			case 0:// get the update
				Item item = new Item();
				item.setValue("{\"update\":" + "0}");
				synchronized(mSubscriptionMap){
					  
					  for(Map.Entry<String, SourcePublisher> entry : mSubscriptionMap.entrySet()) {
					    SourcePublisher sp = entry.getValue();
					    DataSetIdent ds = new DataSetIdent();
					    // Turns the key string back into the identifier bytes it was built from in
					    // activateContext.
					    ds.setValue(entry.getKey().getBytes());
					    item.dataSet = ds;
					    sp.publishContextUpdate(ds, item);
					}
				}
				super.handleMessage(msg);
				break;
			default:	
			}
		}
	}
}
