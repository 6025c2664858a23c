/*
 * Servlet filter that adds security response headers and turns away clients that have passed a
 * request limit. init finds the web-app directory, sharing it with LogbackUtils.EG_LOG_HOME, opens
 * WEB-INF/lib/rum.properties with a file-change reloading strategy, and initialises
 * RumPropsManager. doFilter reads the X-Frame-Options settings from that file on every request, so
 * edits are picked up by reloading. It reads the CSP, referrer and permissions settings from
 * RumPropsManager on every request. Over-limit requests get 403 and never reach the chain.
 */
package com.eg;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

public class EgAccessFilter implements Filter {
	
	/**
	 * The filter configuration object we are associated with.  If this value
	 * is null, this filter instance is not currently configured. 
	 */
	protected FilterConfig config;
	
	/**
	 * This field is static, so all filter instances share the directory set by the last init.
	 */
	public static String webAppDir = null;
	
	/**
	 * It stays null if init fails. The first getProperty call in doFilter then throws
	 * NullPointerException.
	 */
	PropertiesConfiguration configFile = null;
	
	/**
	 * This flag is fixed at init and gates only the Referrer-Policy and Permissions-Policy
	 * headers. Content-Security-Policy is checked again on each request.
	 */
	private boolean enableCSP = false;
	private String cspString = null;
	private String refPolicy = null;
	private String permPolicyString = null;
    private String cspSplit = "; ";
    /**
     * This is the separator between a feature and its value in getPPString, as in "camera=".
     */
    private String permPolicySplit = "=";
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		try{
			
			config = filterConfig;
			webAppDir = LogbackUtils.EG_LOG_HOME;
			
		    // A non-empty EG_LOG_HOME takes precedence. Otherwise the servlet context's real path
		    // is used and written back, so LogbackUtils sees the same directory.
		    if (webAppDir == null || webAppDir.length() <= 0) {
		    	webAppDir = config.getServletContext().getRealPath(File.separator);
		        if (webAppDir != null && webAppDir.endsWith(File.separator)) {
		        	// The trailing separator is removed so that the later "+ File.separator +
		        	// WEB-INF" does not double it. For example, "/opt/app/" becomes "/opt/app".
		        	webAppDir = webAppDir.substring(0, webAppDir.lastIndexOf(File.separator));
		        }
		        LogbackUtils.EG_LOG_HOME = webAppDir;
		    }
		    
			// The replace call returns the separator unchanged on every platform, so the path ends
			// with exactly one separator before "rum.properties".
			String path = webAppDir + File.separator + "WEB-INF" + File.separator + "lib" + File.separator.replace("\\", File.separator);
			configFile = new PropertiesConfiguration(path + "rum.properties");
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			RumPropsManager.initProps(webAppDir);
			
			String csphEnable = RumPropsManager.getCSPHEnable();
			
			// Only "true", after trimming and ignoring case, enables the flag. The per-request CSP
			// check in doFilter also accepts "yes" but does not trim.
			if (csphEnable != null && csphEnable.trim().equalsIgnoreCase("true")) {
				enableCSP = true;
			}
			System.out.println("EgAccessFilter Initialized successfully !!! ");
			
		}catch(Exception e){
					
			System.err.println("Error initializing EgAccessFilter : " + e.getMessage());
			e.printStackTrace();
			
		}
		
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws ServletException, IOException {
		
		String xFrameOptionsInclude = (String)configFile.getProperty("includeX-FrameOptions");
		String xFrameOption = (String)configFile.getProperty("X-FrameOption");
		String csphEnable = RumPropsManager.getCSPHEnable();
    	String csphPolicy = RumPropsManager.getCSPHPolicy();
		
		HttpServletRequest actualRequest = (HttpServletRequest) req;
		actualRequest.setCharacterEncoding("UTF-8");
		// getSession(false) never creates a session, and its result is discarded.
		actualRequest.getSession(false);
		HttpServletResponse httpResp = (HttpServletResponse) resp;
		
		if (xFrameOptionsInclude != null && (xFrameOptionsInclude.equalsIgnoreCase("true") || xFrameOptionsInclude.equalsIgnoreCase("yes")) && xFrameOption != null && xFrameOption.trim().length() > 0) {
			((HttpServletResponse)resp).setHeader("X-FRAME-OPTIONS", xFrameOption);
		}
		
		if (csphEnable != null && (csphEnable.equalsIgnoreCase("true") || csphEnable.equalsIgnoreCase("yes")) && csphPolicy != null && csphPolicy.trim().length() > 0) {
			((HttpServletResponse)resp).setHeader("Content-Security-Policy", csphPolicy);
		}
		
	   // The X-Frame-Options and CSP headers are already set by this point. A rejected request
	   // returns before the Strict-Transport-Security header and the chain, and gets a wildcard
	   // Access-Control-Allow-Origin only if none is present yet.
	   if (Utility.getUtilityInstance().isClientCrossedReqLimit(actualRequest)) {
				if (!httpResp.containsHeader("Access-Control-Allow-Origin"))
					httpResp.addHeader("Access-Control-Allow-Origin", "*");
	            httpResp.sendError(403,"Request Limit has been crossed, Eg Access Filter refused to execute and the request is rejected by the eG RUM Collector");
	            
	            return;
       }else if (enableCSP) {
     		
     		// Both strings are rebuilt on every request, so changes in RumPropsManager show up
     		// without re-initialising.
     		permPolicyString = getPPString();
     		refPolicy = getRPString();
     		
     		if (refPolicy != null && refPolicy.length() > 0) {
     			((HttpServletResponse)resp).setHeader("Referrer-Policy", refPolicy);
     		}
     		
     		if (permPolicyString != null && permPolicyString.length() > 0) {
     			((HttpServletResponse)resp).setHeader("Permissions-Policy", permPolicyString);
     		}
     		
     	}
		
	   // The HSTS header is sent only on secure requests. 31622400 seconds is 366 days.
	   if(actualRequest.isSecure()){
	        httpResp.setHeader("Strict-Transport-Security","max-age=31622400; includeSubDomains");
	    }
	   
	   chain.doFilter(req, resp);
		
	}

	@Override
	public void destroy() {
	}

	/**
	 * Returns RumPropsManager's value as is, which may be null, or "" if that call throws.
	 */
	public String getRPString() {
		
		String refPolicy = "";
		
		try{
			
			refPolicy = RumPropsManager.getReferrerPolicy();
			
		return refPolicy;
		
        } catch (Exception e) {
        	
			System.err.println("Error while getting Referrer-Policy configuration : " + e.getMessage());
			
		}
		
		return refPolicy;
		
	}
	
	/**
	 * Builds "camera=A, microphone=B, ..., usb=H" from the first eight list entries in a fixed
	 * order, ignoring any entries past eight. A null list gives "". A shorter list throws
	 * IndexOutOfBoundsException, which is caught, and the partly built string is returned. For
	 * example, two entries give "camera=A, microphone=B, ".
	 */
	public String getPPString() {
		
		String permPolicyString = "";
		// This call is outside the try block, so an exception from getPermissionPolicy reaches
		// doFilter.
		ArrayList<String> propsList = RumPropsManager.getPermissionPolicy();
		
		try{
		
		if(propsList != null){
							
			String camera = propsList.get(0);
			permPolicyString = permPolicyString + "camera" + permPolicySplit + camera + ", ";
			
			String microphone = propsList.get(1);
			permPolicyString = permPolicyString + "microphone" + permPolicySplit + microphone + ", ";
			
			String accelerometer = propsList.get(2);
			permPolicyString = permPolicyString + "accelerometer" + permPolicySplit + accelerometer + ", ";
			
			String geolocation = propsList.get(3);
			permPolicyString = permPolicyString + "geolocation" + permPolicySplit + geolocation + ", ";
			
			String gyroscope = propsList.get(4);
			permPolicyString = permPolicyString + "gyroscope" + permPolicySplit + gyroscope + ", ";
			
			String magnetometer = propsList.get(5);
			permPolicyString = permPolicyString + "magnetometer" + permPolicySplit + magnetometer + ", ";
			
			String payment = propsList.get(6);
			permPolicyString = permPolicyString + "payment" + permPolicySplit + payment + ", ";
			
			String usb = propsList.get(7);
			permPolicyString = permPolicyString + "usb" + permPolicySplit + usb;
		}	
			
        } catch (Exception e) {
        	
			System.err.println("Error while getting Permission-Policy configuration : " + e.getMessage());
			
		}
		
		return permPolicyString;
		
	}
	
}
