/*
 * Same check as the 004 test for this part's SoDA preference page: description from the messages
 * bundle, and OK ticked or unticked stores enableSoDA and registers or unregisters the Java COM
 * server. PageDriver needs a display to open the dialog.
 */
package com.ibm.soda.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

import stubs.workbench.PageDriver;

public class SoDAPreferencePageTest {

	@Test
	public void okStoresTheChoiceAndRegistersOrUnregistersTheServer() {
		SoDAPreferencePage page = new SoDAPreferencePage();
		page.init(null);
		PageDriver driver = new PageDriver(page);
		try {
			assertEquals(ResourceBundle.getBundle("com.ibm.soda.ui.l10n.messages").getString("SoDAPreferencePage_heading"), page.getDescription());
			assertEquals("CDA: registered the Java COM server", driver.okWith(true));
			assertTrue(page.getPreferenceStore().getBoolean("enableSoDA"));
			// Unticking then pressing OK must print only the unregister line.
			assertEquals("CDA: unregistered the Java COM server", driver.okWith(false));
			assertFalse(page.getPreferenceStore().getBoolean("enableSoDA"));
		} finally {
			driver.close();
		}
	}
}
