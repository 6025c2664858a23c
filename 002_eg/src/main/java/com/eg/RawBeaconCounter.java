package com.eg;

import java.util.HashMap;

public class RawBeaconCounter {
	private static final RawBeaconCounter instance=new RawBeaconCounter();
	private RawBeaconCounter() {
		
	}	
	private HashMap<String,RawCount>serviceRawCountMap=new HashMap<>();
	
	public static RawBeaconCounter getInstance(){
		return instance;
	}
	
	public void updateRawCounter(String serviceName) {	
		RawCount count= serviceRawCountMap.get(serviceName);		
		if(count!=null) {
			count.getCurrentValue().increment();
		}
		else {
			RawCount raw=new RawCount();
			raw.getCurrentValue().increment();	
			serviceRawCountMap.put(serviceName, raw);
		}	
	}
	
	public RawCount getRawCount(String serviceName) {
		return serviceRawCountMap.get(serviceName);
	}
}
