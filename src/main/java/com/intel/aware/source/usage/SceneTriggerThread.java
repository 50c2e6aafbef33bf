/*
 * Runs on the handler thread and compares the stored usage for the "all" scene with the stored
 * usage for the scene that just ended. It stores the difference under that scene and sends message
 * 0 when getDiff reports a change. It then stores a fresh "all" snapshot from updateAll.
 */
package com.intel.aware.source.usage;

import android.content.Context;
import android.util.Log;

import com.intel.context.service.ItemList;

public class SceneTriggerThread implements  Runnable{
	private HistoricDataQuery mHisDataQuery  = null;
	private UsageQuery        mUsageQuery = null;
	private String            mScene = null;
	private UsageJavaSource.MyHandler mHandler = null;
	
	public SceneTriggerThread(String scene, Context context, HistoricDataQuery hq, UsageJavaSource.MyHandler handler){
		mHisDataQuery = hq;
		mScene = scene;
		mUsageQuery = new UsageQuery(context);
		mHandler = handler;
	}
	
	@Override
	public void run() {
		Log.d("UsageJavaSource", "SceneThread running");
		
		// With no previous scene, only the "all" snapshot is refreshed.
		if (mScene != null){
			
			// "null" is a literal, non-empty period string, so it acts as a real filter, matching
			// the period written by store below.
			ItemList hqAll = mHisDataQuery.query("all", "null");
			ItemList hqSingle = mHisDataQuery.query(mScene, "null");
			
			StringBuffer sb = new StringBuffer();
			boolean needUpdate = mUsageQuery.getDiff(hqAll, hqSingle, sb);
			//get diff then send notify to UX 
			if(needUpdate){
				Log.i("UsageJavaSource", "send updata message");
				mHandler.sendEmptyMessage(0);
			}
			//store the diff result
			if(sb.length() > 0){	
				if(!mHisDataQuery.store(sb.toString(), mScene, "null")){
					Log.e("UsageJavaSource", "Store single data error");
					// Returning here also skips the "all" update.
					return;
				}
			}
		}
		Log.d("UsageJavaSource", " update the all Scene");
		String allValue = mUsageQuery.updateAll();		
		if(allValue != null){
			if(!mHisDataQuery.store(allValue, "all", "null")){
				Log.e("UsageJavaSource", "Store all data error");
				return;
			}
		}		
	}
}
