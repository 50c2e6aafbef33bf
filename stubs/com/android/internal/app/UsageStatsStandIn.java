/*
 * Stand-in for the device's usage statistics service ("usagestats"), which this machine lacks: it
 * records the launches and time of use of each package and answers from them.
 */
package com.android.internal.app;

import com.android.internal.os.PkgUsageStats;

import java.util.LinkedHashMap;
import java.util.Map;

public class UsageStatsStandIn extends IUsageStats.Stub {
  private final Map<String, PkgUsageStats> stats = new LinkedHashMap<>();

  /** Records count launches of packageName and usageTime milliseconds of use. */
  public synchronized void noteLaunches(String packageName, int count, long usageTime) {
    PkgUsageStats s = stats.computeIfAbsent(packageName, p -> new PkgUsageStats(p, 0, 0));
    s.launchCount += count;
    s.usageTime += usageTime;
  }

  @Override
  public synchronized PkgUsageStats[] getAllPkgUsageStats() {
    // No permission is checked here, unlike the platform service, which requires
    // PACKAGE_USAGE_STATS.
    return stats.values().stream()
        .map(s -> new PkgUsageStats(s.packageName, s.launchCount, s.usageTime))
        .toArray(PkgUsageStats[]::new);
  }
}
