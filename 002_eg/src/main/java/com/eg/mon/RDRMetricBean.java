/*
 * Keeps running counts for one request-handling path: total, failed, discarded and ignored
 * requests, plus separate tallies for each reason a request is ignored and each cause of failure.
 * The counters are AtomicLong, so callers on several threads can increment them without locking.
 * The summed elapsed time is a plain long that is changed and read only inside synchronized
 * methods. Callers record a start time with setReqStartTime, and then setReqEndTime adds the span
 * since that start to the total.
 */
package com.eg.mon;

import java.util.concurrent.atomic.AtomicLong;

public class RDRMetricBean {

	/**
	 * RDR Metric variables
	 */
	private AtomicLong numberOfReqs = new AtomicLong(0);
	private AtomicLong numberOfFailedReqs = new AtomicLong(0);

	private AtomicLong discardedReqs = new AtomicLong(0);
	private AtomicLong ignoredReqs = new AtomicLong(0);
	private AtomicLong pageTypeReqsIgnored = new AtomicLong(0);
	private AtomicLong filterURLReqsIgnored = new AtomicLong(0);
	private AtomicLong reqsIgnoredOnHighPlt = new AtomicLong(0);

	private AtomicLong reqsFailedDueToBeaconParams = new AtomicLong(0);
	private AtomicLong reqsFailedDueToJsonParser = new AtomicLong(0);
	private AtomicLong reqsFailedDueToJsonNode = new AtomicLong(0);

	/**
	 * Sum of elapsed milliseconds over every setReqEndTime call, guarded by this object's lock.
	 */
	private long totalReqsTimeDiff = 0;
	/**
	 * There is one shared start time, and each setReqStartTime call overwrites it, so overlapping
	 * requests are all measured from the most recent start.
	 */
	private long reqStartTime = 0;

	/**
	 * Default Constructor
	 */
	public RDRMetricBean() {
		super();
	}

	@Override
	public String toString() {
		// Leaves out the counters for each ignore reason and each failure cause.
		return "RDRMetricBean [numberOfReqs=" + numberOfReqs + ", numberOfFailedReqs=" + numberOfFailedReqs
				+ ", discardedReqs=" + discardedReqs + ", ignoredReqs=" + ignoredReqs + ", totalReqsTimeDiff="
				+ totalReqsTimeDiff + ", reqStartTime=" + reqStartTime + "]";
	}

	/**
	 * Returns the live counter rather than its value, so anything a caller does to it changes this
	 * bean's count.
	 */
	public AtomicLong getPageTypeReqsIgnored() {
		return pageTypeReqsIgnored;
	}

	public void addPageTypeReqsIgnored() {
		this.pageTypeReqsIgnored.incrementAndGet();
	}

	public AtomicLong getFilterURLReqsIgnored() {
		return filterURLReqsIgnored;
	}

	public void addFilterURLReqsIgnored() {
		this.filterURLReqsIgnored.incrementAndGet();
	}

	public AtomicLong getReqsIgnoredOnHighPlt() {
		return reqsIgnoredOnHighPlt;
	}

	public void addReqsIgnoredOnHighPlt() {
		this.reqsIgnoredOnHighPlt.incrementAndGet();
	}

	/**
	 * Set Request Start Time for RDR Metrics
	 * 
	 * @param argReqStartTime
	 */
	public void setReqStartTime(long argReqStartTime) {
		this.reqStartTime = argReqStartTime;
	}

	/**
	 * Get Request start time from RDR Metrics
	 * 
	 * @return
	 */
	public long getReqStartTime() {
		return reqStartTime;
	}

	/**
	 * Set Request end time for RDR Metrics
	 */
	public synchronized void setReqEndTime() {
		// The start is expected in epoch milliseconds. For example, a start of 1000 and a current
		// time of 1250 adds 250 to the total. If no start was ever set, the start is 0 and the
		// whole clock value is added.
		long elapsedTime = System.currentTimeMillis() - getReqStartTime();
		totalReqsTimeDiff += elapsedTime;
	}

	public void addReqsCount() {
		this.numberOfReqs.incrementAndGet();
	}

	public long getNumberOfReqs() {
		return numberOfReqs.get();
	}

	public void addFailedReqs() {
		this.numberOfFailedReqs.incrementAndGet();
	}

	public long getNumberOfFailedReqs() {
		return this.numberOfFailedReqs.get();
	}

	/**
	 * Synchronized so the read sees the latest sum written under the same lock by setReqEndTime.
	 */
	public synchronized long getReqsExecutingTime() {
		return totalReqsTimeDiff;
	}

	/**
	 * Increment Discarded Request count for RDR Metrics
	 */
	public void addDiscardedReqs() {
		this.discardedReqs.incrementAndGet();
	}

	/**
	 * 
	 * Return Discarded Request Count for RDR Metrics
	 * 
	 * @return
	 */
	public long getDiscardedReqs() {
		return this.discardedReqs.get();
	}

	public void addIgnoredReqs() {
		this.ignoredReqs.incrementAndGet();
	}

	public long getIgnoredReqs() {
		return this.ignoredReqs.get();
	}

	public void addReqsFailedDueToBeaconParam() {
		this.reqsFailedDueToBeaconParams.incrementAndGet();
	}

	public void addReqsFailedDueToJsonParser() {
		this.reqsFailedDueToJsonParser.incrementAndGet();
	}

	public void addReqsFailedDueToJsonNode() {
		this.reqsFailedDueToJsonNode.incrementAndGet();
	}

	/**
	 * Like the other failure-cause getters, this hands out the counter object itself, whereas the
	 * plain count getters above return a snapshot long.
	 */
	public AtomicLong getReqsFailedDueToJsonParser() {
		return reqsFailedDueToJsonParser;
	}

	public AtomicLong getReqsFailedDueToJsonNode() {
		return reqsFailedDueToJsonNode;
	}

	public AtomicLong getReqsFailedDueToBeaconParams() {
		return reqsFailedDueToBeaconParams;
	}

}
