/*
 * Provides one shared helper object for request handling: it reads a request body as UTF-8 text,
 * parses JSON into a Jackson tree, resolves the client IP from configured headers, and limits
 * requests per client IP. The per-client limit keeps a TimeAndReqCountPerSecBean for each IP in
 * clientIpAndReqCount and uses one-second windows and two limits that are read once at
 * construction. Blocked and throttled requests feed counters that callers read through the getters
 * at the end.
 */
package com.eg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Utility {
	/**
	 * Client IP to its TimeAndReqCountPerSecBean; an entry is created on the first request from an
	 * IP.
	 */
	private ConcurrentHashMap clientIpAndReqCount=new ConcurrentHashMap();
	private static volatile Utility utility = null;
	
	private int noOfSamplesToBeConsidered = 0; //NOSONAR
	private int noOfRequestPerSec = 0;

	private LongAdder blockedIPCount = new LongAdder();
	private LongAdder highContinousReqs = new LongAdder();
	private ConcurrentHashMap blockedIPcountMap = new ConcurrentHashMap();

	/**
	 * Called only from the constructor, so both limits keep their first values for the life of the
	 * singleton; a missing value or a parse failure leaves a limit at 0.
	 */
	private void init() {
		try {
			String samplestobeconsidered=RumPropsManager.getSamplestobeconsidered();
			if(samplestobeconsidered != null && samplestobeconsidered.length()>0) {
				noOfSamplesToBeConsidered = Integer.parseInt(samplestobeconsidered);				
			}			
		} catch (Exception e) {
			noOfSamplesToBeConsidered = 0;
			RumDataReceiver.logger.error("Exception in noOfSamplesToBeConsidered.. "+e.getMessage());//NOSONAR
		}
		
		try {
			String noOfRequestPerSec2 = RumPropsManager.getNoOfRequestPerSec();
			if(noOfRequestPerSec2 != null && noOfRequestPerSec2.length()>0) {
				noOfRequestPerSec = Integer.parseInt(noOfRequestPerSec2);
			}
		} catch (Exception e) {
			noOfRequestPerSec = 0;			
			RumDataReceiver.logger.error("Exception in noOfRequestPerSec.. "+e.getMessage());//NOSONAR
		}
	}
	
	private Utility() {
		init();
	}
	
	/**
	 * Returns null for null or empty input and for text that fails to parse; errors are printed to
	 * standard output, not logged.
	 */
	public JsonNode getInputJson(String beaconParams) {
		JsonParser beaconParser = null;
		JsonNode jsonNodeBeacons = null;
		ObjectMapper objectMapper = new ObjectMapper();
		JsonFactory jsonFactory = new JsonFactory();
		try {
			if(beaconParams != null && beaconParams.length() > 0) { 
				beaconParser = jsonFactory.createParser(beaconParams);
				beaconParser.setCodec(objectMapper);
			}
			else {
				return null;
			}
		}
		catch(Exception ex) {
			System.out.println("Error while parsing the beacon params : "+beaconParams+"\n"+ex);			
		}
		try {
			if (beaconParser != null) {
				jsonNodeBeacons = beaconParser.readValueAsTree();
			}
			else {
				return null;
			}
		}
		catch(Exception ex) {
			System.out.println("Error while creating the jsonNode : "+beaconParams+"\n"+ex);			
		}
		if(jsonNodeBeacons == null) {
			return null;
		}
		return jsonNodeBeacons;
	}
	
	public String getBody(HttpServletRequest request) {

		String body = null;
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;

		try {
			ServletInputStream inputStream = request.getInputStream();
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				char[] charBuffer = new char[8192];
				int bytesRead = -1;
				// Reads in 8192-char chunks until read returns -1; after an IOException the text
				// read so far is returned, and the result is never null.
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException ex) {
			BeaconProcessorExecutorPool.logger.error("Error occured while getting the beacons using getBody method : ", ex);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					BeaconProcessorExecutorPool.logger.error("Error occured while closing the bufferedReader : ", ex);
				}
			}
		}
		
		body = stringBuilder.toString();
		return body;
	}
	
	private int getIndexPositionOfIPToBeConsidered() {
		int indexPositionOfIPToBeConsidered = 0;
		try {
			// Read from the properties on each call and not cached, so a changed index takes
			// effect on the next request; a non-numeric value gives 0.
			String strIndexPositionOfIPToBeConsidered = RumPropsManager.getIndexPositionofIPToBeConsidered();
			if(strIndexPositionOfIPToBeConsidered != null) {
				indexPositionOfIPToBeConsidered = Integer.parseInt(strIndexPositionOfIPToBeConsidered);
			}
		} catch (Exception e) {
			indexPositionOfIPToBeConsidered = 0;
			RumDataReceiver.logger.error("Exception in getIndexPositionOfIPToBeConsidered.. "+e.getMessage());
			RumDataReceiver.logger.trace("Exception in getIndexPositionOfIPToBeConsidered.. ", e);
		}
		RumDataReceiver.logger.debug("IndexPositionOfIPToBeConsidered is "+indexPositionOfIPToBeConsidered);
		return indexPositionOfIPToBeConsidered;
	}
	
	private ArrayList getClientIPRequestHeaderName() {
		ArrayList clientRequestHeaderNames = null;
		try {
			clientRequestHeaderNames = RumPropsManager.getPropertyList("Client_IP_Header_To_Read");
		} catch (Exception e) {
			RumDataReceiver.logger.error("Exception in getClientIPRequestHeaderName.. "+e.getMessage());
			RumDataReceiver.logger.trace("Exception in getClientIPRequestHeaderName.. ", e);
		}
		RumDataReceiver.logger.debug("ClientIPRequestHeaderNames are :{}",clientRequestHeaderNames);
		return clientRequestHeaderNames;
	}
	
	public String getIpFromRequest(HttpServletRequest req)
	{
		String stringIP = null;

		String clientIpAddress = null;
		int paramIndext = 0;
		int indexPositionOfIPToBeConsidered=0;
		StringTokenizer stringTokenizer = null;
		
		ArrayList clientRequestHeaderNames = getClientIPRequestHeaderName();
		if(clientRequestHeaderNames != null) {
			for(int i = 0; i < clientRequestHeaderNames.size(); i++) {
				String requestHeader = (String)clientRequestHeaderNames.get(i);
				if(requestHeader != null && requestHeader.length() > 0){
					requestHeader = requestHeader.toLowerCase();
					// The first configured header holding a non-empty value wins; the remaining
					// header names are not consulted.
					clientIpAddress = req.getHeader(requestHeader);
					if(clientIpAddress != null && clientIpAddress.length() > 0) {
						RumDataReceiver.logger.debug("IP Address from header ["+requestHeader+"] is :{} ",clientIpAddress);
						indexPositionOfIPToBeConsidered = getIndexPositionOfIPToBeConsidered();
						stringTokenizer = new StringTokenizer(clientIpAddress, ",");
						if(stringTokenizer.countTokens() > 1) {	// When Multiple values are present. In Most clients response will have single value
							while(stringTokenizer.hasMoreTokens()) {
								stringIP = stringTokenizer.nextToken().trim();
								if(paramIndext == indexPositionOfIPToBeConsidered) {
									break;
								}
								++paramIndext;
							}
						}
						else { // When no comma(,), single value. It will return a client address
							// A single value is used whole and untrimmed, unlike the tokens above.
							stringIP = clientIpAddress;
						}
						break;
					}

				}
			}
		}
		if(stringIP != null) {
			
			boolean isValidIPV4 = IPAddressRangeSet.isValidIpv4Address(stringIP);
			boolean isValidIPV6 = IPAddressRangeSet.isValidIpv6Address(stringIP);
			// A value that is neither IPv4 nor IPv6 is replaced by the socket's remote address.
			if(!isValidIPV4 && !isValidIPV6) {
				// Valid IP Address Not Found
				RumDataReceiver.logger.debug("IP from request header not valid. isValidIPV4 - {}; isValidIPV6 - {}; IP - {}; getting IP from request.getRemoteAddr()", isValidIPV4, isValidIPV6, stringIP);
				stringIP = req.getRemoteAddr();
			}

		} else {
			RumDataReceiver.logger.debug("No client IP header is set, getting IP from request.getRemoteAddr()");
			stringIP = req.getRemoteAddr();
		}

		
		RumDataReceiver.logger.debug("Returning IP from getIpFromRequest : " + stringIP);
		return stringIP;

	}
	
	public static Utility getUtilityInstance() {
        // Double-checked locking on a volatile field, so concurrent first calls still build
        // exactly one instance.
        if (utility == null) {
            // Synchronize for thread saftey
            synchronized (Utility.class) {
            	if (utility == null) {
            		utility = new Utility();
                }
            }
        }
        return utility;
	}
	
	protected boolean isClientCrossedReqLimit(HttpServletRequest req) 
	{
		long currentTime = System.currentTimeMillis();
		boolean xcess=false;
		try {


			String clientIP = getIpFromRequest(req);
			
			ArrayList blockedClientList=RumPropsManager.getPropertyList("blocked_clients");
			
			// Listed clients are rejected before any window tracking; merge starts a per-IP count
			// at 1 and adds 1 on each later hit.
			if(blockedClientList!=null&&blockedClientList.contains(clientIP)) {
				blockedIPCount.increment();
				blockedIPcountMap.merge(clientIP, 1L, (count, one) -> (Long) count + 1);
				return true;
			}
			
			if(clientIpAndReqCount != null && clientIpAndReqCount.containsKey(clientIP))
			{
				TimeAndReqCountPerSecBean timeAndCountBean=(TimeAndReqCountPerSecBean) clientIpAndReqCount.get(clientIP);
				
				long startTime = timeAndCountBean.getStartTime();
				long endTime = timeAndCountBean.getEndTime();

				// Within the window the count grows; the first request after the window closes
				// does not increment it but restarts the window at the current time.
				if(startTime <= currentTime && currentTime <= endTime)
				{
					// Still within the current one-second window
					timeAndCountBean.increment();

					RumDataReceiver.logger.debug("count = {}", timeAndCountBean);
					
				}
				else
				{
					// Window is over: flag the client when it crossed the sample and per-second limits, then start a new window

					if(((noOfSamplesToBeConsidered + 1) <= timeAndCountBean.getCount() ) && timeAndCountBean.getCount()>=noOfRequestPerSec) {

						RumDataReceiver.logger.debug("count = {}", timeAndCountBean);
						timeAndCountBean.setUpcomingSampleToBeIgnored(true);
					}
					timeAndCountBean.setStartTime(currentTime);
					timeAndCountBean.setEndTime(currentTime+1000);
				}
				
				boolean isUpcomingSampleToBeIgnored=timeAndCountBean.isUpcomingSampleToBeIgnored();
				if(isUpcomingSampleToBeIgnored) {
					// While flagged, requests return true until the count reaches 2N+1. Continuing
					// N=2: count 3 and 4 return true, and at count 5 the flag clears, the count
					// resets to 1 and the request passes.
					if((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) > timeAndCountBean.getCount() ) {
						//no need to change upcomingSampleToBeIgnored falg to false here
						//drop samples at first,then consider samples,then again drop samples,then consider samples and
						//continue.above condition should be satisfied for samples to be dropped 
						//then only upcomingSampleToBeIgnored flag is set false
						//increment high continuous request after checking above condition to avoid increment for request samples 
						highContinousReqs.increment();
						xcess=isUpcomingSampleToBeIgnored;
					}
					else if((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) == timeAndCountBean.getCount()) {
						timeAndCountBean.setUpcomingSampleToBeIgnored(false);
						timeAndCountBean.setCount(1);
					}
					
				}
				else {
					//ignore requests time is over and current request count is over so
					//making sample to be consider true and request count as 1 ,to start new cycle for current request
					if((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) < timeAndCountBean.getCount() ) {
						
						timeAndCountBean.setUpcomingSampleToBeIgnored(false);
						timeAndCountBean.setCount(1);
					}
				}
			}
			
			else {//fresh request
				// The first request from an IP opens a one-second window with count 1 and always
				// passes.
				TimeAndReqCountPerSecBean timeAndCountBean=new TimeAndReqCountPerSecBean(clientIP);
				
				timeAndCountBean.setStartTime(currentTime);
				timeAndCountBean.setEndTime(currentTime+1000);
				timeAndCountBean.setCount(1);//for first beacon
				timeAndCountBean.setUpcomingSampleToBeIgnored(false);		
				
				clientIpAndReqCount.put(clientIP,timeAndCountBean);
			}
			
		}catch(Exception e) {
			// Any failure is logged and the request is allowed, since xcess is still false.
			RumDataReceiver.logger.error("[Utility][isClientCrossedReqLimit]Exception occurred while checking client request limition :{}", e);//NOSONAR
			
		}
		return xcess;
	}

	public long getBlockedIPCount() {
		// Cumulative since startup; reading does not reset it.
		return blockedIPCount.longValue();
	}
	
	public long getHighContinousRequestCount() {
		// sumThenReset makes each call return only the throttled requests counted since the
		// previous call.
		long reqCount=highContinousReqs.sumThenReset();
		return reqCount;
	}

	public ConcurrentHashMap getBlockedIPcountMap() {
		// Returns the live map itself, so callers see later updates to it.
		return blockedIPcountMap;
	}
}
