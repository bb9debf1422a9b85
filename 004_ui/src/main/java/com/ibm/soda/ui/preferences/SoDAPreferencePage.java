/*
 * A preference page with one checkbox, stored under enableSoDA in the CDA plugin's preference
 * store. Pressing OK saves the checkbox, then registers or unregisters the Java COM server to
 * match the saved value.
 */
package com.ibm.soda.ui.preferences;

import com.ibm.soda.ui.l10n.Messages;
import com.ibm.uspm.cda.CdaPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SoDAPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	public SoDAPreferencePage() {
		super(GRID);
		setPreferenceStore(CdaPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.SoDAPreferencePage_heading);
	}

	public void createFieldEditors() {
		addField(
			new BooleanFieldEditor("enableSoDA", Messages.SoDAPreferencePage_checkboxTitle, getFieldEditorParent()));
	}
	
	public void init(IWorkbench workbench) {
	}
	
	public boolean performOk() {
		boolean result = super.performOk();
		// Read after super.performOk() so that the value just saved from the checkbox is used.
		boolean state = getPreferenceStore().getBoolean("enableSoDA");
		try {
			CdaPlugin cdaPlugin = CdaPlugin.getDefault();
			if (state)
				cdaPlugin.registerJavaCOMServer();
			else
				cdaPlugin.unregisterJavaCOMServer();
		} catch (Exception e) {
			// A failed register or unregister is only printed, and the page still returns the save
			// result.
			System.out.println("Exception in performOk: "+e);
		}
		return result;
	}
}
