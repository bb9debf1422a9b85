package com.ibm.soda.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/** Needs a display (.ci/run starts Xvfb). */
public class SoDAPreferencePageTest {

	@Test
	public void okStoresTheChoiceAndRegistersOrUnregistersTheServer() {
		Display.getDefault();
		SoDAPreferencePage page = new SoDAPreferencePage();
		page.init(null);
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("soda", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			assertEquals(ResourceBundle.getBundle("com.ibm.soda.ui.l10n.messages").getString("SoDAPreferencePage_heading"), page.getDescription());
			Button box = checkBox((Composite) page.getControl());
			assertEquals("CDA: registered the Java COM server", okWith(page, box, true).trim());
			assertTrue(page.getPreferenceStore().getBoolean("enableSoDA"));
			assertEquals("CDA: unregistered the Java COM server", okWith(page, box, false).trim());
			assertFalse(page.getPreferenceStore().getBoolean("enableSoDA"));
		} finally {
			dialog.close();
		}
	}

	/** Ticks or unticks the box as a click does, presses OK and returns what was printed. */
	private static String okWith(SoDAPreferencePage page, Button box, boolean ticked) {
		box.setSelection(ticked);
		box.notifyListeners(SWT.Selection, new Event());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			page.performOk();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static Button checkBox(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
				return (Button) child;
			}
			if (child instanceof Composite && checkBox((Composite) child) != null) {
				return checkBox((Composite) child);
			}
		}
		return null;
	}
}
