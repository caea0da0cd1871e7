/*
 * Holds integer string resource identifiers in static, non-final fields; MainActivity reads the
 * splash, overlay, retry and VPN ones.
 */
package ru.brivivel.app;

public abstract class StringRes {
    public static int offlineMessage = 2131623992;
    public static int retryLabel = 2131623993;
    public static int retryingLabel = 2131623994;
    public static int offlineTitle = 2131623995;
    public static int onlineMessage = 2131624013;
    public static int onlineTitle = 2131624014;
    public static int splashDescription = 2131624015;
    /**
     * SplashView picks splashSubtitle or splashSubtitleAlt at random for each splash.
     */
    public static int splashSubtitleAlt = 2131624016;
    public static int splashTitle = 2131624017;
    public static int splashSubtitle = 2131624018;
    public static int vpnNotice = 2131624021;
    public static int widgetLessonsLeft = 2131624024;
    public static int widgetRepeatDue = 2131624027;
    public static int widgetStreakDays = 2131624029;
}
