/*
 * Resolves the RUM logging settings (level, number of rolled files, per-file size in megabytes,
 * and layout pattern) and stores them through LogbackUtils setters, which the logger builder reads
 * later. initLogProperties loads these settings once from a logback.properties file under the log
 * home. It falls back to the defaults held here for each bad value, or for all four values when
 * the file cannot be read. updateLogProps applies a changed property set later: it compares each
 * value with the current setting and rebuilds the loggers once, after all four have been checked.
 */
package com.eg;

import com.eg.rum.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class LogbackManager {
	// default log level
	private static final Level defaultRumLogLevel = Level.INFO;
	// default log file count
	private static final int defaultRumLogFileMaxCount = 20;
	// default log file size limit
	private static final int defaultRumLogFileLimit = 5;
	// default logback pattern
	private static final String defaultRumLogPattern = "%date %-5level - %msg%n";
	// property string for logback property values
	private static final String LOG_LEVEL = "LOG_LEVEL";
	private static final String LOG_FILE_COUNT = "LOG_FILE_COUNT";
	private static final String LOG_FILE_SIZE = "LOG_FILE_SIZE";
	private static final String LOG_PATTERN = "LOG_PATTERN";
	// checks for changes made to the logback properties
	private static boolean isModified = false;

	// checks whether properties for logback are initilized
	public static boolean isPropertiesInitilised = false;

	// path of logback property file
	public static String logPropsFileName = null;

	// reading properties from logback.properties
	public static void initLogProperties() {
		// Once a load or its fallback has finished, later calls return here. The flag is set only
		// in the branch that has a log home, so with no log home the defaults are reapplied on
		// every call.
		if (isPropertiesInitilised) {
			return;
		} else {
			// context path is not set, apply default logging properties
			if (LogbackUtils.EG_LOG_HOME == null || LogbackUtils.EG_LOG_HOME.length() <= 0) {
				System.out.println(
						"Contetx path is not set properly....[" + LogbackUtils.EG_LOG_HOME + "] Applying default logging properties");
				setDefaultLogging();
			} else {
				try {
					// The file is expected at <log home>/WEB-INF/lib/logback.properties. A missing
					// or unreadable file throws into the catch below, which applies all four
					// defaults.
					logPropsFileName = LogbackUtils.EG_LOG_HOME + File.separatorChar + "WEB-INF" + File.separatorChar + "lib"
							+ File.separatorChar + "logback.properties";
					File propsFile = new File(logPropsFileName);
					Properties logProps = new Properties();
					// try-with-resources closes the stream even when load throws.
					try (BufferedInputStream propsIn = new BufferedInputStream(new FileInputStream(propsFile))) {
						logProps.load(propsIn);
					}

					// Absent keys come back as null, and each setter below treats null as "use the
					// default", so a file holding only LOG_LEVEL still sets all four values.
					String logLevel = logProps.getProperty(LOG_LEVEL);
					String logFileCount = logProps.getProperty(LOG_FILE_COUNT);
					String logFileSize = logProps.getProperty(LOG_FILE_SIZE);
					String logPattern = logProps.getProperty(LOG_PATTERN);

					// parsing logback.properties file
					setLogLevel(logLevel);
					setLogFileCount(logFileCount);
					setLogFileSize(logFileSize);
					setLogPattern(logPattern);
				} catch (Exception e) {
					System.out.println("Exception Occured while Reading logging properties from " + logPropsFileName);
					e.printStackTrace(System.out);
					System.out.println("eG RUM proceeds with default logging properties ");
					setDefaultLogging();
				}
				// Set after success and after fallback alike, so a bad file is not read again on
				// later calls.
				isPropertiesInitilised = true;
			}
		}
	}

	/**
	 * Writes all four defaults: INFO, 20 files, 5 MB per file, and the "%date %-5level - %msg%n"
	 * pattern.
	 */
	private static void setDefaultLogging() {
		LogbackUtils.setRumLogFileLimit(defaultRumLogFileLimit);
		LogbackUtils.setRumLogLevel(defaultRumLogLevel);
		LogbackUtils.setRumLogFileMaxCount(defaultRumLogFileMaxCount);
		LogbackUtils.setRumLogPattern(defaultRumLogPattern);
	}

	/**
	 * Null or empty values here leave the current setting unchanged, unlike the first load, where
	 * they mean the default. Example: LOG_LEVEL=Debug while the level is INFO sets DEBUG and marks
	 * a change, while LOG_FILE_SIZE=0 or "abc" is skipped. All loggers are rebuilt only if
	 * something changed, and only once.
	 */
	public static void updateLogProps(Properties logProps) {
		String logLevel = logProps.getProperty(LOG_LEVEL);
		String logFileCount = logProps.getProperty(LOG_FILE_COUNT);
		String logFileSize = logProps.getProperty(LOG_FILE_SIZE);
		String logPattern = logProps.getProperty(LOG_PATTERN);
		if (logLevel != null && logLevel.length() > 0) {
			updateLogLevel(logLevel);
		}
		if (logFileCount != null && logFileCount.length() > 0) {
			updateLogFileCount(logFileCount);
		}
		if (logFileSize != null && logFileSize.length() > 0) {
			updateLogFileSize(logFileSize);
		}
		if (logPattern != null && logPattern.length() > 0) {
			updateLogPattern(logPattern);
		}

		// Cleared after the rebuild so the next update starts with no pending change.
		if (isModified) {
			LogbackUtils.reInitializeRUMLogger();
			isModified = false;
		}

	}

	/**
	 * Unknown names map to null and are ignored, so a misspelt level keeps the current one.
	 */
	private static void updateLogLevel(String logLevel) {
		Level newLogLevel = getLevelFromProps(logLevel);
		if (newLogLevel != null && !newLogLevel.equals(LogbackUtils.getRumLogLevel())) {
			isModified = true;
			LogbackUtils.setRumLogLevel(newLogLevel);
		}
	}

	/**
	 * Only a positive number that differs from the current limit counts as a change. Unparsable
	 * text is swallowed, so the old limit stays.
	 */
	private static void updateLogFileSize(String logFileSize) {
		try {
			int newLogFileSize = Integer.parseInt(logFileSize);
			int oldLogFileSize = LogbackUtils.getRumLogFileLimit();
			if (newLogFileSize > 0 && newLogFileSize != oldLogFileSize) {
				isModified = true;
				LogbackUtils.setRumLogFileLimit(newLogFileSize);
			}

		} catch (NumberFormatException e) {
			// do nothing
		}
	}

	/**
	 * Any non-empty pattern that differs from the current one is taken as it is, without
	 * validation here.
	 */
	private static void updateLogPattern(String logPattern) {
		try {
			String oldLogPattern = LogbackUtils.getRumLogPattern();
			if (logPattern != null && logPattern.length() > 0
					&& !logPattern.equals(oldLogPattern)) {
				isModified = true;
				LogbackUtils.setRumLogPattern(logPattern);
			}

		} catch (NumberFormatException e) {
			// do nothing
		}
	}

	/**
	 * Same rule as the file size: only a positive, different number is applied, and bad text keeps
	 * the old count.
	 */
	private static void updateLogFileCount(String logFileCount) {
		try {
			int newLogFileCount = Integer.parseInt(logFileCount);
			int oldLogFileCount = LogbackUtils.getRumLogFileMaxCount();
			if (newLogFileCount > 0 && newLogFileCount != oldLogFileCount) {
				isModified = true;
				LogbackUtils.setRumLogFileMaxCount(newLogFileCount);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
	}

	// gets the Level type
	private static Level getLevelFromProps(String logProperty) {
		// Matching ignores case. Any name other than the seven below yields null, which
		// updateLogLevel treats as no change.
		Level logLevel = null;
		logProperty = logProperty.toLowerCase();
		if (logProperty.equals("all")) {
			logLevel = Level.ALL;
		} else if (logProperty.equals("off")) {
			logLevel = Level.OFF;
		} else if (logProperty.equals("info")) {
			logLevel = Level.INFO;
		} else if (logProperty.equals("warn")) {
			logLevel = Level.WARN;
		} else if (logProperty.equals("debug")) {
			logLevel = Level.DEBUG;
		} else if (logProperty.equals("trace")) {
			logLevel = Level.TRACE;
		} else if (logProperty.equals("error")) {
			logLevel = Level.ERROR;
		}
		return logLevel;

	}

	// setting log file size limit
	private static void setLogFileSize(String logFileSize) {
		// Example: "10" gives 10, while "-3", "ten", null or "" all give the default of 5.
		if (logFileSize != null && logFileSize.length() > 0) {
			int logFileSizeLimit = 0;
			try {
				logFileSizeLimit = Integer.parseInt(logFileSize);
				if (logFileSizeLimit <= 0) {
					logFileSizeLimit = getDefaultRumLogFileLimit();
				}
			} catch (Exception e) {
				logFileSizeLimit = getDefaultRumLogFileLimit();
			}
			LogbackUtils.setRumLogFileLimit(logFileSizeLimit);
		} else {
			LogbackUtils.setRumLogFileLimit(getDefaultRumLogFileLimit());
		}
	}

	// set log file pattern to logger
	private static void setLogPattern(String logPattern) {
		if (logPattern != null && logPattern.length() > 0) {
			LogbackUtils.setRumLogPattern(logPattern);
		} else {
			LogbackUtils.setRumLogPattern(getDefaultRumLogPattern());
		}
	}

	// set log file count to logger
	private static void setLogFileCount(String logFileCount) {
		// Unlike the size setter, this does not check for an empty string. An empty value fails to
		// parse and so also ends in the default of 20.
		if (logFileCount != null) {
			int logFileCountLimit = 0;
			try {
				logFileCountLimit = Integer.parseInt(logFileCount);
				if (logFileCountLimit <= 0) {
					logFileCountLimit = getDefaultRumLogFileMaxCount();
				}
			} catch (Exception e) {
				logFileCountLimit = getDefaultRumLogFileMaxCount();
			}
			LogbackUtils.setRumLogFileMaxCount(logFileCountLimit);
		} else {
			LogbackUtils.setRumLogFileMaxCount(getDefaultRumLogFileMaxCount());
		}
	}

	// set the log level to logger
	private static void setLogLevel(String logLevel) {
		// Unrecognised names such as "verbose" fall through to the default INFO, whereas
		// updateLogLevel would ignore them.
		if (logLevel != null && logLevel.length() > 0) {
			logLevel = logLevel.toLowerCase();
			if (logLevel.equals("all")) {
				LogbackUtils.setRumLogLevel(Level.ALL);
			} else if (logLevel.equals("off")) {
				LogbackUtils.setRumLogLevel(Level.OFF);
			} else if (logLevel.equals("info")) {
				LogbackUtils.setRumLogLevel(Level.INFO);
			} else if (logLevel.equals("warn")) {
				LogbackUtils.setRumLogLevel(Level.WARN);
			} else if (logLevel.equals("debug")) {
				LogbackUtils.setRumLogLevel(Level.DEBUG);
			} else if (logLevel.equals("trace")) {
				LogbackUtils.setRumLogLevel(Level.TRACE);
			} else if (logLevel.equals("error")) {
				LogbackUtils.setRumLogLevel(Level.ERROR);
			} else {
				LogbackUtils.setRumLogLevel(getDefaultRumLogLevel());
			}
		} else {
			LogbackUtils.setRumLogLevel(getDefaultRumLogLevel());
		}
	}

	// returns the default log level
	public static Level getDefaultRumLogLevel() {
		return defaultRumLogLevel;
	}

	// returns the Default log file count
	public static int getDefaultRumLogFileMaxCount() {
		return defaultRumLogFileMaxCount;
	}

	// returns the default log file limit
	public static int getDefaultRumLogFileLimit() {
		return defaultRumLogFileLimit;
	}

	// returns the default log pattern
	public static String getDefaultRumLogPattern() {
		return defaultRumLogPattern;
	}
}
