/*
 * Checks UsageQuery.getDiff. It subtracts a baseline item's counts from the device's current
 * launch counts and adds the growth to the scene's stored counts. The result goes into sb, and the
 * return value says whether the scene's top four packages changed.
 */
package com.intel.aware.source.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.internal.app.IUsageStats;
import com.android.internal.app.UsageStatsStandIn;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class UsageQueryTest {
	private final UsageStatsStandIn device = new UsageStatsStandIn();
	private UsageQuery query;
	/**
	 * getDiff appends into this buffer; each test reads what it wrote.
	 */
	private final StringBuffer sb = new StringBuffer();

	@Before
	public void setUp() {
		ShadowServiceManager.addBinderService("usagestats", IUsageStats.class, device);
		query = new UsageQuery(RuntimeEnvironment.getApplication());
	}

	@Test
	public void noBaselineGivesNoDiff() throws Exception {
		device.noteLaunches("a", 1, 10);
		// Without a baseline there is nothing to subtract, so there is no diff and sb stays empty.
		assertFalse(query.getDiff(null, usage("a", 1, 10), sb));
		assertEquals("", sb.toString());
	}

	@Test
	public void growthSinceTheBaselineIsAddedToTheSceneCounts() throws Exception {
		device.noteLaunches("a", 8, 150);
		device.noteLaunches("b", 1, 10);
		// a grew from 5/100 to 8/150, adding 3 and 50 to the scene's 2/40 for 5/90. b is absent
		// from the baseline, so its full 1/10 is added. sb holds only the array text, which is
		// wrapped in a usage object to compare.
		assertTrue(query.getDiff(usage("a", 5, 100), usage("a", 2, 40), sb));
		assertEquals(usage("a", 5, 90, "b", 1, 10).at(0).getValue(),
				new JSONObject().put("usage", sb.toString()).toString());
	}

	@Test
	public void updateOnlyWhenTheTopFourChange() throws Exception {
		ItemList scene = usage("a", 9, 1, "b", 8, 1, "c", 7, 1, "d", 6, 1, "e", 1, 1);
		device.noteLaunches("e", 2, 1);
		// e grows by 1 to 2, still below d's 6, so the top four stay a to d and the result is
		// false, though sb is written.
		assertFalse(query.getDiff(usage("e", 1, 1), scene, sb));
		assertTrue(sb.length() > 0);
		device.noteLaunches("e", 10, 1);
		// e's growth now lifts it past a's 9 into the top four.
		assertTrue(query.getDiff(usage("e", 1, 1), scene, sb));
	}

	@Test
	public void aTieKeepsTheEarlierEntryInTheTopFour() throws Exception {
		device.noteLaunches("x", 1, 1);
		device.noteLaunches("f", 1, 1);
		// x shows no growth, and f's 1 ties a to d; a tie keeps the earlier entries, so the top
		// four do not change.
		assertFalse(query.getDiff(usage("x", 1, 1), usage("a", 1, 1, "b", 1, 1, "c", 1, 1, "d", 1, 1), sb));
	}

	/** A list whose one item holds these packages, each given as name, count and time. */
	private static ItemList usage(Object... entries) throws JSONException {
		JSONArray array = new JSONArray();
		// Each package takes three arguments, so entries must have a length that is a multiple of
		// three.
		for (int i = 0; i < entries.length; i += 3)
			array.put(new JSONObject().put("pm", entries[i]).put("count", entries[i + 1])
					.put("time", entries[i + 2]));
		Item item = new Item();
		item.setValue(new JSONObject().put("usage", array.toString()).toString());
		return new ItemList(Arrays.asList(item));
	}
}
