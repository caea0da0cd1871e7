/*
 * Registers a Capacitor plugin under the name BrivivelCrashlytics that declares no methods of its
 * own.
 */
package ru.brivivel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BrivivelCrashlytics")
public class BrivivelCrashlyticsPlugin extends Plugin {
}
