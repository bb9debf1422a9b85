/*
 * Stand-in for the workbench's Preferences window. It creates the preference page class named on
 * its command line as the workbench does (no-argument constructor, then init) and opens it in a
 * JFace PreferenceDialog.
 */
package stubs.workbench;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencesWindow {

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		page.init(null);
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode(args[0], page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(true);
		dialog.open();
		display.dispose();
	}
}
