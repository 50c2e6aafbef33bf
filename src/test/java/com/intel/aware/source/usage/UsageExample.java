/*
 * Drives the source from a script: the first word of each line picks a step, and the rest of the
 * line is its argument. After each step it settles the loopers, prints and clears the collected
 * updates, and prints scene records stored since the last step. Unknown words and blank lines are
 * echoed, then skipped without settling.
 */
package com.intel.aware.source.usage;

import com.intel.context.service.CFException;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.Item;
import com.intel.context.service.ItemList;
import com.intel.context.service.RecordTuple;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the source as its host does and plays the steps of the file named by -Dsteps
 * (steps.txt by default), one a line, printing what comes back:
 * mvn -q test -Dtest=UsageExample -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UsageExample {
	/**
	 * Identity-based, so each stored Item object prints once, while an equal value in a new Item
	 * object prints again.
	 */
	private final Set<Item> shown = Collections.newSetFromMap(new IdentityHashMap<Item, Boolean>());

	@Test
	public void run() throws Exception {
		Host host = new Host(true, Host.TOKEN);
		System.out.println("registered " + (host.source != null));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps", "steps.txt")))) {
			// Splits at the first space only, so a scene's JSON argument keeps its inner spaces; a
			// line with no space gives a null argument.
			String[] step = line.trim().split(" ", 2);
			String arg = step.length > 1 ? step[1].trim() : null;
			System.out.println("> " + line.trim());
			try {
				switch (step[0]) {
				case "launch":
					// launch takes a package, a count and a time, for example "launch a 3 30".
					String[] launch = arg.split(" ");
					host.usageStats.noteLaunches(launch[0], Integer.parseInt(launch[1]),
							Long.parseLong(launch[2]));
					break;
				case "scene":
					host.scene(arg);
					break;
				case "alarm":
					host.alarm();
					break;
				case "activate":
					System.out.println("activated " + host.activate(arg));
					break;
				case "deactivate":
					System.out.println("deactivated " + host.deactivate(arg));
					break;
				case "stop":
					host.stop();
					break;
				default:
					continue;
				}
			} catch (CFException e) {
				System.out.println("CFException " + e.getErrCode() + " " + e.getMessage());
			}
			host.settle();
			// Locked because the publisher callback adds to the list from the source's thread.
			synchronized (host.updates) {
				for (String update : host.updates)
					System.out.println("update " + update);
				host.updates.clear();
			}
			printStored(host);
		}
	}

	/** Prints, for each scene, the newest Historical.Usage item stored since the last step. */
	private void printStored(Host host) throws Exception {
		RecordTuple usage = new RecordTuple();
		usage.setIdentifier("Historical.Usage");
		String sets = host.cac.getDataSet(usage, null, new CFExceptionContainer());
		// With no data set yet, nothing has been stored, so there is nothing to print.
		if (sets == null)
			return;
		// Reads the first Historical.Usage set, the one that creatUsageTable keeps.
		String dataSet = new JSONObject(sets).getJSONArray("dataSet").getString(0);
		// Asks the engine for the newest item of each value_scene.
		ItemList newest = host.cac.getStoredData("{\"dataSet\":\"" + dataSet + "\",\"where\":{},"
				+ "\"latestOf\":{\"itemIdentifiers\":[\"value_scene\"]}}", new CFExceptionContainer());
		for (int i = 0; i < newest.count(); i++)
			if (shown.add(newest.at(i)))
				System.out.println("stored " + newest.at(i).getValue());
	}
}
