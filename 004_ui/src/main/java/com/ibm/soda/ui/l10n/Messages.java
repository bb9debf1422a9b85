/*
 * Holds the preferences UI strings; when the class loads, NLS fills each public static field from
 * the key of the same name in the bundle.
 */
package com.ibm.soda.ui.l10n;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.soda.ui.l10n.messages"; //$NON-NLS-1$
	public static String SoDAPreferencePage_heading;
	public static String SoDAPreferencePage_checkboxTitle;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
