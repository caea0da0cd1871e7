package ru.brivivel.app;

/**
 * Drawable resource ids. appIcon is used by both the splash and the error overlay.
 */
public abstract class DrawableRes {
    public static int appIcon = 2131165295;
    public static int drawable7f07008f = 2131165327;
    public static int drawable7f070090 = 2131165328;
    public static int drawable7f070091 = 2131165329;
    public static int drawable7f070092 = 2131165330;
    public static int drawable7f070093 = 2131165331;
    public static int drawable7f070094 = 2131165332;
    public static int drawable7f070095 = 2131165333;
    public static int drawable7f070096 = 2131165334;
    public static int drawable7f070099 = 2131165337;
    public static int drawable7f07009a = 2131165338;
    public static int drawable7f07009b = 2131165339;
}
