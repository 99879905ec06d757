/*
 * Reads the driver's connection settings once, at construction, from a map whose values are
 * expected to be strings. The strings go into final fields, and a Calendar is built in the
 * requested time zone. Each value is cast to String, so a non-String value under any key read here
 * throws ClassCastException. Missing keys give null strings and false flags.
 */
package com.mileren.jdbc;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class InsightEdgeDriverProps implements Serializable {

    public static final String SPACE_NAME_KEY = "spaceName";
    public static final String SPACE_URL_KEY = "url";
    public static final String USER_KEY = "user";
    public static final String PASSWORD_KEY = "password";
    public static final String DISABLE_SERVER_SIDE_JOINS_KEY = "disableServerSideJoins";
    public static final String PREFER_SPACE_ITERATOR = "preferSpaceIterator";
    /**
     * Not read by this class; InsightEdgeConnection parses the property with the same name.
     */
    public static final String ANALYTICS_XTREME_ENABLED = "analyticsXtreme.enabled";

    private final String spaceName;
    private final String spaceUrl;
    private final String user;
    private final String password;
    private final boolean disableServerSideJoins;
    private final boolean preferSpaceIterator;

    private Calendar connectionCalendar;

    public InsightEdgeDriverProps(Map<String, Object> properties) {
        this.spaceName = (String) properties.get(SPACE_NAME_KEY);
        this.spaceUrl = (String) properties.get(SPACE_URL_KEY);
        this.user = (String) properties.get(USER_KEY);
        this.password = (String) properties.get(PASSWORD_KEY);

        // parseBoolean treats a missing key (null) or any text other than a case-insensitive
        // "true" as false.
        this.disableServerSideJoins = Boolean.parseBoolean((String) properties.get(DISABLE_SERVER_SIDE_JOINS_KEY));
        this.preferSpaceIterator = Boolean.parseBoolean((String) properties.get(PREFER_SPACE_ITERATOR));
        String timeZoneStr = (String) properties.get("timeZone");
        // Without a timeZone entry the JVM default zone is used, and TimeZone.getTimeZone falls
        // back to GMT for an unrecognized ID.
        TimeZone timeZone = timeZoneStr == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneStr);
        // getConnectionCalendar hands out this same mutable Calendar instance to every caller.
        this.connectionCalendar = Calendar.getInstance(timeZone);
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getSpaceUrl() {
        return spaceUrl;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDisableServerSideJoins() {
        return disableServerSideJoins;
    }

    public boolean isPreferSpaceIterator() {
        return preferSpaceIterator;
    }

    public Calendar getConnectionCalendar() {
        return connectionCalendar;
    }

}
