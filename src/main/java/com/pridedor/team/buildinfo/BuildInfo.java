package com.pridedor.team.buildinfo;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Information about the plugin build
 */
public class BuildInfo {
  private static final Log log = LogFactory.getLog(BuildInfo.class);

  private static final String BUILD_KEY = "${build.key}";
  private static final String BUILD_NUMBER = "9999";
  private static final String REVISION_NUMBER = "8888";
  /**
   * Must match DATE_FORMAT exactly. If it does not, getBuildDate logs an error and falls back to
   * the epoch.
   */
  private static final String BUILD_DATE_STRING = "2020-02-03 09:43:11";
  private static final String BUILD_HOST = "${env.COMPUTERNAME}";

  private static final String PLUGIN_NAME = "System Plugin: Tempo Teams";
  private static final String PLUGIN_URL = "http://vendor.example";
  private static final String PLUGIN_VERSION = "4.5.2";

  private static final String DOCUMENT_SPACE = "TEAMS";
  private static final String DOCUMENT_VERSION = "3.0";

  /**
   * Parsed on the first call to getBuildDate and then cached. There is no synchronization, so
   * concurrent first calls may each parse and assign the same value.
   */
  private static Date buildDate;

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static final BuildUtilsInfo jirabuildUtilsInfo = new BuildUtilsInfoImpl();

  /**
   * Get plugin build date
   *
   * @return Date of the build
   */
  public static Date getBuildDate() {
    if (buildDate == null) {
      // A new formatter for each parse, because SimpleDateFormat is not thread-safe.
      final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
      try {
        buildDate = sdf.parse(BUILD_DATE_STRING);
      } catch (final ParseException e) {
        log.error("Could not parse date: " + BUILD_DATE_STRING, e);
        // A parse failure yields the epoch (1970-01-01 UTC) rather than null, so callers always
        // receive a date.
        buildDate = new Date(0);
      }
    }

    // Returns a copy because Date is mutable, so callers cannot change the cached value.
    return new Date(buildDate.getTime());
  }

  /**
   * Get plugin name
   *
   * @return Plugin name
   */
  public static String getPluginName() {
    return PLUGIN_NAME;
  }

  /**
   * Get plugin URL
   *
   * @return Plugin url
   *
   */
  public static String getPluginUrl() {
    return PLUGIN_URL;
  }

  /**
   * Get plugin build no.
   *
   * @return Plugin build no.
   */
  public static String getBuildNum() {
    return BUILD_NUMBER;
  }

  /**
   * Get revision No
   *
   * @return Revision no.
   */
  public static String getRevision() {
    return REVISION_NUMBER;
  }

  /**
   * Get Plugin version
   *
   * @return Plugin version no.
   */
  public static String getPluginVersion() {
    return PLUGIN_VERSION;
  }

  public static String getJiraBuildInformation() {
    return jirabuildUtilsInfo.getBuildInformation();
  }

  public static String getJiraVersion() {
    return jirabuildUtilsInfo.getVersion();
  }

  /**
   * @return Document Space which to display user documentation
   */
  public static String getDocumentSpace() {
    return DOCUMENT_SPACE;
  }

  /**
   * @return Document version which to display user documentation
   */
  public static String getDocumentVersion() {
    return DOCUMENT_VERSION;
  }

  /**
   * @return True if version is milestone version or not
   */
  public static boolean isMilestoneVersion() {
    // True when the version contains 'M' followed by two digits, e.g. "4.5.0-M01". "4.5.2" and
    // "4.5.0-M1" do not match.
    return getPluginVersion().matches(".*M[0-9][0-9].*");
  }
}
