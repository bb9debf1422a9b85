/*
 * Checks the 001 install handler by running a real update-manager session in a child JVM. Adding
 * the site enables the feature. Its handler logs each shell command it executes to
 * sodaInstallerLog.txt under the product top, and disabling the feature appends the matching /u
 * commands. Separate tests cover getPluginInstallLocation with one and with two product folders,
 * and check that InstallAssistant.main creates the log in the user's home, which DebugOut then
 * appends to.
 */
package com.ibm.soda.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.update.Product;

public class CustomInstallHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void enableIssuesTheFourCommandsSilentlyAndDisableUnregisters() throws Exception {
		// Product copies 001_installer-1.0.jar from ../001_installer/target into the feature
		// folder, so that jar must be built first.
		Product product = new Product(folder.getRoot(), "001_installer").feature("1.0.0");
		product.addSite();
		String bridge = "\"" + product.cdaPlugin + "/bridge/";
		// The child JVM runs with user.home set to the product top, so log() reads the log that
		// this enable run wrote.
		String enabled = product.log();
		assertInOrder(enabled, "Executing : '" + bridge + "registerJavaVM\" /s CDA_COM_JVM \"" + product.top + "/eclipse/jre/bin/classic/jvm.dll\"",
			"Executing : '" + bridge + "registertypelibrary\" /s " + bridge + "CDA_COM.tlb\"'",
			"Executing : '" + bridge + "registerjavaclass\" /s CDA_COM.Session {09FF0C89-09CA-4bd8-88A9-B7E0D350D7F5} com.ibm.uspm.cda.client.rjcb.impl.SessionStub CDA_COM_JVM'",
			"Executing : 'regsvr32 /s " + bridge + "CDA_COMBridge.dll\"'");

		product.set("disable", "1.0.0");
		// The log only grows, so cutting it at the enable log's length leaves just the lines from
		// the disable run.
		String disabled = product.log().substring(enabled.length());
		assertInOrder(disabled, "Executing : '" + bridge + "registerJavaVM\" /u /s CDA_COM_JVM",
			"Executing : '" + bridge + "registertypelibrary\" /u /s ",
			"Executing : '" + bridge + "registerjavaclass\" /u /s CDA_COM.Session",
			"Executing : 'regsvr32 /u /s ");
	}

	@Test
	public void pluginLocationNeedsExactlyOneProductFolder() throws Exception {
		CustomInstallHandler handler = new CustomInstallHandler();
		String top = folder.getRoot().getPath();
		folder.newFolder("rsa");
		// With rsa as the only product folder, its plugins path is returned even though no p
		// folder exists there.
		assertEquals(top + "/rsa/eclipse/plugins/p", handler.getPluginInstallLocation(top, "p"));
		folder.newFolder("rsm");
		// A second product folder with neither holding p leaves no single answer, and null comes
		// back.
		assertNull(handler.getPluginInstallLocation(top, "p"));
	}

	@Test
	public void installAssistantMainOpensTheLogThatDebugOutWrites() throws Exception {
		// This is the real home of the test JVM, not the temporary folder; deleting the log first
		// makes the exists check prove that main created it.
		File log = new File(System.getProperty("user.home"), "sodaInstallerLog.txt");
		log.delete();
		InstallAssistant.main(new String[0]);
		assertTrue(log.exists());
		InstallAssistant.DebugOut("a line for the log");
		// DebugOut ends each line with CR LF whatever the platform.
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("a line for the log\r\n"));
	}

	private static void assertInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			// Each search starts where the previous part matched, so parts must appear in the
			// given order; a part found at the same index as the one before it also counts.
			at = text.indexOf(part, at);
			assertTrue("missing in order: " + part + "\nin:\n" + text, at >= 0);
		}
	}
}
