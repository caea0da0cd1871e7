/*
 * Holds integer drawable resource identifiers as static, non-final fields, so any code can
 * reassign them at runtime.
 */
package ru.brivivel.app;

public abstract class DrawableRes {
    /**
     * The only one MainActivity reads: drawn on the splash canvas at 158 dp and shown at 104 dp in
     * the error overlay.
     */
    public static int appIcon = 2131165295;
    public static int icStreakCheckSmall = 2131165327;
    public static int icStreakCloseSmall = 2131165328;
    public static int icStreakSnowflakeSmall = 2131165329;
    public static int widgetDayDone = 2131165330;
    public static int widgetDayDoneToday = 2131165331;
    public static int widgetDayFrozen = 2131165332;
    public static int widgetDayFrozenToday = 2131165333;
    public static int widgetDayFuture = 2131165334;
    public static int widgetDayFutureToday = 2131165337;
    public static int widgetDayMissed = 2131165338;
    public static int widgetDayMissedToday = 2131165339;
}
