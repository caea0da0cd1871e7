/*
 * Holds integer view identifiers as static, non-final fields. Their values rise by exactly one per
 * field in declaration order, from 2131230928 to 2131230958.
 */
package ru.brivivel.app;

public abstract class IdRes {
    public static int streakContent = 2131230928;
    public static int streakCountText = 2131230929;
    public static int streakDangerText = 2131230930;
    /**
     * The circle, icon and label fields form three runs of seven consecutive values, so day N of a
     * run equals its first field plus N minus 1. For example, streakDayCircle7 is 2131230931 + 6 =
     * 2131230937, and streakDayIcon1 continues at 2131230938.
     */
    public static int streakDayCircle1 = 2131230931;
    public static int streakDayCircle2 = 2131230932;
    public static int streakDayCircle3 = 2131230933;
    public static int streakDayCircle4 = 2131230934;
    public static int streakDayCircle5 = 2131230935;
    public static int streakDayCircle6 = 2131230936;
    public static int streakDayCircle7 = 2131230937;
    public static int streakDayIcon1 = 2131230938;
    public static int streakDayIcon2 = 2131230939;
    public static int streakDayIcon3 = 2131230940;
    public static int streakDayIcon4 = 2131230941;
    public static int streakDayIcon5 = 2131230942;
    public static int streakDayIcon6 = 2131230943;
    public static int streakDayIcon7 = 2131230944;
    public static int streakDayLabel1 = 2131230945;
    public static int streakDayLabel2 = 2131230946;
    public static int streakDayLabel3 = 2131230947;
    public static int streakDayLabel4 = 2131230948;
    public static int streakDayLabel5 = 2131230949;
    public static int streakDayLabel6 = 2131230950;
    public static int streakDayLabel7 = 2131230951;
    public static int streakDetails = 2131230952;
    public static int streakDoneRow = 2131230953;
    public static int streakEmpty = 2131230954;
    public static int streakFreezesText = 2131230955;
    public static int streakMobileActions = 2131230956;
    public static int streakRepeatText = 2131230957;
    public static int streakRoot = 2131230958;
}
