/*
 * Standalone watchdog that checks whether the RUM collector web app answers and starts it again if
 * it does not. main must load lib/rum.properties into the static configFile before constructing
 * the checker, because field initialisers read the host name and OS from it. checkManager builds
 * the Welcome.jsp URL from the host, port and ssl values and, for SSL, installs a process-wide
 * socket factory and hostname verifier. It then posts up to three times, handing each connection
 * to an EgCheckManagerThread that checkForTimeout watches. If no attempt yields a 2xx code,
 * startManager runs the platform start script and waits until its output ends.
 */
package com.eg;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;


public class EgCheckManager {

	/**
	 * This flag gates only sop's stdout messages. main sets it from the first argument, and any
	 * value but "true" (ignoring case) gives false.
	 */
	public boolean debug = true;
	private String ent = "EgCheckManager";
	/**
	 * Each instance starts this counter at 0, and main builds a fresh instance per run.
	 */
	private int managerRestartCtr;
	private static String installDir = System
			.getProperty("egurkhaInstallDir");
	private String message = "";
	private String errMessage = "";
	private String subject = "eG Critical Alert!!!";
	private String host = "";
	private String port = "";
	private String ssl = "";
	private String s_urlString = null;
	private String context = "rumcollector";
	private String egInitState = "";
	private String egMgrInitState = "";
	private boolean needMgrRestart = false;

	HttpURLConnection url_connection = null;
	private long maxAllowedWorkRefresh = 15 * 60 * 1000; // 15mns
	private boolean isSSL = false;
	/**
	 * If loading fails, configFile stays null, and the localHost and os initialisers then throw
	 * NullPointerException during construction.
	 */
	static PropertiesConfiguration configFile = null;
	private String localHost = getHostName();
	
	private String os = getOs();

	public static void main(String[] args) {
		try {
			
			String path= installDir + "/lib/";
			configFile = new PropertiesConfiguration(path + "rum.properties");
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			
		} catch (Exception e) {
			System.out.println("Exception from loading properties file" + e);
		}
		EgCheckManager egm = new EgCheckManager();
		if (args.length > 0) {
			egm.debug = Boolean.parseBoolean(args[0]);
		}
		egm.checkManager();

	}

	// Pings the collector's Welcome.jsp (up to 3 tries); if it does not
	// answer with a 2xx code, the RUM is started again.

	public void checkManager() {
		this.host = this.localHost;
		this.port = getPort();
		this.ssl = getSSL();

		String protocol = "http://";
		// Only the exact string "true" selects https. CollectorHostInfo writes either "true" or
		// "false".
		if (this.ssl != null && this.ssl.equals("true")) {
			protocol = "https://";
			this.isSSL = true;
		}

		this.s_urlString = protocol + this.host + ":" + this.port + "/"
				+ this.context + "/Welcome.jsp";
		int invokeSSL = 0;
		if (this.isSSL) {
			// The SSL setup below replaces JVM-wide defaults, so every later HttpsURLConnection in
			// this process uses that trust manager and hostname verifier.
			Security.addProvider(Security.getProvider("SunJSSE"));
			System
					.setProperty("java.protocol.handler.pkgs",
							"com.sun.net.ssl.internal.www.protocol");
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory
					.getDefault();

			KeyManager[] keyManagers = null;
			try {
				MyX509TrustManager mxtm = new MyX509TrustManager();
				TrustManager[] trustManagers = { mxtm };
				SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(keyManagers, trustManagers, new SecureRandom());

				HttpsURLConnection.setDefaultSSLSocketFactory(ctx
						.getSocketFactory());
				HttpsURLConnection
						.setDefaultHostnameVerifier(new MyHostnameVerifier());
				invokeSSL = 1; // https is set up, so a failed check restarts the RUM as over http
			} catch (Exception ee) {
				ee.printStackTrace();
				this.errMessage = "Failed to set SSL properties";
				this.errMessage = "";
				cleanUp();
				// An SSL setup failure returns here before any probe, so no restart is attempted.
				return;
			}
		}

		try {

			int urlcntr = 0;
			int code = 0;
			try {
				while (true) {

					// Each pass opens a fresh connection. Opening and closing the output stream
					// commits an empty POST body before the worker thread connects and reads the
					// status.
					URL url1 = new URL(this.s_urlString);

					try {
						urlcntr++;
						this.url_connection = (HttpURLConnection) url1
								.openConnection();
						this.url_connection.setUseCaches(false);
						this.url_connection.setDefaultUseCaches(false);
						this.url_connection.setRequestMethod("POST");
						this.url_connection.setDoOutput(true);
						// Send request
						PrintWriter outToPost = new PrintWriter(
								this.url_connection.getOutputStream());
						outToPost.close();
						EgCheckManagerThread egmThread = new EgCheckManagerThread(
								this.url_connection);
						// On a timeout, code keeps its earlier value, which can never be 2xx,
						// since a 2xx code ends the loop.
						boolean threadTermStatus = checkForTimeout(egmThread);
						if (threadTermStatus) {
							code = egmThread.code;
							if (code >= 200 && code < 300 && !this.needMgrRestart) {
								break;
							}
						}
						this.url_connection.disconnect();
					} catch (Exception e) {
						code = 0;
						// An exception counts the attempt as failed with code 0.
						this.url_connection.disconnect();
					}

					// There are at most three attempts, with up to 60 s of waiting each and 30 s
					// sleeps between them. An unresponsive collector can therefore take about 240
					// s before a restart.
					if (urlcntr == 3)
						break;
					try {
						threadSleep(30000L);
					} catch (Exception e) {
					}

				}

				// A non-2xx final code becomes an exception, so success falls through to cleanUp()
				// and every failure takes the restart path in the catch block.
				if (code < 200 || code >= 300 || this.needMgrRestart) {
					throw new Exception();
				}
			} catch (Exception e1) {
				// The SSL-failure path returned earlier, so when isSSL is true here, invokeSSL is
				// 1. With the counter at 0, the first two branches do nothing and the third calls
				// startManager once.
				if (!this.isSSL || invokeSSL != 0) {
					if (this.managerRestartCtr == 3) {
						startManager();
						this.managerRestartCtr += 1;
					}

				}

				if (this.isSSL && invokeSSL == 0) {
					if (this.managerRestartCtr < 3) {
						this.managerRestartCtr += 1;
						cleanUp(true);
						return;
					}
				}

				if ((!this.isSSL || invokeSSL != 0)
						&& (this.managerRestartCtr < 3)) {

					startManager();
				}
				cleanUp(true);
				return;
			}

			cleanUp();
		} catch (Exception e) {
			cleanUp();
			e.printStackTrace();
		}
	}

	/**
	 * Both cleanUp overloads do the same work: they disconnect and clear the connection, and the
	 * flag does not change that.
	 */
	private void cleanUp(boolean isException) {
		try {
			if (this.url_connection != null) {
				this.url_connection.disconnect();
				this.url_connection = null;
			}

		} catch (Exception localException1) {
		}
	}

	private void cleanUp() {
		cleanUp(false);
	}

	private void sop(String str) {
		if (this.debug)
			System.out.println(str);
	}

	private void sep(String str) {
		System.err.println(str);
	}

	/**
	 * Nothing restarts when os is null or empty. An os value containing "WINDOWS" (case-sensitive)
	 * runs the batch file line by line; any other value runs start_rum through /bin/sh with the
	 * argument 1.
	 */
	private void startManager() {
		if (this.os == null || this.os.equals(""))
			return;
		sop("Manager is not Running.");
		sop("Starting the RUM. Please wait ......");
		if (this.os.indexOf("WINDOWS") != -1) {
			startManagerOnWindows(installDir + "\\bin\\start_rum.bat");
		} else
			startManagerOnUnix("/bin/sh " + installDir + "/bin/start_rum"
					+ " 1");
	}

	/**
	 * Reads stdout to the end, so the method returns only after the script closes its output. It
	 * returns false if the process could not start or reading failed.
	 */
	private boolean startManagerOnUnix(String command) {
		BufferedReader inProcess = null;
		inProcess = executeProgram(command);

		if (inProcess == null) {
			System.out.println("EgCheckManager:executeProgram returned null");
			return false;
		}
		try {
			String stdOutline = "";
			while ((stdOutline = inProcess.readLine()) != null)
				;

		} catch (Exception e) {
			System.out.println("EgCheckManager: " + e.toString());
			if (inProcess != null) {
				try {
					inProcess.close();
				} catch (Exception ex) {
				}
			}
			inProcess = null;
			return false;
		} finally {
			if (inProcess != null) {
				try {
					inProcess.close();
				} catch (Exception ex) {
				}
			}
			inProcess = null;
		}

		return true;
	}

	// Runs each line of the given startup file as a separate "cmd /c" command.
	private boolean startManagerOnWindows(String stratUpAppFile) {
		BufferedReader inProcess = null;
		String exec = "";
		Vector fileContents = new Vector();
		String[] execStrings = null;
		String line = "";
		String stdOutline = "";

		try {
			inProcess = new BufferedReader(new InputStreamReader(
					new FileInputStream(stratUpAppFile)));
			while ((line = inProcess.readLine()) != null) {
				System.out.println("line : " + line);
				fileContents.addElement(line);
			}
			execStrings = new String[fileContents.size()];
			fileContents.copyInto(execStrings);
			inProcess.close();
			inProcess = null;
		} catch (Exception e) {
			System.out.println("Failed to start the RUM");
			if (inProcess != null) {
				try {
					inProcess.close();
				} catch (Exception e2) {
				}
			}
			inProcess = null;
			return false;
		}

		// The commands run in file order, and each waits until its stdout closes before the next
		// starts. A failure to start or read one command stops the rest.
		for (int i = 0; i < execStrings.length; i++) {

			exec = "cmd /c " + execStrings[i];
			inProcess = executeProgram(exec);

			if (inProcess == null) {
				System.out.println("EgCheckManager:executeProgram returned null");
				return false;
			}
			try {
				while ((stdOutline = inProcess.readLine()) != null)
					;

			} catch (Exception e) {
				System.out.println("EgCheckManager: " + e.toString());
				if (inProcess != null) {
					try {
						inProcess.close();
					} catch (Exception ex) {
					}
				}
				inProcess = null;
				return false;
			} finally {
				if (inProcess != null) {
					try {
						inProcess.close();
					} catch (Exception ex) {
					}
				}
				inProcess = null;
			}
		}
		return false;
	}

	// use this method to execute all program calls
	private static BufferedReader executeProgram(String exec) {
		Runtime rt = Runtime.getRuntime();
		BufferedReader inProcess = null;
		try {
			Process process = rt.exec(exec);
			if (process == null)
				return null;
			inProcess = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (Exception e) {
			return null;
		}
		return inProcess;
	}

	// try and implement timeout for thread. if thread does not respond in time
	// then thread will
	// be killed and return false. state of thread will be maintained in the
	// EgCheckManagerThread

	private boolean checkForTimeout(EgCheckManagerThread egmThread) {
		// Waits in doubling steps of 100, 200, 400 ... ms, and the last step is cut so the total
		// is exactly 60000 ms. The steps run 100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600,
		// then 8900 instead of 51200. done is checked after each step.
		long maxThreadWaitTime = 60000L;
		long waitTime = 0L;
		long incrementStep = 100L;
		while (waitTime < maxThreadWaitTime) {
			// sleep for wait specified time
			threadSleep(incrementStep);
			if (egmThread.done) {
				return true;
			}
			// increment wait time
			waitTime += incrementStep;
			if (waitTime >= maxThreadWaitTime) {
				break;
			}
			// increment thread sleep time
			incrementStep *= 2L;
			if (maxThreadWaitTime - waitTime < incrementStep) {
				incrementStep = maxThreadWaitTime - waitTime;
			}
			if (incrementStep <= 0L) {
				break;
			}
		}

		// On a timeout, the thread is interrupted and then stopped. done stays false, so the
		// caller ignores code.
		egmThread.interrupt();
		Thread.currentThread();
		Thread.yield();
		egmThread.stop();
		return false;
	}

	/**
	 * Sleeps for the full span even when interrupted, recomputing the remaining time from the wall
	 * clock. It returns early only if an interrupt arrives after the deadline.
	 */
	public void threadSleep(long spectime) {
		long extime = System.currentTimeMillis() + spectime;
		long remTime = spectime;
		while (remTime > 0L) {
			try {
				Thread.sleep(remTime);
			} catch (InterruptedException ie) {
				if (extime - System.currentTimeMillis() < 0L)
					return;
			}
			remTime = extime - System.currentTimeMillis();
		}
	}

	/**
	 * These getters return the raw property value, which is null when the key is absent.
	 */
	private String getHostName() {		
		return (String) configFile.getProperty("HostName");
	}
	private String getOs() {		
		return (String) configFile.getProperty("os");
	}
	
	private String getPort() {		
		return (String) configFile.getProperty("PortNo");		
	}
	private String getSSL() {		
		return (String) configFile.getProperty("ssl");		
	}

}
