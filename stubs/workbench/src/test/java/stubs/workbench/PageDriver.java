package stubs.workbench;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Test helper for the preference pages: shows a page in a JFace PreferenceDialog as the window
 * stand-in does, without blocking, then ticks or unticks its check box as a click does and presses
 * OK. Needs a display (.ci/run starts Xvfb).
 */
public class PageDriver {

	private final PreferencePage page;
	private final PreferenceDialog dialog;

	public PageDriver(PreferencePage page) {
		Display.getDefault();
		this.page = page;
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("page", page));
		dialog = new PreferenceDialog(null, manager);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	/** Sets the check box, calls the page's performOk and returns what it printed. */
	public String okWith(boolean ticked) {
		Button box = checkBox((Composite) page.getControl());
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
		return printed.toString().trim();
	}

	public void close() {
		dialog.close();
	}

	private static Button checkBox(Composite parent) {
		for (Control child : parent.getChildren()) {
			Button found = child instanceof Composite ? checkBox((Composite) child) : null;
			if (found != null) {
				return found;
			}
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
				return (Button) child;
			}
		}
		return null;
	}
}
