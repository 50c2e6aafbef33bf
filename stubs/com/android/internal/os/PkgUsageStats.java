/*
 * Stand-in for the device's per-package usage record, which Android SDK 35 no longer has: the
 * fields that UsageQuery reads.
 */
package com.android.internal.os;

/**
 * Not Parcelable here, unlike the platform class.
 */
public class PkgUsageStats {
  public String packageName;
  public int launchCount;
  public long usageTime;

  public PkgUsageStats(String packageName, int launchCount, long usageTime) {
    this.packageName = packageName;
    this.launchCount = launchCount;
    this.usageTime = usageTime;
  }
}
