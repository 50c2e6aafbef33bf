/*
 * Plays the CAC's side of hosting UsageJavaSource under Robolectric. It installs the CAC and
 * usage-stats services and binds the source with its extras. It keeps the SourceAccess the source
 * registers, which stays null if registration never comes. activate and deactivate call that
 * SourceAccess with a subscriber name turned into a DataSetIdent, and published updates go into a
 * shared list. scene, alarm and settle push events and then run the main and handler loopers until
 * they are idle. The constructor must finish before any other method is used.
 */
package com.intel.aware.source.usage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.internal.app.IUsageStats;
import com.android.internal.app.UsageStatsStandIn;
import com.intel.context.cac.CacStandIn;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccess;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Does the host's part, as the CAC does: the stand-ins, the bind with token.unique, the wait for
 * registration and init on the main thread. Shared by the start and the tests.
 */
class Host {
	/**
	 * awaitSource always waits on this value; the source registers only when the bind carried it
	 * in token.unique.
	 */
	static final String TOKEN = "usage-source";
	final CacStandIn cac;
	final UsageStatsStandIn usageStats = new UsageStatsStandIn();
	/**
	 * Written from the source's publisher callback, which may run on another thread, so every
	 * access locks the list itself.
	 */
	final List<String> updates = new ArrayList<String>();
	ServiceController<UsageJavaSource> controller;
	SourceAccess source;

	/** Starts the source, with the CAC reachable or not; a null token binds without it. */
	Host(boolean cacReachable, String token) throws InterruptedException {
		this(new CacStandIn(), cacReachable, token);
	}

	Host(CacStandIn cac, boolean cacReachable, String token) throws InterruptedException {
		this.cac = cac;
		// Binding to CAC_SERVICE yields cac, or nothing when the CAC is unreachable, so Accessor
		// then finds no interface.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				Accessor.CAC_SERVICE, cacReachable ? cac : null);
		// UsageQuery reads its launch counts from the usagestats service, which usageStats
		// answers.
		ShadowServiceManager.addBinderService("usagestats", IUsageStats.class, usageStats);
		// Alarms are scheduled on the clock, so advancing it in alarm delivers the source's
		// half-hour alarm.
		ShadowAlarmManager.setAutoSchedule(true);
		// onBind reads the bind's extras, which the CAC always sends.
		Intent bind = new Intent().putExtra("source", "usage");
		if (token != null)
			bind.putExtra("token.unique", token);
		controller = Robolectric.buildService(UsageJavaSource.class, bind).create();
		// Runs the work that create queued on the main looper before the bind arrives.
		shadowOf(Looper.getMainLooper()).idle();
		controller.bind();
		// Waits 5 seconds when registration is expected, but only 200 ms for the tokenless bind,
		// where null is the expected result.
		source = cac.awaitSource(TOKEN, token == null ? 200 : 5000);
		// init gets an engine access with no methods, since the interface declares none.
		if (source != null)
			source.init(new SourceEngineAccess() {});
	}

	boolean activate(String subscriber) throws CFException {
		SubscriptionTuplet tuplet = new SubscriptionTuplet();
		// The context the source serves; the subscriber's name travels in the data set identity
		// instead.
		tuplet.identifier = "com.intel.aware.usage";
		return source.activateContext(tuplet, ident(subscriber), new SourcePublisher() {
			@Override
			public void publishContextUpdate(DataSetIdent dataSet, Item item) {
				synchronized (updates) {
					// Recorded as the subscriber name, then the item value, for example alice
					// {"update":0}.
					updates.add(new String(dataSet.value) + " " + item.getValue());
				}
			}
		});
	}

	boolean deactivate(String subscriber) throws CFException {
		return source.deactivateContext(ident(subscriber));
	}

	void scene(String value) throws Exception {
		cac.publish("com.intel.aware.scenecontext", value);
		settle();
	}

	/** Half an hour passes on the clock. */
	void alarm() {
		// Thirty minutes reach the source's half-hour period, so the scheduled alarm fires during
		// settle.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
		settle();
	}

	/** Waits until the main looper and the source's handler thread have done their work. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles every live looper, including the source's handler thread; loopers of dead threads
		// can no longer run and are skipped.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().isAlive())
				shadowOf(looper).idle();
	}

	void stop() {
		// Unbinds before destroying, as the system does; shutdownDisconnectsFromTheCac then
		// expects one unbound connection.
		controller.unbind().destroy();
	}

	private static DataSetIdent ident(String subscriber) {
		// A null subscriber gives a null identity, which tests pass to check that the source
		// refuses it.
		if (subscriber == null)
			return null;
		DataSetIdent ident = new DataSetIdent();
		// Uses the default charset; updates decode it the same way with new String.
		ident.setValue(subscriber.getBytes());
		return ident;
	}
}
