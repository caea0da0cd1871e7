/*
 * Registers a Capacitor plugin under the name BrivivelBuild that declares no methods of its own.
 */
package ru.brivivel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BrivivelBuild")
public class BrivivelBuildPlugin extends Plugin {
}
