/*
 * Checks HistoricDataQuery.creatUsageTable against the historical engine. It reuses the single
 * Historical.Usage data set or creates it when none exists. It refuses when two such sets exist,
 * and also when the set lookup fails with an error other than not found.
 */
package com.intel.aware.source.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intel.context.cac.CacStandIn;
import com.intel.context.service.CFException;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataStoreTuple;
import com.intel.context.service.Historical;
import com.intel.context.service.IHistoricalBinder;
import com.intel.context.service.RecordTuple;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoricDataQueryTest {

	@Test
	public void usageTableIsCreatedReusedOrRefused() throws Exception {
		CacStandIn cac = new CacStandIn();
		RecordTuple usage = new RecordTuple();
		usage.setIdentifier("Historical.Usage");
		// The first call creates dataSet1 and the second finds and reuses it, so the engine still
		// lists exactly one set.
		assertTrue(new HistoricDataQuery(new Historical(cac)).creatUsageTable());
		assertTrue(new HistoricDataQuery(new Historical(cac)).creatUsageTable());
		assertEquals("{\"dataSet\":[\"dataSet1\"]}", cac.getDataSet(usage, null, new CFExceptionContainer()));
		DataStoreTuple another = new DataStoreTuple();
		another.setType("Historical.Usage");
		// A second store of the same type makes the lookup ambiguous, and creatUsageTable then
		// returns false.
		cac.createDataStore(another, new CFExceptionContainer());
		assertFalse(new HistoricDataQuery(new Historical(cac)).creatUsageTable());
	}

	@Test
	public void usageTableIsRefusedOnAnEngineErrorOtherThanNotFound() {
		// A proxy binder whose getDataSet writes an internal engine error into the container.
		// Every call, creation included, returns "created", so a false result can only come from
		// the error check.
		IHistoricalBinder failing = (IHistoricalBinder) Proxy.newProxyInstance(
				IHistoricalBinder.class.getClassLoader(), new Class<?>[] {IHistoricalBinder.class},
				(proxy, method, args) -> {
					if (method.getName().equals("getDataSet"))
						((CFExceptionContainer) args[2]).setE(new CFException("down",
								CFException.Source.CFERROR_SRC_FRAMEWORK_HISTORICALENGINE,
								CFException.ErrorCode.CFERROR_INTERNAL));
					return "created";
				});
		assertFalse(new HistoricDataQuery(new Historical(failing)).creatUsageTable());
	}
}
