/*
 * Finds or creates one "Historical.Usage" data set in a Historical store, then writes and reads
 * usage records tagged with a scene and a period. creatUsageTable must succeed first, because it
 * fills mDataSet, the data set identifier that store and query both pass to the store. Each stored
 * record is a JSON object with scene, period, active and usage fields, matching the schema given
 * when the table is created. query filters on active plus any non-empty scene and period, and asks
 * for the latest item for those fields.
 */
package com.intel.aware.source.usage;

import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricDataQuery {

	/**
	 * Store access given by the constructor and never null-checked here, so every public method
	 * needs a non-null Historical.
	 */
	private Historical mHistoricAccess = null;
	/**
	 * Data set identifier; empty until creatUsageTable finds or creates the table, after which
	 * later creatUsageTable calls return true without contacting the store.
	 */
	private String     mDataSet = "";
	/**
	 * Static, so the last schema built is shared by all instances; it is written only when a new
	 * table is created.
	 */
	private static String sUsageTableSchema = "";
	HistoricDataQuery(Historical  historic){
		mHistoricAccess = historic;
	}
	
	/**
	 * Returns true once a data set identifier is known. It looks up existing tables by identifier
	 * and reuses the only match. If there is none, or the lookup throws not-found, it creates the
	 * table. It returns false on any other lookup error, on more than one match, on an unparsable
	 * reply, or if creation throws.
	 */
	public boolean creatUsageTable(){
		if (mDataSet.isEmpty()){
			RecordTuple tupl = new RecordTuple();
			tupl.setIdentifier("Historical.Usage");	
			String dataSetCast = "";
		    String filter = "";
			try {
				dataSetCast =  mHistoricAccess.getDataSet(tupl, filter);
			} catch (CFException e1) {
				CFException.ErrorCode errCode = e1.getErrCode();	
				// A not-found error leaves dataSetCast empty, so control skips the parse and goes
				// on to create the table.
				if(errCode != CFException.ErrorCode.CFERROR_NOT_FOUND){
					e1.printStackTrace();
					return false;
				}
			}
			
			if (!dataSetCast.isEmpty()){	
				JSONObject sets;
				try {
					sets = new JSONObject(dataSetCast);
					JSONArray jarray = sets.getJSONArray("dataSet");
					// An empty array matches neither branch and falls through to creation below.
					if (jarray.length() == 1){
						mDataSet = jarray.get(0).toString();
						return true;				
					}else if(jarray.length() > 1){
						Log.e("UsageJavaSource_historicDataQuery", "More than one Historical.Usage table in the database");
						return false;
					}		
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("UsageJavaSource_historicDataQuery", "Can't get parse Historical.Usage table's dataSet");
					return false;
				}
			} 
			DataStoreTuple dstup = new DataStoreTuple();
			dstup.setType("Historical.Usage");
			// The option string is fixed JSON handed to the store as is; its meaning is defined by
			// the store.
			dstup.setOptions("{\"max_age\":7}");
			sUsageTableSchema = setSchema();
			dstup.setValueSchema(sUsageTableSchema);
		
			try {
				mDataSet = mHistoricAccess.createDataStore(dstup);
			}catch (CFException e) {
				Log.e("UsageJavaSource_historicDataQuery", "Create Historical.Usagefailed");
				e.printStackTrace();
				return false;
			}
		}
	
		return true;
	}
	/**
	 * Builds the query as JSON, or returns null on a JSON or store error. For example, scene "all"
	 * and period "null" give where
	 * {"value_active":{"=":true},"value_scene":{"=":"all"},"value_period":{"=":"null"}} and
	 * latestOf itemIdentifiers ["value_scene","value_period"]. An empty string drops that filter
	 * and its latestOf entry. A null argument throws NullPointerException at isEmpty.
	 */
	public ItemList query(String scene, String period){
		Log.d("UsageJavaSource_historicDataQuery", "scene" + scene);
		Log.d("UsageJavaSource_historicDataQuery", "period" + period);
		JSONObject jobj = new JSONObject();
		ItemList ret = null;
		try {
			jobj.put("dataSet", mDataSet);
			JSONObject jwhereValue = new JSONObject();
			JSONObject jactOperator = new JSONObject();
			// Each where key is a field name that wrapperValue writes, with a value_ prefix.
			jactOperator.put("=", true);
			jwhereValue.put("value_active", jactOperator);
			JSONObject jlast = new JSONObject();
			JSONArray jitema = new JSONArray();
			
			if(!scene.isEmpty()){
				Log.d("UsageJavaSource_historicDataQuery", "in query:" + scene);
				JSONObject jsceneOperator = new JSONObject();
				jsceneOperator.put("=", scene);
				jwhereValue.put("value_scene", jsceneOperator);
				jitema.put("value_scene");				
			}
			
			if(!period.isEmpty()){
				Log.d("UsageJavaSource_historicDataQuery", "in query:" + period);
				JSONObject jperiodOperator = new JSONObject();
				jperiodOperator.put("=", period);
				jwhereValue.put("value_period", jperiodOperator);
				jitema.put("value_period");				
			}
			
			jobj.put("where", jwhereValue);
			jlast.put("itemIdentifiers", jitema);
			jobj.put("latestOf", jlast);
			
			Log.d("UsageJavaSource_historicDataQuery", "start to getStoredData:" + jobj.toString());
			ret = mHistoricAccess.getStoredData(jobj.toString());	
			Log.d("UsageJavaSource_historicDataQuery", "ret = " + ret);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		} catch (CFException e) {
			e.printStackTrace();
			return null;
		}
		// The loop only builds a log line; ret is returned unchanged.
		if(ret != null){
			StringBuilder sb = new StringBuilder();
			sb.append("Result size = " + ret.count() + "\n");
			for (int i=0; i != ret.count(); i++) {
		        Item it = ret.at(i);
		        sb.append(it.dataSet.value);
		        sb.append("\t");
		        sb.append(it.receivedTime.gmtTime);
		        sb.append("\t");
		        sb.append(it.getValue());
		        sb.append("\n");
		    }
			Log.d("UsageJavaSource_historicDataQuery", " ================= " + sb.toString());
		}
		
		return ret;
	}
	/**
	 * Wraps value with its scene and period and stores it in mDataSet, returning the store's own
	 * result, or false if it throws. creatUsageTable must have succeeded first, or mDataSet is
	 * empty.
	 */
	public boolean store(String value,  String scean, String period){
		Log.d("UsageJavaSource_historicDataQuery", "Stoe data" + value);
		boolean storeData = false;		
		Item item = new Item();
		String itemvalue = wrapperValue(value, scean, period);
		item.setValue(itemvalue);
		try {
			storeData = mHistoricAccess.storeData(mDataSet,item);
		} catch (CFException e) {
			e.printStackTrace();
			return false;
		}
		return  storeData;
	}
	
	/**
	 * active is always true, so the active filter in query matches every record written here.
	 * Returns null if a put throws.
	 */
	private String wrapperValue(String value, String scene, String period){
		JSONObject jsonItem = new JSONObject();
		try {
			jsonItem.put("scene", scene);
			jsonItem.put("period", period);
			jsonItem.put("active", true);
			jsonItem.put("usage", value);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonItem.toString();
	}
	/**
	 * Builds an object schema with four required properties, the string fields scene, period and
	 * usage and the boolean active, which are the fields wrapperValue writes.
	 */
	private String setSchema(){
    	String schema = null;
    	JSONObject jschema = new JSONObject();
    	try {
    		jschema.put("type", "object");
    		JSONObject jprop = new JSONObject();
    		
    		JSONObject jscene = new JSONObject();
    		jscene.put("description", "scene");
    		jscene.put("type", "string");
    		jscene.put("required", true);    		
    		jprop.put("scene", jscene);
    		
    		JSONObject jperiod = new JSONObject();
    		jperiod.put("description", "period");
    		jperiod.put("type", "string");
    		jperiod.put("required", true);    		
    		jprop.put("period", jperiod);
    		
    		JSONObject jactive = new JSONObject();
    		jactive.put("description", "active");
    		jactive.put("type", "boolean");
    		jactive.put("required", true);    		
    		jprop.put("active", jactive);
    		
    		JSONObject jusage = new JSONObject();
    		jusage.put("description", "usage");
    		jusage.put("type", "string");
    		jusage.put("required", true);    		
    		jprop.put("usage", jusage);
    		
    		jschema.put("properties", jprop);
    		schema = jschema.toString();
    		
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		Log.d("UsageJavaSource_historicDataQuery", schema);
		return schema;
	}
}
