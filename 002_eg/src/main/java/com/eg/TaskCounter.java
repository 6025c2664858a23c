/*
 * Counts processed and failed tasks in LongAdders and reports them as deltas. getTaskCounts
 * returns the growth since its previous call and then stores the current totals as the new
 * baseline. For example, totals of 50 and 2 after a call that saw 40 and 1 give Success :10 &
 * Failure :1.
 */
package com.eg;

import java.util.concurrent.atomic.LongAdder;

public class TaskCounter {

	LongAdder totalTasks = new LongAdder();
	LongAdder errorTasks = new LongAdder();
	private long preTotal = 0;
	private long preError = 0;
	private static final long MAX_LIMIT = Long.MAX_VALUE - 100000; //near max value of long
	
	public void updateTaskCount() {

		totalTasks.increment();
	}

	public void updateErrorTaskCount() {

		errorTasks.increment();
	}
	
	public void reset() {
		totalTasks.reset();
		errorTasks.reset();
		preTotal = 0;
		preError = 0;
	}
	
	public long diffTotal() {
		return totalTasks.longValue() - preTotal;
	}
	
	public long diffError() {
		return errorTasks.longValue() - preError;
	}
	
	/**
	 * Once either total reaches Long.MAX_VALUE - 100000, both adders and both baselines are zeroed
	 * instead of stored, so the next delta counts up from zero.
	 */
	private void swap() {
		//If we reach near max value of long , we will reset the counter
		if(totalTasks.longValue() >= MAX_LIMIT || 
				errorTasks.longValue() >= MAX_LIMIT)
			reset();
		else {
		preTotal = totalTasks.longValue();
		preError = errorTasks.longValue();
		}
	} 
	
	//return value ordered success & failure
	public String getTaskCounts() {
		long totalTaskCount = diffTotal();
		long errorTaskCount = diffError();
		swap();
		return "Success :" + totalTaskCount +" & Failure :" + errorTaskCount;
	}

	public LongAdder getTotalTasks() {
		return totalTasks;
	}

	public LongAdder getErrorTasks() {
		return errorTasks;
	}
}
