package com.eg;

import java.util.concurrent.atomic.LongAdder;

/*
* RawCount holds two counters and a limit:
* currentValue: the current count of requests received.
* previousValue: the count recorded at the last swap, used for the diff operation.
* MAX_LIMIT: the value at which both counters are reset.
* */
class RawCount {
	private LongAdder currentValue; // invocation count
	private LongAdder previousValue; // previous check's invocation count

	/**
	 * Reset point, leaving 100000 counts of headroom below Long.MAX_VALUE.
	 */
	private static final long MAX_LIMIT = Long.MAX_VALUE - 100000L;

	public RawCount() {
		currentValue = new LongAdder();
		previousValue = new LongAdder();
	}

	public LongAdder getCurrentValue() {
		return currentValue;
	}
	
	public LongAdder getPreviousValue() {
		return previousValue;
	}

	/*
	* Brings previousValue up to currentValue by adding the difference.
	* Once currentValue reaches MAX_LIMIT, both counters are reset instead.
	* */
	public void swap() {
		// currentValue is read once, so increments arriving after this read stay in the next diff.
		// Example: with current 120 and previous 100, previous gains 20 and diff becomes 0.
		long c = currentValue.longValue();

		// After a reset both counters start again at zero, so diff also restarts at zero.
		if(currentValue.longValue() >= MAX_LIMIT) {
			currentValue.reset();
			previousValue.reset();
		}else {
			long pi = previousValue.longValue();
			previousValue.add(c - pi);
		}
	}

	/*
	* Computes the difference between currentValue and previousValue.
	* */
	public long diff() {
		// Positive between swaps. For example, 130 current minus 120 previous gives 10 new
		// requests.
		return currentValue.longValue() - previousValue.longValue();
	}

}
