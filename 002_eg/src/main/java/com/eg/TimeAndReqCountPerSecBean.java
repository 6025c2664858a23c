/*
 * Holds one client IP's request counter together with the start and end times of its current
 * window and a flag for skipping the next sample. Only increment is synchronized, so parallel
 * increments each count. The getters and setters are plain, unlocked field access.
 */
package com.eg;

/* One client's request count in its current one-second window (Utility.isClientCrossedReqLimit). */
public class TimeAndReqCountPerSecBean {
	private final String clientIP;
	private long startTime;
	private long endTime;
	private int count;
	private boolean upcomingSampleToBeIgnored;

	public TimeAndReqCountPerSecBean(String clientIP) {
		this.clientIP = clientIP;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * count++ is a read, add and write; the lock keeps two threads from both writing the same new
	 * value. setCount and getCount do not take the lock.
	 */
	public synchronized void increment() {
		count++;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isUpcomingSampleToBeIgnored() {
		return upcomingSampleToBeIgnored;
	}

	public void setUpcomingSampleToBeIgnored(boolean upcomingSampleToBeIgnored) {
		this.upcomingSampleToBeIgnored = upcomingSampleToBeIgnored;
	}

	@Override
	public String toString() {
		return "TimeAndReqCountPerSecBean [clientIP=" + clientIP + ", startTime=" + startTime + ", endTime=" + endTime
				+ ", count=" + count + ", upcomingSampleToBeIgnored=" + upcomingSampleToBeIgnored + "]";
	}
}
