/*
 * Stand-in for the host product's CDA plug-in. It keeps its preference store in a file in the
 * user's home, and in place of registering the Java COM server with Windows it prints what it
 * would do. Only the members that the preference pages call are here.
 */
package com.ibm.uspm.cda;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class CdaPlugin {

	private static final CdaPlugin plugin = new CdaPlugin();

	private PreferenceStore preferenceStore;

	public static CdaPlugin getDefault() {
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			File file = new File(System.getProperty("user.home"), "cdaPlugin.prefs");
			preferenceStore = new PreferenceStore(file.getPath());
			if (file.exists()) {
				try {
					preferenceStore.load();
				} catch (IOException e) {
					System.out.println("Could not load " + file + ": " + e);
				}
			}
		}
		return preferenceStore;
	}

	public void registerJavaCOMServer() {
		System.out.println("CDA: registered the Java COM server");
	}

	public void unregisterJavaCOMServer() {
		System.out.println("CDA: unregistered the Java COM server");
	}
}
