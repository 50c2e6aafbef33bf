/*
 * Runs UsageJavaSource through Host as the CAC would. It covers registration only with the token,
 * the toast and self-stop when the CAC is unreachable, and setup of shared parts on the first
 * activation with their release on the last deactivation. It also covers storing and publishing on
 * scene changes and half-hour alarms. Finally, it checks that deactivation finishes even while an
 * update is being handled or when the CAC fails. Each test builds its own Host and CacStandIn, so
 * registrations and stored data are not shared between tests.
 */
package com.intel.aware.source.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.intel.context.cac.CacStandIn;
import com.intel.context.service.CFException;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Historical;
import com.intel.context.service.IItemObserver;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;
import com.intel.context.service.SubscriptionTuplet;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What the source does, run as its host runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageJavaSourceTest {
	private static final String HOME = "{\"scene\":\"home\"}";

	@Test
	public void registersOnlyWhenBoundWithTheToken() throws Exception {
		// Without token.unique the source never registers, so the short 200 ms wait returns null.
		assertNull(new Host(true, null).source);
		assertNotNull(new Host(true, Host.TOKEN).source);
	}

	@Test
	public void unreachableCacShowsTheToastAndStops() throws Exception {
		Host host = new Host(false, null);
		// No source registered, so init is called on the service directly, and with the CAC
		// unreachable it cannot connect.
		host.controller.get().init(null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cac_connection_failed),
				ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(host.controller.get()).isStoppedBySelf());
	}

	@Test
	public void activationSetsUpTheSharedPartsForTheFirstSubscriber() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		// A null subscriber identity is refused as INVALID_PARAM, and all-null arguments are
		// refused as well.
		assertEquals(CFException.ErrorCode.CFERROR_INVALID_PARAM,
				assertThrows(CFException.class, () -> host.activate(null)).getErrCode());
		assertThrows(CFException.class, () -> host.source.activateContext(null, null, null));
		// Two subscribers share one usage data set (dataSet1) and one USAGE_PERIOD_ALARM receiver,
		// both set up only by the first.
		assertTrue(host.activate("alice"));
		assertTrue(host.activate("bob"));
		RecordTuple usage = new RecordTuple();
		usage.setIdentifier("Historical.Usage");
		assertEquals("{\"dataSet\":[\"dataSet1\"]}", host.cac.getDataSet(usage, null, new CFExceptionContainer()));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("USAGE_PERIOD_ALARM")).size());
		// Entering home from no scene has no baseline and publishes nothing. Leaving home for
		// office publishes one round, with bob before alice.
		host.usageStats.noteLaunches("a", 1, 10);
		host.scene(HOME);
		host.usageStats.noteLaunches("b", 1, 10);
		host.scene("{\"scene\":\"office\"}");
		assertEquals(Arrays.asList("bob {\"update\":0}", "alice {\"update\":0}"), host.updates);
	}

	@Test
	public void activationFailedOnTheSceneSubscriptionCanBeTriedAgain() throws Exception {
		// The first scene subscription gets an interrupted wait, and later ones pass through to
		// the normal engine.
		Host host = new Host(new CacStandIn() {
			private boolean first = true;

			@Override
			public DataSetIdent addItemObserver(IItemObserver observer, SubscriptionTuplet options,
					CFExceptionContainer e) throws RemoteException {
				if (!first)
					return super.addItemObserver(observer, options, e);
				// The source's wait for the first status is interrupted.
				first = false;
				Thread.currentThread().interrupt();
				return new DataSetIdent();
			}
		}, true, Host.TOKEN);
		// The failed first activation must leave nothing half set up, so retrying the same
		// subscriber succeeds.
		assertFalse(host.activate("alice"));
		assertTrue(host.activate("alice"));
	}

	@Test
	public void sceneChangeStoresTheSceneLeftAndPublishes() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		host.activate("alice");
		// Worked trace: the 3/30 launched before home belong to no scene. While home is current,
		// 2/20 and then 1/10 arrive, and the mood-only update is not a scene change. So home holds
		// count 3 and time 30, and all holds 6 and 60.
		host.usageStats.noteLaunches("a", 3, 30);
		host.scene(HOME);
		host.usageStats.noteLaunches("a", 2, 20);
		host.scene("{\"mood\":\"calm\"}");
		host.usageStats.noteLaunches("a", 1, 10);
		host.scene("{\"scene\":\"office\"}");
		assertEquals("[{\"pm\":\"a\",\"count\":3,\"time\":30}]", newestUsage(host, "home"));
		assertEquals("[{\"pm\":\"a\",\"count\":6,\"time\":60}]", newestUsage(host, "all"));
		assertEquals(Arrays.asList("alice {\"update\":0}"), host.updates);
		// The half-hour alarm stays scheduled after a scene change.
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void halfHourAlarmRefreshesTheCurrentScene() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		host.activate("alice");
		// Only b's 4/40, launched while home was current, counts for home. The alarm stores that
		// and publishes the one update, while entering home published none.
		host.usageStats.noteLaunches("a", 1, 10);
		host.scene(HOME);
		host.usageStats.noteLaunches("b", 4, 40);
		host.alarm();
		assertEquals("[{\"pm\":\"b\",\"count\":4,\"time\":40}]", newestUsage(host, "home"));
		assertEquals(Arrays.asList("alice {\"update\":0}"), host.updates);
		assertNotNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void lastDeactivationReleasesTheSharedParts() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		// A null identity is refused even before any activation.
		assertThrows(CFException.class, () -> host.deactivate(null));
		host.activate("alice");
		host.activate("bob");
		host.usageStats.noteLaunches("a", 1, 10);
		host.scene(HOME);
		// An unknown subscriber returns false.
		assertFalse(host.deactivate("carol"));
		// bob remains, so the alarm stays. Removing bob, the last subscriber, cancels the alarm,
		// unregisters the receiver and ends myHandleThread.
		assertTrue(host.deactivate("alice"));
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertTrue(host.deactivate("bob"));
		assertNull(alarms().peekNextScheduledAlarm());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
				.hasReceiverForIntent(new Intent("USAGE_PERIOD_ALARM")));
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("myHandleThread")));
		// With the scene observer gone, a later scene change stores nothing for home.
		host.usageStats.noteLaunches("b", 1, 10);
		host.scene("{\"scene\":\"office\"}");
		assertNull(newestUsage(host, "home"));
	}

	@Test
	public void lastDeactivationEndsWhileAnUpdateIsHandled() throws Exception {
		// removeItemObserver publishes a scene change and waits until a thread is blocked in
		// handleMessage, so deactivation and an update handler contend; deactivateWithin fails if
		// they deadlock.
		Host host = new Host(new CacStandIn() {
			@Override
			public boolean removeItemObserver(IItemObserver observer, DataSetIdent ident,
					CFExceptionContainer e) throws RemoteException {
				// The scene changes as the source deactivates, and the update waits for the source.
				publish("com.intel.aware.scenecontext", "{\"scene\":\"office\"}");
				long end = System.currentTimeMillis() + 5000;
				while (Thread.getAllStackTraces().keySet().stream()
						.noneMatch(t -> t.getState() == Thread.State.BLOCKED
								&& t.getStackTrace()[0].getMethodName().equals("handleMessage")))
					if (System.currentTimeMillis() > end)
						throw new AssertionError("no update is handled");
				return super.removeItemObserver(observer, ident, e);
			}
		}, true, Host.TOKEN);
		host.activate("alice");
		host.usageStats.noteLaunches("a", 1, 10);
		host.scene(HOME);
		host.usageStats.noteLaunches("b", 1, 10);
		assertTrue(deactivateWithin(host, "alice"));
	}

	@Test
	public void lastDeactivationEndsWhenTheCacCannotRemoveTheSceneObserver() throws Exception {
		Host host = new Host(new CacStandIn() {
			@Override
			public boolean removeItemObserver(IItemObserver observer, DataSetIdent ident,
					CFExceptionContainer e) throws RemoteException {
				// Removing the scene observer fails with a dead binder, yet deactivation must
				// still return.
				throw new DeadObjectException();
			}
		}, true, Host.TOKEN);
		host.activate("alice");
		assertTrue(deactivateWithin(host, "alice"));
	}

	@Test
	public void shutdownDisconnectsFromTheCac() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		host.stop();
		// The one unbound connection is the source's connection to the CAC.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void refusedBindToTheCacStopsTheSourceCleanly() {
		// bindService throws during create, and the source must stop itself while destroy still
		// completes.
		shadowOf(RuntimeEnvironment.getApplication())
				.setThrowInBindService(new SecurityException("not allowed"));
		assertTrue(shadowOf(Robolectric.buildService(UsageJavaSource.class).create().destroy().get())
				.isStoppedBySelf());
	}

	/** Deactivates on another thread, as the CAC's calls come, failing if that does not end. */
	private static boolean deactivateWithin(Host host, String subscriber) throws Exception {
		// Runs on a daemon thread so a hung deactivation cannot keep the JVM alive; get throws
		// TimeoutException after 5 seconds.
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> host.deactivate(subscriber));
		Thread caller = new Thread(task);
		caller.setDaemon(true);
		caller.start();
		return task.get(5, TimeUnit.SECONDS);
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
	}

	/** The usage of the newest item stored for scene, read as the source reads it. */
	private static String newestUsage(Host host, String scene) throws Exception {
		HistoricDataQuery query = new HistoricDataQuery(new Historical(host.cac));
		// Looks up the usage data set before querying, as the query needs it; the result is
		// ignored.
		query.creatUsageTable();
		ItemList items = query.query(scene, "null");
		if (items.count() == 0)
			return null;
		// The last item is the newest, since results come oldest first; usage holds a JSON array
		// as text.
		return new JSONObject(items.at(items.count() - 1).getValue()).getString("usage");
	}
}
