/*
 * Loads MSF settings once from msf.properties in the DSR_HOME directory when the class is first
 * initialised. It exposes them as static constants alongside fixed URL path segments and HTTP
 * verbs. The static block assigns the final fields before any caller can read them. The poll
 * interval, delay and enabled flag fall back to string defaults when their keys are absent.
 */
package com.garleno.shared.msf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpMethod;

public class MsfUtils {

	private static final Logger logger = LogManager.getLogger(MsfUtils.class);

	private static Properties props = new Properties();

	public static String USERNAME = null;

	public static String PASSWORD = null;

	static {
		try {
			// If the file cannot be read, props stays empty and execution continues to the bridge
			// URL check.
			props.load(new FileInputStream(System.getenv("DSR_HOME") + File.separator + "msf.properties"));
		} catch (IOException e) {
			logger.warn("Error reading property file msf.properties from " + System.getenv("DSR_HOME")
					+ ". Using default hard-coded properties..");
		}

		// A missing or empty bridge URL aborts class initialisation, so every use of MsfUtils
		// fails. An unreadable file always ends here.
		if (!StringUtils.isNotEmpty(props.getProperty("msf.bridge.url"))) {
			throw new RuntimeException(
					"Property msf.bridge.url is not set. Please check msf.properties at " + System.getenv("DSR_HOME"));
		}
		MSF_BRIDGE_BASE_URL = props.getProperty("msf.bridge.url");
		USERNAME = props.getProperty("msf.bridge.username");
		PASSWORD = props.getProperty("msf.bridge.password");

		// Only a null value triggers the default, and an empty value is kept as is. These strings
		// are parsed as longs later by the executor.
		MSF_TRAIL_POLL_INTERVAL = props.getProperty("msf.trail.poll.interval.minutes") != null
				? props.getProperty("msf.trail.poll.interval.minutes")
				: "2";
		MSF_TRAIL_DELAY = props.getProperty("msf.trail.delay.minutes") != null
				? props.getProperty("msf.trail.delay.minutes")
				: "2";
		MSF_ENABLED_FLAG = props.getProperty("enable.for.msf") != null ? props.getProperty("enable.for.msf") : "false";
	}

	public static final String MSF_BRIDGE_BASE_URL;

	public static final String MSF_TRAIL_POLL_INTERVAL;

	public static final String MSF_TRAIL_DELAY;

	public static final String MSF_ENABLED_FLAG;

	/**
	 * Maps each operation name to the HTTP method used for it.
	 */
	public static final class OPERATIONS {

		public static final HttpMethod CREATE = HttpMethod.POST;

		public static final HttpMethod MODIFY = HttpMethod.PUT;

		public static final HttpMethod DELETE = HttpMethod.DELETE;
	}

	public static final String DOOR_URL_PLACEHOLDER = "access-area/";
	public static final String SCHEDULE_URL_PLACEHOLDER = "schedule/";
	public static final String ACCESS_LEVEL_URL_PLACEHOLDER = "access-profile/";
	public static final String USER_URL_PLACEHOLDER = "visitor/";
	public static final String CREDENTIAL_URL_PLACEHOLDER = "credential/";
	public static final String OTP_URL_PLACEHOLDER = "otp/";
	public static final String REVOKE_URL_PLACEHOLDER = "revoke/";
	public static final String BLOCKLIST_JOB_URL_PLACEHOLDER = "blocklist-job/";
	public static final String ACCESS_GROUP_URL_PLACEHOLDER = "access-group/";

	public static final String ACCESS_GROUP_NAME_PREFIX = "~";
	public static final String ACCESS_GROUP_NAME_SUFFIX_1 = "~";
	public static final String ACCESS_GROUP_NAME_SUFFIX_2 = "#";

	public static final String UNIQUE_KEY = "UNIQUE_KEY_16CHR";
}
