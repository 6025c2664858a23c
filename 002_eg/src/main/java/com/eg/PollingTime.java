/*
 * Keeps the gaps between the last ten updateTime calls in a bounded queue and reports their mean
 * in milliseconds.
 */
package com.eg;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class PollingTime {
	private long lastPollingTime =0;
	private Queue agentPollTimeList  = new ArrayBlockingQueue(MAX_POOLING_INTERVAL);
	private final static int MAX_POOLING_INTERVAL = 10; 
	public PollingTime(){
		lastPollingTime =0;
		agentPollTimeList = new ArrayBlockingQueue(MAX_POOLING_INTERVAL);
	}
	public void updateTime(){
		// The first call only records a start time, because no interval exists yet.
		if(lastPollingTime == 0)
		     lastPollingTime = System.currentTimeMillis();
		else{
				long currentTime = System.currentTimeMillis();
				long timeDiff = currentTime-lastPollingTime;
			// Zero or negative gaps are not stored, but the timestamp still moves forward.
			if(timeDiff >0){
					try {
						// When the queue already holds ten gaps, add throws, so the oldest gap is
						// removed and the new one stored, keeping a sliding window.
						agentPollTimeList.add(timeDiff);
				      } catch (IllegalStateException exp){
				    	  agentPollTimeList.poll();
				    	  agentPollTimeList.add(timeDiff);
				      }
			}
				lastPollingTime = currentTime;	
		    }
	}
   public double getAveragePollingTime(){
	   if(agentPollTimeList != null && agentPollTimeList.size() >0){
		   double avgTime =0.0;
		   int size = agentPollTimeList.size();
		   long sumTime =0;
		   for( long tmpTime: (Queue<Long>)agentPollTimeList){
		         sumTime = sumTime + tmpTime;
		   }
		   // Example: gaps of 1000 and 3000 ms give 2000.0. With a single gap, the sum is that
		   // gap.
		   if(size > 1){
		      avgTime = (double)sumTime/(double)size;
		   }else
		      avgTime = (double)sumTime;
		   return avgTime;
	   }else 
		   return 0;
   }
}
