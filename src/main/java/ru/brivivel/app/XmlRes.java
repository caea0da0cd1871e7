/*
 * Holds one integer identifier for an XML resource, in a static, non-final field.
 */
package ru.brivivel.app;

public abstract class XmlRes {
    public static int widgetStreakInfo = 2131427361;
}
