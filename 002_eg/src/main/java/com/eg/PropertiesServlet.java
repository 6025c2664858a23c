/*
 * Serves an HTTP admin endpoint that dispatches on the action request parameter. It checks a
 * password and marks the session, lists and edits entries of the properties file chosen by the
 * properties parameter, rewrites debug flags and a capture-configuration block in egrum.js,
 * accepts MMDB uploads, and shows or downloads log files from three fixed directories. doPost
 * forwards to doGet, which does all the dispatching. Properties are read and saved through Commons
 * Configuration and returned as pretty-printed JSON. The log view runs through addFiles,
 * getlogFileDirectoryList, getlogFileNameList and getLogsByDate, which calls getFormatedLogs,
 * while downloadFile writes one file as an attachment instead.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PropertiesServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Instance logger taken from LogbackUtils under a fixed name; every catch block in this class
     * reports through it, so failures are logged rather than returned to the client as error
     * statuses.
     */
    Logger logger = LogbackUtils.getLogger("rum-collector-init");

    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
	    throws ServletException, IOException {
		PrintWriter pw = response.getWriter();
		response.setContentType("text/json;charset=UTF-8");
		// With no action parameter the whole chain below is skipped and the response body stays
		// empty.
		String action = request.getParameter("action");
		try {
			if (action != null) {
				// The login branch runs only while the attempt status is not locked, ignoring
				// case. Once it is locked, an authUser request gets no body at all, because
				// authUser matches none of the later actions either.
				if (action.equalsIgnoreCase("authUser")
						&& !RumPropsManager.getLoginAttemptStatus().equalsIgnoreCase("locked")) {
					// Starts as failure, so a missing eglpwd parameter is answered the same way as
					// a wrong one, but without recording a failed attempt.
					String eglPwdChk = "failure";
					String egrumPwd = request.getParameter("eglpwd");
					if (egrumPwd != null) {
						String pwdChk = GeoLocationDetails.getCredentials();
						// Exact, case-sensitive comparison with the value from
						// GeoLocationDetails.getCredentials(). A match stores userId in the
						// session; a mismatch is passed to RumPropsManager as a failed attempt.
						if (egrumPwd.equals(pwdChk)) {
							eglPwdChk = "success";
							// setLoginAttempt(true) is called only when the status is exactly
							// unlocked, compared case-sensitively, unlike the case-insensitive
							// locked check above.
							if (RumPropsManager.getLoginAttemptStatus().equals("unlocked")) {
								RumPropsManager.setLoginAttempt(true);
							}
							request.getSession().setAttribute("userId", "rumUser");
						} else {
							RumPropsManager.setLoginAttempt(false);
						}
					}
					if (eglPwdChk.equalsIgnoreCase("failure")) {
						String loginStatus = RumPropsManager.getLoginAttemptStatus();
						// The status is read again after the failed attempt was recorded, so the
						// attempt that triggers the lock already gets the locked reply.
						if (loginStatus.equalsIgnoreCase("locked")) {
							long unlockTime = RumPropsManager.getUnlockTime();
							long lockedTime = RumPropsManager.getLastAttemptTime();
							// The lock end is the last attempt time plus the unlock interval; for
							// example 1000 and 300 turn the reply from failure into locked:1300.
							long completeUnlockTime = lockedTime + unlockTime;
							eglPwdChk = loginStatus + ":" + completeUnlockTime;
						}
					}
					StringBuffer resultBuff = new StringBuffer();
					resultBuff.append("{\"result\": \"" + eglPwdChk + "\"}");
					pw.write(resultBuff.toString());
				}
				// propsFile stays null unless properties is rum or logback. hiddenList is filled
				// only for the rum file and holds exact key names that listProps leaves out.
				String propsFile = null;
				List hiddenList = new ArrayList();
				String isRUMprops = request.getParameter("properties");
				if (isRUMprops != null && isRUMprops.equalsIgnoreCase("rum")) {
					propsFile = RumConstants.RUM_PROPERTIES;
					hiddenList.add("HostName");
					hiddenList.add("PortNo");
					hiddenList.add("ssl");
					hiddenList.add("os");
					hiddenList.add("Security_Filters.CSRFPreventionFilter");
					hiddenList.add("Security_Filters.RefererCheck");
					hiddenList.add("Security_Filters.AllowedRefererHosts");
					hiddenList.add("Security_Filters.ParamQueryBufferLength");
					hiddenList.add("Security_Filters.EnableXSSFilter");
					hiddenList.add("Security_Filters.SQLInjectionPreventionFilter");
					hiddenList.add("Filter_Skip_Parameters.Params");
					hiddenList.add("Filter_Skip_Parameters.password");

				} else if (isRUMprops != null && isRUMprops.equalsIgnoreCase("logback")) {
					propsFile = RumConstants.LOGBACK_PROPERTIES;
				}
				if (action.equalsIgnoreCase("list_general_settings")) {
					// This action does not use hiddenList, so Security_Filters and
					// Filter_Skip_Parameters keys hidden from listProps are shown here.
					pw.write(getSecurityPropsKeyValues(propsFile));
				} else if (action.equalsIgnoreCase("listProps")) {
					pw.write(getAllPropsKeyValues(propsFile, hiddenList));
				} else if (action.equalsIgnoreCase("updateProps")) {
					// key and value go to saveProperty as they arrive. The reply is true only when
					// the file was loaded, changed and saved without an exception.
					String key = request.getParameter("key");
					String value = request.getParameter("value");
					logger.info("value::" + value);
					boolean result = saveProperty(key, value, propsFile);
					StringBuffer resultBuff = new StringBuffer();
					resultBuff.append("{\"result\": \"" + result + "\"}");
					pw.write(resultBuff.toString());

				} else if (action.equalsIgnoreCase("enableDebugEgrumjs")) {
					// Index 0 holds the navigation flag and index 1 the resource flag. An entry
					// stays null when its parameter is absent, and updateEgRumJs skips null
					// entries.
					String[] oldDebugLines = new String[2];
					String[] newDebugLines = new String[2];
					String[] debugValues = new String[2];
					String navigation = request.getParameter("egrum-debug-nav");
					String resources = request.getParameter("egrum-debug-rsrc");
					if (navigation != null) {
						// For navigation=true the statement window["egrum-debug-nav"]=false; is
						// swapped for its true form. Any other value, such as yes, switches the
						// flag off.
						if (navigation.equalsIgnoreCase("true")) {
							oldDebugLines[0] = "window[\"egrum-debug-nav\"]=false;";
							newDebugLines[0] = "window[\"egrum-debug-nav\"]=true;";
						} else {
							oldDebugLines[0] = "window[\"egrum-debug-nav\"]=true;";
							newDebugLines[0] = "window[\"egrum-debug-nav\"]=false;";
						}
						debugValues[0] = navigation;
					}
					if (resources != null) {
						if (resources.equalsIgnoreCase("true")) {
							oldDebugLines[1] = "window[\"egrum-debug-rsrc\"]=false;";
							newDebugLines[1] = "window[\"egrum-debug-rsrc\"]=true;";
						} else {
							oldDebugLines[1] = "window[\"egrum-debug-rsrc\"]=true;";
							newDebugLines[1] = "window[\"egrum-debug-rsrc\"]=false;";
						}
						debugValues[1] = resources;
					}
					if (oldDebugLines != null && !oldDebugLines.equals("")) {
						pw.write(updateEgRumJs(oldDebugLines, newDebugLines, debugValues, request).toString());
					}
				} else if (action.equalsIgnoreCase("uploadMMDB")) {
					// Every multipart part that has a submitted file name goes to uploadMMDBFile
					// with the client address and its Content-Disposition header. One result
					// object is written per such part, so two files give two JSON objects back to
					// back.
					for (Part part : request.getParts()) {
						if (part.getSubmittedFileName() != null) {
							pw.write("{\"result\": \"" + GeoLocationDetails.getInstance().uploadMMDBFile(request.getRemoteAddr(),
									part.getHeader("Content-Disposition"), part.getInputStream()) + "\"}");
						}
					}
				} else if (action.equalsIgnoreCase("readEgrumjs")) {
					pw.write(readEgRumJs().toString());
				} else if (action.equalsIgnoreCase("loadlogView")) {
					// These three strings are offered as directory choices. logsDir picks among
					// them, and any other value, including a missing one, falls through to
					// rum/data.
					String[] logFileDirectories = { "tomcat/logs", "rum/logs", "rum/data" };
					String logFileDirectory = request.getParameter("logsDir");
					String requestedLogFileName = request.getParameter("logFile");
					if (requestedLogFileName != null) { // only a file name, kept inside the chosen log directory
						// For example ../../conf/x.xml becomes x.xml.
						requestedLogFileName = new File(requestedLogFileName).getName();
					}
					String requestedDate = request.getParameter("filterByDate");
					String isDownload = request.getParameter("downloadFlag");
					// An absent date and the -1 placeholder both become the empty string, which
					// means no date filter in getLogsByDate, getFormatedLogs and downloadFile.
					if (requestedDate == null) {
						requestedDate = "";
					}
					if (requestedDate.equalsIgnoreCase("-1")) {
						requestedDate = "";
					}
					String rumTmcLogsPath = RumConstants.TOMCAT_LOGS;
					String rumLogsPath = RumConstants.RUM_LOGS_PATH;
					String rumDataPath = RumConstants.RUM_DATA_PATH;
					ArrayList<String> logFileNamesList = new ArrayList<>();
					File egrumDir = new File(rumLogsPath);
					File tmcDir = new File(rumTmcLogsPath);
					File dataDir = new File(rumDataPath);
					// listFiles returns null for a directory that does not exist, and addFiles
					// turns that into an empty list.
					File[] files = egrumDir.listFiles();
					File[] dataFiles = dataDir.listFiles();
					File[] tmcFiles = tmcDir.listFiles();
					if (logFileDirectory != null && logFileDirectory.equalsIgnoreCase("tomcat/logs")) {
						logFileNamesList = addFiles(tmcFiles);
					} else if (logFileDirectory != null && logFileDirectory.equalsIgnoreCase("rum/logs")) {
						logFileNamesList = addFiles(files);
					} else {
						logFileNamesList = addFiles(dataFiles);
					}
					// The order matters: getLogsByDate and downloadFile read index 0 as the tomcat
					// logs path, 1 as the rum logs path and 2 as the rum data path.
					String[] pathStr = { rumTmcLogsPath, rumLogsPath, rumDataPath };
					if (isDownload != null && isDownload.equalsIgnoreCase("true")) {
						// downloadFile writes the file to the response itself; only the view
						// branch writes the composed string below.
						downloadFile(response, logFileDirectory, requestedDate, requestedLogFileName, pathStr);
					} else {
						JSONObject finalResponse = new JSONObject();
						finalResponse.put("logFileDirectoryList", getlogFileDirectoryList(logFileDirectories));
						finalResponse.put("logFileNameList", getlogFileNameList(logFileNamesList));
						// getLogsByDate returns the JSON lists, then ~#~, the last-modified time,
						// then ^^^ and the log text, all as one string.
						pw.write(getLogsByDate(finalResponse, requestedDate, logFileDirectory, logFileNamesList,
								requestedLogFileName, pathStr));
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the request here, after whatever was already written to pw.
			logger.warn("Exception while doing action {} due to {}", action, e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

	    // Both verbs read the same request parameters, so a form post and a query string behave
	    // the same.
	    doGet(request, response);
	}

	/**
	 * getSecurityPropsKeyValues method is used to get the security filter and
	 * skip parameter properties keys and values as JSON formatted String.
	 *
	 * @param propsPath: Properties file path
	 * @return String
	 */
	private String getSecurityPropsKeyValues(String propsPath) {
		String result = null;
		try {

			// Loads the file at propsPath together with its layout, which getComments reads.
			PropertiesConfiguration config = new PropertiesConfiguration(propsPath);
			// Get the keys in properties.
			Iterator keysInProp = config.getKeys();
			// LinkedHashMap keeps the keys in the order getKeys returns them.
			Map map = new LinkedHashMap();
			ObjectMapper mapper = new ObjectMapper();
			while (keysInProp.hasNext()) {
				// Get key values.
				String propName = (String) keysInProp.next();
				// A value that Commons Configuration split into several values comes back as a
				// List, so toString gives a bracketed form such as [a, b].
				String value = config.getProperty(propName).toString();
				String propComment = getComments(config, propName);
				// Substring match, so any key containing either name anywhere is included, for
				// example Security_Filters.RefererCheck.
				if (propName != null && (propName.indexOf("Filter_Skip_Parameters") > -1
						|| propName.indexOf("Security_Filters") > -1 )) {
				        JSONObject propObject = new JSONObject();
					propObject.put("key", propName);
					propObject.put("value", value);
					// Puts a <br> tag before each Default value : marker in the comment text.
					propObject.put("comment", propComment.replaceAll("Default value :", "<br>Default value :"));
					map.put(propName, propObject);
				}
			}

			// Jackson writes each JSONObject as an ordinary map, since JSONObject extends HashMap.
			// The result maps every key name to an object holding key, value and comment.
			result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
		} catch (Exception e) {
			logger.warn("Exception while read the property {} due to {}", propsPath, e);
		}
		return result.toString();
	}

	/**
	 * getAllPropsKeyValues method is used to get all the properties keys and values
	 * as JSON formatted String.
	 *
	 * @param propsPath: Properties file path
	 * @param hiddenList: Keys to leave out
	 * @return String
	 */
	private String getAllPropsKeyValues(String propsPath, List<String> hiddenList) {
		String result = null;
		try {
			PropertiesConfiguration config = new PropertiesConfiguration(propsPath);
			// Get the keys in properties.
			Iterator keysInProp = config.getKeys();
			Map map = new LinkedHashMap();
			ObjectMapper mapper = new ObjectMapper();
			while (keysInProp.hasNext()) {
				// Get key values.
				String propName = (String) keysInProp.next();
				String value = config.getProperty(propName).toString();
				String propComment = getComments(config, propName);
				// Hidden keys are matched exactly, unlike the substring test in
				// getSecurityPropsKeyValues. The value and comment are read before the skip.
				if(hiddenList.contains(propName)){
					continue;
				}
				JSONObject propObject = new JSONObject();
				propObject.put("key", propName);
				propObject.put("value", value);
				propObject.put("comment", propComment.replaceAll("Default value :", "<br>Default value :"));
				map.put(propName, propObject);
			}

			result = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
		} catch (Exception e) {
			logger.warn("Exception while read the property {} due to {}", propsPath, e);
		}
		return result.toString();
	}

	/**
	 * getComments method is used to get the comments of the properties key
	 *
	 * @param config, key
	 * @return String
	 */
	private String getComments(PropertiesConfiguration config, String key) {
		String propComment = "";
		try {
			// Any exception while reading the comment leaves the empty string.
			propComment = config.getLayout().getComment(key).toString();
			// Every # is removed, including ones inside the text; for example # Default value :
			// #fff becomes " Default value : fff".
			propComment = propComment.replaceAll("#", "");
		} catch (Exception e) {
			propComment = "";
		}

		return propComment;
	}

	/**
	 * saveProperty method is used to save the property in the given properties file
	 *
	 * @param propName: Property Name
	 * @param propValue: Property new value
	 * @param propFileName: Properties file path
	 * @return boolean
	 */
	private boolean saveProperty(String propName, String propValue, String propFileName) {
		boolean result = false;
		try {
			PropertiesConfiguration config;
			// The file is reloaded on each call, so a save starts from what is on disk.
			// setProperty replaces every existing value of the key or adds the key if it is
			// absent, and save writes back to the same path.
			config = new PropertiesConfiguration(propFileName);
			config.setProperty(propName, propValue);
			config.save();
			result = true;
		} catch (Exception e) {
			logger.warn("Exception while write the property {} due to {}", propFileName, e);
		}
		return result;
	}

	/**
	 * updateEgRumJs method is used to update the egrum debug flags and the capture
	 * configuration block in the egrum.js
	 * @param oldDebugLines: Existing debug lines
	 * @param newDebugLines: New debug lines
	 * @param debugValues: Values of the egrum debug flags
	 * @param request: Servlet request object
	 * @return JSONObject
	 */
	private JSONObject updateEgRumJs(String[] oldDebugLines, String[] newDebugLines,
			String[] debugValues, final HttpServletRequest request) {
		// These two marker lines bound the generated block, and a later call removes that block
		// through them.
		String configStartLine = "//egrum.js configuration start";
		String configEndLine = "//egrum.js configuration end";
		boolean result = false;
		int i = 0;
		JSONObject jObj = new JSONObject();
		try {
			String egRumFilePath = RumConstants.EG_RUM_JS;
			File egRumFile = new File(egRumFilePath);
			// When egrum.js does not exist nothing is touched and result is still true;
			// isFileExist false lets the caller tell this case apart.
			boolean isFile = egRumFile.exists();
			jObj.put("isFileExist", isFile);
			if (isFile) {
				BufferedReader br = null;
				FileWriter fw = null;
				try {
					StringBuffer configLines = new StringBuffer();
					String currentLine = "";
					String configOptions = request.getParameter("enable-config-options");
					br = new BufferedReader(new FileReader(egRumFile));
					StringBuffer egRumJs = new StringBuffer();
					// Each line is changed in memory: wherever an old debug statement appears it
					// is replaced by the new one, and null slots are skipped. Lines are joined
					// again with \n, so \r\n endings become \n.
					while ((currentLine = br.readLine()) != null) {
						for (i = 0; i < 2; i++) {
							if (oldDebugLines[i] != null && currentLine.indexOf(oldDebugLines[i]) != -1) {
								currentLine = currentLine.replace(oldDebugLines[i], newDebugLines[i]);
							}
						}
						egRumJs.append(currentLine + "\n");
					}
					// Marker positions come from the updated text before any new block is
					// inserted, and only the first occurrence of each is used.
					int start = egRumJs.indexOf(configStartLine);
					int end = egRumJs.indexOf(configEndLine);
					// If enable-config-options is missing, this call throws; the inner catch logs
					// it, the file is not written and result stays false.
					if (configOptions.equalsIgnoreCase("true")) {
						String jsError = request.getParameter("egrum-config-js");
						String resources = request.getParameter("egrum-config-rsrc");
						String ajax = request.getParameter("egrum-config-ajax");
						String excludeURL = request.getParameter("egrum-config-exclude-url");
						String includeURL = request.getParameter("egrum-config-include-url");
						configLines.append(configStartLine + "\n");
						configLines.append("(function (config){\n");
						configLines.append("\t config.capture = {\n");
						configLines.append("\t //config captured data start \n");
						// parseBoolean gives true only for true in any case; any other value, null
						// included, is written as false.
						configLines.append("\t\t jsError: " + Boolean.parseBoolean(jsError) + ",\n");
						configLines.append("\t\t resourceDetails: " + Boolean.parseBoolean(resources) + ",\n");
						configLines.append("\t\t ajax: " + Boolean.parseBoolean(ajax) + ",\n");
						// Double quotes in the pattern are escaped as \" so the generated
						// JavaScript string literal stays closed. A missing pattern parameter
						// throws at this point, with the same outcome as a missing options flag.
						if (excludeURL.contains("\"")) {
							configLines
									.append("\t\t excludeURLPattern : \"" + excludeURL.replace("\"", "\\\"") + "\",\n");
						} else {
							configLines.append("\t\t excludeURLPattern: \"" + excludeURL + "\",\n");
						}
						if (includeURL.contains("\"")) {
							configLines
									.append("\t\t includeURLPattern: \"" + includeURL.replace("\"", "\\\"") + "\"\n");
						} else {
							configLines.append("\t\t includeURLPattern: \"" + includeURL + "\"\n");
						}
						configLines.append("\t //config captured data end \n");
						configLines.append("\t\t};\n");
						// The block is a function called at once with window['egrum-config'],
						// created first if needed, and it sets that object's capture settings.
						configLines.append("})(window['egrum-config'] || (window['egrum-config'] = {}));\n");
						configLines.append(configEndLine + "\n");
						if (start != -1 && end != -1) {
							// Removes from the start marker through the end marker plus one
							// character for its newline. The end line is 28 characters, so start 0
							// and end 300 remove the range from 0 up to 329.
							egRumJs.replace(start, end + configEndLine.length() + 1, "");
						}
						// The new block always goes at the top of the file, wherever the old block
						// was.
						egRumJs.insert(0, configLines);
					} else if (start != -1 && end != -1) {
						egRumJs.replace(start, end + configEndLine.length() + 1, "");
					}
					try {
						// FileWriter empties the file before writing and uses the platform default
						// charset.
						fw = new FileWriter(egRumFile);
						fw.write(egRumJs.toString());
					} catch (Exception e) {
						logger.warn("Exception while write the egrum.js due to {}", e);
					}
					// The write has its own catch, so result is set to true here even after a
					// logged write failure.
					result = true;
				} catch (Exception e) {
					logger.warn("Exception while read/write the egrum.js due to {}", e);
				} finally {
					// Each stream is closed in its own try, so a failure closing the reader still
					// lets the writer close and flush.
					try {
						if (br != null) {
							br.close();
						}
					} catch (Exception e) {
					}
					try {
						if (fw != null) {
							fw.close();
						}

					} catch (Exception e) {
					}
				}
			} else {
				result = true;
			}
		} catch (Exception e) {
			result = false;
			logger.warn("Exception while read/write the egrum.js due to {}", e);
		}
		jObj.put("result", result);
		return jObj;
	}

	/**
	 * readEgRumJs method is used to read the egrum.js file and find the egrum
	 * debugs flags and egrum configs flags
	 *
	 * @return JSONObject
	 */
	private JSONObject readEgRumJs() {
		JSONObject jObj = new JSONObject();
		JSONObject egRumJsJobj = new JSONObject();
		// Only the true forms are searched. A flag reads true if any line contains its true
		// statement, so a false or missing line both give false.
		String[] oldlines = {"window[\"egrum-debug-nav\"]=true;", "window[\"egrum-debug-rsrc\"]=true;"};
		String startLine = "//config captured data start";
		String endLine = "//config captured data end";
		Map<String, Boolean> debugValues = new HashMap<>();
		StringBuffer sbContent = new StringBuffer();
		BufferedReader br = null;
		String egRumFilePath = RumConstants.EG_RUM_JS;
		File egRumFile = new File(egRumFilePath);
		try {
		        boolean isFile = egRumFile.exists();
		        jObj.put("isFileExist", isFile);
			if (isFile) {
				br = new BufferedReader(new FileReader(egRumFile));
				String currentLine = "";
				while ((currentLine = br.readLine()) != null) {
					sbContent.append(currentLine + "\n");
					if (currentLine.indexOf(oldlines[0]) != -1) {
						debugValues.put("egrum-debug-nav", true);
					}
					if (currentLine.indexOf(oldlines[1]) != -1) {
						debugValues.put("egrum-debug-rsrc", true);
					}
				}
				String fileContent = sbContent.toString();
				String config = null;
				// Takes the text between the captured-data markers, appends captureAllMetric :
				// true and strips all whitespace, including any inside the URL patterns. The block
				// written by updateEgRumJs becomes
				// {jsError:true,resourceDetails:false,ajax:true,excludeURLPattern:"",includeURLPattern:"",captureAllMetric:true},
				// with unquoted keys in JavaScript object syntax.
				if (fileContent.contains(startLine) && fileContent.contains(endLine)) {
					int startLineLocation = fileContent.indexOf(startLine);
					int endLineLocation = fileContent.indexOf(endLine);
					config = fileContent.substring((startLineLocation + startLine.length()), endLineLocation);
					config = config.concat(",captureAllMetric : true");
					config = config.replaceAll("\\s", "");
				} else {
					// Without both markers the text is not stripped and becomes {captureAllMetric
					// : false}.
					config = "captureAllMetric : false";
				}
				StringBuilder sb = new StringBuilder();
				sb.append("{");
				sb.append(config);
				sb.append("}");
				egRumJsJobj.put("egrumConfigData", sb);
				String[] debugFlags = {"egrum-debug-nav", "egrum-debug-rsrc"};
				for (String flag:debugFlags) {
					egRumJsJobj.put(flag, debugValues.containsKey(flag));
				}
				jObj.put("egrumjs", egRumJsJobj);
			}

		} catch (Exception e) {
			logger.warn("Exception while read the egrum.js due to {}", e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
		}

		return jObj;
	}

	/**
	 * addFiles method is used to list the non-directory files alone under the passed
	 * inputFiles directory to ArrayList
	 *
	 * @param inputFiles: Files directory
	 * @return ArrayList
	 */
	private ArrayList<String> addFiles(File[] inputFiles) {
		ArrayList<String> fileNameList = new ArrayList<>();
		try {
			if (inputFiles != null && inputFiles.length > 0) {
				for (int i = 0; i < inputFiles.length; i++) {
					// Only regular files are kept, by name. The sort is plain String order, so
					// app.log.10 comes before app.log.2; a null or empty array gives an empty
					// list.
					if (inputFiles[i].isFile()) {
						fileNameList.add(inputFiles[i].getName());
					}
				}
				Collections.sort(fileNameList);
			}
		} catch (Exception e) {
			logger.warn("Exception while iteracte the files in a directory due to {}", e);
		}
		return fileNameList;
	}

	/**
	 * getlogFileDirectoryList method is used to generate the JSONArray containing
	 * the file directories
	 *
	 * @param logFileDirectories: Directories string array
	 * @return JSONArray
	 */
	private JSONArray getlogFileDirectoryList(String[] logFileDirectories) {
		JSONArray logFileDirJAry = new JSONArray();
		String currentLogFileDir;
		try {
			for (int i = 0; i < logFileDirectories.length; i++) {
				currentLogFileDir = logFileDirectories[i];
				JSONObject jObj = new JSONObject();
				// Display and value are the same string, for example rum/logs for both.
				jObj.put("displayField", currentLogFileDir);
				jObj.put("valueField", currentLogFileDir);
				logFileDirJAry.add(jObj);
			}
		} catch (Exception e) {
			logger.warn("Exception while iteracte the log files directory due to {}", e);
		}
		return logFileDirJAry;
	}

	/**
	 * getlogFileNameList method is used to generate the JSONArray containing the
	 * fileNames in the given directory
	 *
	 * @param fileNameList: Files list
	 * @return JSONArray
	 */
	private JSONArray getlogFileNameList(ArrayList<String> fileNameList) {
		JSONArray logFileNameJAry = new JSONArray();
		String currentLogFileName;
		try {
			if (fileNameList != null && fileNameList.size() > 0) {
				for (String fileName : fileNameList) {
					currentLogFileName = fileName;
					JSONObject jObj = new JSONObject();
					jObj.put("displayField", currentLogFileName);
					jObj.put("valueField", currentLogFileName);
					logFileNameJAry.add(jObj);
				}
			} else {
				// An empty list yields one placeholder whose value -1 names no real file.
				JSONObject jObjectErrorMessage = new JSONObject();
				jObjectErrorMessage.put("displayField", "No log file found");
				jObjectErrorMessage.put("valueField", "-1");
				logFileNameJAry.add(jObjectErrorMessage);
			}
		} catch (Exception e) {
			logger.warn("Exception while iteracte the log files directory due to {}", e);
		}
		return logFileNameJAry;
	}

	/**
	 * getLogsByDate method is used to extract the contents of the log file based on
	 * the date provided. It is used to get date and it's related logs from files
	 *
	 * @param logData: Response JSON object
	 * @param filterByDate: Date to filter by
	 * @param requestedDirectory: Requested directory
	 * @param fileNameList: file names list in request directory
	 * @param currentLogFile: current log file selected
	 * @param pathStr: Files path array
	 * @return String
	 */
	private String getLogsByDate(JSONObject logData, String filterByDate, String requestedDirectory,
			ArrayList<String> fileNameList, String currentLogFile, String[] pathStr) {
		String logDetials = "";
		String lastModifiedTime = "";
		String dateFormat = "MMM dd, yyyy";
		ArrayList<String> fileDataList = new ArrayList<>();
		TreeSet<String> logDateList = new TreeSet<>();
		Hashtable<String, ArrayList<String>> logDataByDate = new Hashtable<>();
		JSONArray logFileDateJAry = new JSONArray();
		try {
			String rumTmcLogsPath = pathStr[0];
			String rumLogsPath = pathStr[1];
			String rumDataPath = pathStr[2];
			Date lastModifiedOn = null;
			File fileInfo = null;
			long length = 0;
			try {
				// The file is the requested name in the requested directory. When no name was
				// given or that file does not exist, the first sorted name is used instead. With
				// an empty directory get(0) throws, and the catch below leaves lastModifiedTime
				// empty.
				if (requestedDirectory != null && requestedDirectory.equals("tomcat/logs")) {
					fileInfo = new File(rumTmcLogsPath + "/" + currentLogFile);
					if (currentLogFile == null || currentLogFile.length() == 0 || currentLogFile.equals("")) {
						currentLogFile = fileNameList.get(0);
						fileInfo = new File(rumTmcLogsPath + "/" + currentLogFile);
					} else if (!fileInfo.exists()) {
						currentLogFile = fileNameList.get(0);
						fileInfo = new File(rumTmcLogsPath + "/" + currentLogFile);
					}
					length = fileInfo.lastModified();
					lastModifiedOn = new Date(length);
				} else if (requestedDirectory != null && requestedDirectory.equals("rum/logs")) {
					fileInfo = new File(rumLogsPath + "/" + currentLogFile);
					if (!fileInfo.exists() || currentLogFile.length() == 0) {
						currentLogFile = fileNameList.get(0);
						fileInfo = new File(rumLogsPath + "/" + currentLogFile);
					}
					length = fileInfo.lastModified();
					lastModifiedOn = new Date(length);
				} else {
					fileInfo = new File(rumDataPath + "/" + currentLogFile);
					if (!fileInfo.exists() || currentLogFile.length() == 0) {
						currentLogFile = fileNameList.get(0);
						fileInfo = new File(rumDataPath + "/" + currentLogFile);
					}
					length = fileInfo.lastModified();
					lastModifiedOn = new Date(length);
				}
				if (lastModifiedOn != null) {
					// The modification time is formatted as month abbreviation, day, year and
					// 24-hour time.
					DateFormat df = new SimpleDateFormat(dateFormat + " HH:mm:ss");
					lastModifiedTime = df.format(lastModifiedOn);
				}
			} catch (Exception e) {
				logger.warn("Exception while iteracte the log file directory {} due to {}", requestedDirectory, e);
			}
			Boolean containsValidDates = true;
			String inputLine = "";
			String logDate = "";
			try {
				String fileName = "";
				if (requestedDirectory != null && requestedDirectory.equalsIgnoreCase("tomcat/logs")) {
					fileName = rumTmcLogsPath + "/" + currentLogFile;
				} else if (requestedDirectory != null && requestedDirectory.equalsIgnoreCase("rum/logs")) {
					fileName = rumLogsPath + "/" + currentLogFile;
				} else {
					fileName = rumDataPath + "/" + currentLogFile;
				}
				boolean odd = false;
				File file = new File(fileName);
				// 5 times 1024 is later multiplied by 1024, giving 5,242,880 bytes. A
				// 6,000,000-byte file skips 757,120 characters before reading.
				long MAX_MB = 5 * 1024; // only the last 5 MB of the log file are read
				length = file.length();
				MAX_MB = MAX_MB * 1024;
				BufferedReader in1 = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				if (length > MAX_MB) {
					in1.skip(length - 5 * 1024 * 1024);
					odd = true;
				}
				while ((inputLine = in1.readLine()) != null) {
					// after skipping, the first line is usually partial
					if (odd == true) {
						odd = false;
						continue;
					}
					fileDataList.add(inputLine);
					// A line adds to the date list only when its first space-separated word has 10
					// characters with dashes at positions 4 and 7, the yyyy-MM-dd shape.
					if (inputLine != null && !inputLine.equals("")) {
						if (inputLine.indexOf(" ") > 0) {
							logDate = new StringTokenizer(inputLine, " ").nextToken();
							if (logDate.length() == 10) {
								containsValidDates = logDate.indexOf("-") == 4 && logDate.lastIndexOf("-") == 7;
								if (containsValidDates) {
									logDateList.add(logDate);
								}
							}
						}
					}
					// This test has no length check, so a first word like abcd-ef-ghij still
					// counts as a date for grouping but is not listed. Lines without a space keep
					// the previous logDate and flag. The flag is overwritten for each spaced line,
					// so after the loop it reflects only the last one.
					if (inputLine.indexOf(" ") > -1) {
						logDate = inputLine.substring(0, inputLine.indexOf(" "));
						containsValidDates = logDate.indexOf("-") == 4 && logDate.lastIndexOf("-") == 7;
					}
					if (containsValidDates) {
						// A new date key stores the line as it is. An existing key takes only
						// lines that start with the date, so continuation lines without a space
						// are left out of the per-date groups.
						if (logDataByDate.containsKey(logDate)) {
							if (inputLine.startsWith(logDate)) {
								ArrayList<String> logs = logDataByDate.get(logDate);
								logs.add(inputLine);
								logDataByDate.put(logDate, logs);
							}
						} else {
							ArrayList<String> logs = new ArrayList<>();
							logs.add(inputLine);
							logDataByDate.put(logDate, logs);
						}
					}
				}
				in1.close();

			} catch (Exception e) {
				logger.warn("Exception while read the log file directory due to {}", e);
			}
			try {
				ArrayList<String> listOfLogDates = new ArrayList<>(logDateList);
				if (listOfLogDates != null && listOfLogDates.size() > 0) {
					// newest date first
					Collections.sort(listOfLogDates, new Comparator() {
						DateFormat f = new SimpleDateFormat("yyyy-MM-dd");

						public int compare(Object o1, Object o2) {
							try {
								return f.parse((String) o2).compareTo(f.parse((String) o1));
							} catch (Exception e) {
								throw new IllegalArgumentException(e);
							}
						}
					});
				}
				if (!containsValidDates && (filterByDate == null || filterByDate.length() == 0)) {
					filterByDate = "";
				}
				// Because the flag reflects only the last spaced line, a file whose final such
				// line is undated gets only the Please choose a date entry, even if earlier lines
				// were dated.
				if (containsValidDates) {
					if (listOfLogDates.size() > 0) {
						JSONObject jObjectNoFilter = new JSONObject();
						jObjectNoFilter.put("displayField", "No Filter");
						jObjectNoFilter.put("valueField", "");
						logFileDateJAry.add(jObjectNoFilter);
					}
					for (int dateCount = 0; dateCount < listOfLogDates.size(); dateCount++) {
						String currentLogDate = listOfLogDates.get(dateCount);
						JSONObject jObj = new JSONObject();
						// Parsing uses English, while the displayed month name uses the default
						// locale.
						Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(currentLogDate);
						String displayDate = new SimpleDateFormat(dateFormat).format(date);
						jObj.put("displayField", displayDate);
						jObj.put("valueField", currentLogDate);
						logFileDateJAry.add(jObj);
					}
					if (logFileDateJAry.size() == 0) {
						JSONObject jObjectErrorMessageForDate = new JSONObject();
						jObjectErrorMessageForDate.put("displayField", "Please choose a date");
						jObjectErrorMessageForDate.put("valueField", "-1");
						logFileDateJAry.add(jObjectErrorMessageForDate);
					}
				} else {
					if (!containsValidDates) {
						JSONObject jObjectErrorMessageForDate = new JSONObject();
						jObjectErrorMessageForDate.put("displayField", "Please choose a date");
						jObjectErrorMessageForDate.put("valueField", "-1");
						logFileDateJAry.add(jObjectErrorMessageForDate);
					}
				}
			} catch (Exception e) {
				logger.warn("Exception while get logs date {}", e);
			}
			logData.put("dateFilterList", logFileDateJAry);
			// The text to show depends on the filter and the flag; getFormatedLogs picks between
			// the whole file tail and one date's group.
			String formattedLogs = getFormatedLogs(filterByDate, containsValidDates, fileDataList, logDataByDate);
			String finalResult = logData.toString() + "~#~" + lastModifiedTime + "^^^" + formattedLogs;
			logDetials = finalResult;
		} catch (Exception e) {
			logger.warn("Exception while process logs files {}", e);
		}
		return logDetials;
	}

	/**
	 * getFormatedLogs method is used to format the logs for UI display
	 *
	 * @param filterByDate: Date to filter by
	 * @param containsValidDates: Valid dates
	 * @param fileDataList: Logs data list
	 * @param logDataByDate: Logs data filtered by date
	 * @return String
	 */
	private String getFormatedLogs(String filterByDate, Boolean containsValidDates, ArrayList<String> fileDataList, Hashtable<String, ArrayList<String>> logDataByDate) {
		String logData = "";
		try {
			// With no valid dates, the whole retained text is taken first. A non-empty filter then
			// replaces it only if that date has lines, so an unknown date yields the full text
			// here but an empty string when dates are valid.
			if (!containsValidDates && fileDataList.size() > 0) {
				int dataSize = fileDataList.size();
				StringBuffer buff = new StringBuffer();
				String logLine = null;
				for (int i = 0; i < dataSize; i++) {
					logLine = fileDataList.get(i);
					buff.append(logLine);
					buff.append("\n");
				}
				logData = buff.toString();
			}
			if (filterByDate != null && filterByDate.length() > 0) {
				ArrayList<String> logsByDate = logDataByDate.get(filterByDate);
				if (logsByDate != null && logsByDate.size() > 0) {
					int dataSize = logsByDate.size();
					StringBuffer buff = new StringBuffer();
					String logLine = null;
					for (int i = 0; i < dataSize; i++) {
						logLine = logsByDate.get(i);
						buff.append(logLine);
						buff.append("\n");
					}
					logData = buff.toString();
				}
			} else {
				// Valid dates and no filter also give the whole retained text, not a single date's
				// group.
				if (containsValidDates && fileDataList != null && fileDataList.size() > 0) {
					int dataSize = fileDataList.size();
					StringBuffer buff = new StringBuffer();
					String logLine = null;
					for (int i = 0; i < dataSize; i++) {
						logLine = fileDataList.get(i);
						buff.append(logLine);
						buff.append("\n");
					}
					logData = buff.toString();
				}
			}
		} catch (Exception e) {
			logger.warn("Exception while formats the log file", e);
		}
		return logData;
	}

	/**
	 * downloadFile method is used to write the data in the UI log viewer service
	 * response to be downloaded by the user
	 *
	 * @param response: Servet response object
	 * @param requestedDirectory: Requested directory
	 * @param filterByDate: Date to filter by
	 * @param currentLogFile: Current log file selected
	 * @param pathStr: Directories string array
	 */
	private void downloadFile(HttpServletResponse response, String requestedDirectory, String filterByDate, String currentLogFile, String[] pathStr) {
		try {
			String rumTmcLogsPath = pathStr[0];
			String rumLogsPath = pathStr[1];
			String rumDataPath = pathStr[2];
			String fileName = "";
			// Same directory mapping as getLogsByDate, but without falling back to the first file
			// when the name is missing.
			if (requestedDirectory != null && requestedDirectory.equalsIgnoreCase("tomcat/logs")) {
				fileName = rumTmcLogsPath + "/" + currentLogFile;
			} else if (requestedDirectory != null && requestedDirectory.equalsIgnoreCase("rum/logs")) {
				fileName = rumLogsPath + "/" + currentLogFile;
			} else {
				fileName = rumDataPath + "/" + currentLogFile;
			}
			BufferedReader inputStream = null;
			PrintWriter out = null;
			StringWriter lines = new StringWriter(); // the length is declared once the lines sent are known
			try {
				out = new PrintWriter(lines);
				File file = new File(fileName);
				response.setContentType("application/text");
				// The attachment name is the bare file name that doGet reduced with getName.
				response.setHeader("Content-Disposition", "attachment; filename=" + currentLogFile);
				inputStream = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				boolean odd = false;
				long MAX_MB = 5 * 1024;
				long len = 0;
				len = file.length();
				MAX_MB = MAX_MB * 1024;
				// Keeps only the last 5,242,880 characters' worth of a large file, as
				// getLogsByDate does.
				if (len > MAX_MB) {
					inputStream.skip(len - (5 * 1024 * 1024));
					odd = true;
				}
				String currentLine = "";
				// Empty means the whole tail, minus its partial first line. Otherwise only lines
				// that start with the date are written, which also drops continuation lines.
				if (filterByDate.equals("-1") || filterByDate == null || filterByDate.length() <= 0) {
					while ((currentLine = inputStream.readLine()) != null) {
						if (odd == true) {
							odd = false;
							continue;
						}
						out.write(currentLine + "\n");
					}
				} else {
					while ((currentLine = inputStream.readLine()) != null) {
						if (currentLine.startsWith(filterByDate)) {
							out.write(currentLine + "\n");
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Exception while read/write the log files due to {}", e);
			} finally {
				if (out != null) {
					out.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			}
			String sent = lines.toString();
			// The length is counted in bytes of the response's character encoding and is set
			// before the body is written.
			response.setContentLength(sent.getBytes(response.getCharacterEncoding()).length);
			response.getWriter().write(sent);
		} catch (Exception e) {
			logger.warn("Exception while read/write the log", e);
		}

	}
}
