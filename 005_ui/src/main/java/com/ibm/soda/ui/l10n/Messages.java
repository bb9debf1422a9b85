/*
 * Holds localized preference-page strings in static fields, filled from the messages bundle when
 * the class loads.
 */
package com.ibm.soda.ui.l10n;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.soda.ui.l10n.messages"; //$NON-NLS-1$

    /**
     * Each field name must match a bundle key.
     */
    public static String SoDAPreferencePage_heading;
    public static String SoDAPreferencePage_checkboxTitle;

    private Messages() {
        // Do not instantiate
    }

    static {
        // initialize message resources
        NLS.initializeMessages( BUNDLE_NAME, Messages.class );
    }
}
