/*
 * Shows one checkbox that stores the enableSoDA flag in the CDA plugin's preference store. On
 * confirm, the page saves the field, reads the flag back and registers or unregisters the Java COM
 * server to match.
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
        setPreferenceStore( CdaPlugin.getDefault().getPreferenceStore() );
        setDescription( Messages.SoDAPreferencePage_heading );
    }

    public void createFieldEditors() {
        addField(
          new BooleanFieldEditor(
            "enableSoDA",
            Messages.SoDAPreferencePage_checkboxTitle,
            getFieldEditorParent()));
    }

    public void init( IWorkbench workbench ) {
        
    }

    /*
     * @see PreferencePage.performOk()
     */
    public boolean performOk() {
        // The base save must run first so the store holds the new checkbox value before it is
        // read.
        boolean result = super.performOk();
        boolean registerIt = getPreferenceStore().getBoolean( "enableSoDA" );

        try {
            CdaPlugin plugin = CdaPlugin.getDefault();
            if (registerIt)
                plugin.registerJavaCOMServer();
            else
                plugin.unregisterJavaCOMServer();

        } catch (Exception exc) {

            // Failures are only printed; the saved preference is kept and the base save's result
            // is still returned.
            System.out.println(
              "Exception in performOk: " + exc);

        }

        return result;
    }
}
