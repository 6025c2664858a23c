/*
 * Counts requests and failed requests with AtomicLong counters, and tallies how often each
 * exception message was reported in a map keyed by message text. Changes to the map go through the
 * synchronized setExceptionMessage.
 */
package com.eg.mon;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RMDMetricBean {

	/**
	 * RMD Metric variables
	 */
	private AtomicLong numberOfReqs = new AtomicLong(0);
	private AtomicLong numberOfFailedReqs = new AtomicLong(0);
	/**
	 * Raw map from message string to Integer count; a null message is a valid key and gets its own
	 * count.
	 */
	private HashMap exceptionMessageCount = new HashMap();

	/**
	 * Default Constructor
	 */
	public RMDMetricBean() {
		super();
	}

	@Override
	public String toString() {
		return "RMDMetricBean [numberOfReqs=" + numberOfReqs + "]";
	}

	/**
	 * Returns the map itself, so reads through it do not take the lock that setExceptionMessage
	 * holds.
	 */
	public HashMap getExceptionMessageCount() {
		return exceptionMessageCount;
	}

	/**
	 * Counts how often the given exception message has been reported.
	 * 
	 * @param argExceptionMessage
	 */
	public synchronized void setExceptionMessage(String argExceptionMessage) {
		if (this.exceptionMessageCount.containsKey(argExceptionMessage)) {
			// The stored Integer is cast, unboxed, pre-incremented and boxed again, so a message
			// seen once holds 1 and becomes 2 here.
			int intValue = (int) this.exceptionMessageCount.get(argExceptionMessage);
			this.exceptionMessageCount.put(argExceptionMessage, ++intValue);
		} else {
			this.exceptionMessageCount.put(argExceptionMessage, 1);
		}
	}

	public void addNumberOfFailedReqs() {
		this.numberOfFailedReqs.incrementAndGet();
	}

	public long getNumberOfFailedReqs() {
		return this.numberOfFailedReqs.get();
	}
	
	public void addReqs() {
		this.numberOfReqs.incrementAndGet();
	}

	public long getNumberOfReqs() {
		return numberOfReqs.get();
	}

}
