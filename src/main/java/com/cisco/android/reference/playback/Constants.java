/*
 * Gathers the string keys and fixed values that the player app shares: preference and content
 * keys, two server host names, domain web-initiator URLs, file names, a date format and the
 * player's user-agent text. NexPlayerHandler opens the preferences file named here and sends
 * DRM_AGENT_USER_STRING to the player as its User-Agent header. Most members are final; the
 * CONTENT_ keys are plain statics.
 */
package com.cisco.android.reference.playback;

/**
 * A collection of constants that may be used throughout the application 
 *
 */
public class Constants {
    
	/**
	 * This is a preference key whose value is its own name; the actual web-initiator URLs are the
	 * DOMAIN_ constants further down.
	 */
	public static final String PREFERENCES_WEB_INITIATOR_URL= "PREFERENCES_WEB_INITIATOR_URL";
	
	/**
	 * Format for date and time
	 */
	public static final String MMDDYYHHMMSS_DATE_FORMAT = "%1$tm/%1$td/%1$tY %1$tH:%1$tM:%1$tS";

	/*
	 * Server URLs
	 */
	public static final String EU_HOST_NAME = "http://drm-eu.example";
	/**
	 * Only the EU host appears inside the two domain web-initiator URLs below; this US host is
	 * used by none of the values in this class.
	 */
	public static final String US_HOST_NAME = "http://drm-us.example";

	/**
	 * This is the only camel-case key here, so code that reads or writes it must match "startFrom"
	 * exactly, not the constant's upper-case name.
	 */
	public static final String START_FROM = "startFrom";

	/**
	 * These CONTENT_ keys are not final, so any assignment elsewhere changes the key that every
	 * later reader uses.
	 */
	public static String CONTENT_DRM_CONTENT_FORMAT = "CONTENT_DRM_CONTENT_FORMAT";
	public static String CONTENT_DRM_SCHEME = "CONTENT_DRM_SCHEME";
	public static String CONTENT_URI = "CONTENT_URI";
	public static String CONTENT_SUBTITLE_FILE_URI = "CONTENT_SUBTITLE_FILE_URI";
	public static String CONTENT_CUSTOM_DATA = "CONTENT_CUSTOM_DATA";
	public static String CONTENT_LICENSE_ACQUISITION_URL_OVERRIDE = "CONTENT_LICENSE_ACQUISITION_URL_OVERRIDE";
	public static String CONTENT_TITLE = "CONTENT_TITLE";

	/**
	 * The User Agent string used by the player
	 */

	public static final String DRM_AGENT_USER_STRING= "ObmeLia/X (DRM Fusion Agent Reference Player)";
	
	/**
	 * The ONLINE and OFFLINE strings below are the values named for this key; nothing in this
	 * class ties them together.
	 */
	public static final String LAST_ACTIVATION_METHOD = "LAST_ACTIVATION_METHOD";
	public static final String ENABLED_HDMI_CONTROL = "ENABLED_HDMI_CONTROL";
	public static final String HDMI_SETTING = "HDMI_SETTING";
	public static final String ENABLED_AUDIO_TRACK = "ENABLED_AUDIO_TRACK";
	public static final String ENABLED_AUDIO_TRACK_QUALITY_LEVEL = "ENABLED_AUDIO_TRACK_QUALITY_LEVEL";
	public static final String ENABLED_SUBTITLE_TRACK = "ENABLED_SUBTITLE_TRACK";
	public static final String ENABLED_VIDEO_TRACKS = "ENABLED_VIDEO_TRACKS";
	public static final String DOWNLOAD_AND_PLAY = "DOWNLOAD_AND_PLAY";
	public static final String DESCRIPTOR_LOCATION = "DESCRIPTOR_LOCATION";
	public static final String DOWNLOAD_AND_PLAY_MODE = "DOWNLOAD_AND_PLAY_MODE";
	public static final String CUSTOM_URL = "CUSTOM_URL";
	
	public static final String LAST_ACTIVATION_METHOD_ONLINE = "ONLINE";
	public static final String LAST_ACTIVATION_METHOD_OFFLINE = "OFFLINE";
	/**
	 * The value repeats the name's spelling, SIDELOADEAD, so stored data and any lookup must use
	 * that exact text.
	 */
	public static final String ENABLED_SIDELOADEAD_SUBTITLES = "ENABLED_SIDELOADEAD_SUBTITLES";
	
	/**
	 * This is a lower-case tag value, unlike the upper-case keys around it.
	 */
	public static final String ADVANCED_OPTIONS_TAG = "advanced";
	
	/**
	 * The join and leave URLs differ only in deviceAction; both point at the EU host and send
	 * domainID as the literal text YOUR_DOMAIN_ID.
	 */
	public static final String DOMAIN_JOIN_WEB_INITIATOR_URL= "http://drm-eu.example/test-portal/device/triggerGenerator.form?deviceAction=join&domainID=YOUR_DOMAIN_ID&contentDistributorID=eval&rightsIssuerID=PR1&dotwopass=true&technologyType=MS-DRM-PLAYREADY&device=anonymous";		
	public static final String DOMAIN_LEAVE_WEB_INITIATOR_URL= "http://drm-eu.example/test-portal/device/triggerGenerator.form?deviceAction=leave&domainID=YOUR_DOMAIN_ID&contentDistributorID=eval&rightsIssuerID=PR1&dotwopass=true&technologyType=MS-DRM-PLAYREADY&device=anonymous";	
			
	/*
	 * Preferences filename and entries
	 */
	public static final String PREFERENCES_FILENAME = "obmeLiaSharedPref";
	/**
	 * These are keys stored in the PREFERENCES_FILENAME file; from here to the timed-license
	 * entries, each value equals its constant's name except PLAY ENABLERS.
	 */
	public static final String PREFERENCES_EULA_ACCEPTED = "PREFERENCES_EULA_ACCEPTED";
	public static final String PREFERENCES_USE_HEADLESS_HLS = "PREFERENCES_USE_HEADLESS_HLS";
	public static final String PREFERENCES_NATIVE_PLAYER_BUFFER_SIZE = "PREFERENCES_NATIVE_PLAYER_BUFFER_SIZE";
	public static final String PREFERENCES_ACKNOWLEDGE_LICENSES_ASYNCHRONOUSLY = "PREFERENCES_ACKNOWLEDGE_LICENSES_ASYNCHRONOUSLY";
	public static final String PREFERENCES_ENABLE_QOS = "PREFERENCES_ENABLE_QOS";
	public static final String PREFERENCES_OPL_LICENSE_LEVEL = "PREFERENCES_OPL_LICENSE_LEVEL";
	public static final String PREFERENCES_OFFLINE_MODE = "PREFERENCES_OFFLINE_MODE";
	public static final String PREFERENCES_USE_REMOTE_URL_FOR_NATIVE_PLAYER = "PREFERENCES_USE_REMOTE_URL_FOR_NATIVE_PLAYER";
	public static final String PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS = "PREFERENCES_SHOW_TIMESTAMP_IN_LIVE_STREAMS";
	public static final String PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME = "PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME";
	
	public static final String PREFERENCES_USE_NATIVE_PLAYER = "PREFERENCES_USE_NATIVE_PLAYER";
	public static final String PREFERENCES_SHOW_ADVANCED_OPTIONS = "PREFERENCES_SHOW_ADVANCED_OPTIONS";
	public static final String PREFERENCES_IGNORE_MIMETYPE_VALIDATION_ERRORS = "PREFERENCES_IGNORE_MIMETYPE_VALIDATION_ERRORS";
	public static final String PREFERENCES_EMBED_LICENSE = "PREFERENCES_EMBED_LICENSE";
	public static final String PREFERENCES_SHOW_SUBTITLES = "PREFERENCES_SHOW_SUBTITLES";
	public static final String PREFERENCES_USE_CONTENT_FROM_US = "PREFERENCES_USE_CONTENT_FROM_US";
	/**
	 * The value has a space, not an underscore, between PLAY and ENABLERS, so data saved under it
	 * will not match a key spelled with an underscore.
	 */
	public static final String PREFERENCES_PLAY_ENABLERS = "PREFERENCES_PLAY ENABLERS";
	public static final String PREFERENCES_LOCK_SCREEN_TO_LANDSCAPE_MODE_FOR_NEXPLAYER = "PREFERENCES_LOCK_SCREEN_TO_LANDSCAPE_MODE_FOR_NEXPLAYER";
	public static final String PREFERENCES_USE_URL_FROM_HEADER = "PREFERENCES_USE_URL_FROM_HEADER";
	public static final String PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS = "PREFERENCES_HTTPS_CLIENT_TRUST_ALL_CERTS";
	public static final String PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_INTERVAL_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT = "PREFERENCES_FORCE_ACKNOWLEDGEMENT_LICENSE_FOR_CONTENT";
	public static final String PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS = "PREFERENCES_INTERVAL_LICENSE_NUM_SECONDS";
	public static final String PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES = "PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES";

	/**
	 * These three values drop the PREFERENCES_ prefix; NexPlayerHandler reads
	 * NEXTREAMING_LOG_LEVEL with getInt and a default of -1, logs it, then passes -1 to the player
	 * regardless.
	 */
	public static final String PREFERENCES_AGENT_LOG_LEVEL = "AGENT_LOG_LEVEL";
	public static final String PREFERENCES_NEXTREAMING_LOG_LEVEL = "NEXTREAMING_LOG_LEVEL";
	public static final String PREFERENCES_NEXTREAMING_RENDERER = "NEXTREAMING_RENDERER";
	
	/**
	 * Ends in a slash so a file name can be appended directly, e.g. CDESC_PATH +
	 * CUSTOM_DATA_FILE_NAME gives /sdcard/obmelia/custom-data.txt.
	 */
	public static final String CDESC_PATH = "/sdcard/obmelia/";
	public static final String CUSTOM_DATA_FILE_NAME = "custom-data.txt";
	public static final String CONFIGURATION_RUNTIME_APPLICATION_DATA_FILE = "drmagent.rad";
	public static final String CONFIGURATION_PROPERTIES_FILE = "drmagent-configuration.properties";
	
}
