/*
 * Holds integer color resource identifiers; MainActivity reads three of them for the splash,
 * overlay and VPN notice.
 */
package ru.brivivel.app;

public abstract class ColorRes {
    public static int overlayBackground = 2131034212;
    public static int toastBackground = 2131034213;
    public static int primaryText = 2131034214;
    public static int secondaryText = 2131034223;
    public static int shadowColor = 2131034238;
}
