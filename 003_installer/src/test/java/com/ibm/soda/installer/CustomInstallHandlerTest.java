/*
 * Runs the 002 test cases against the 003 handler. Here the feature carries both the 003 and 002
 * jars, and adds a case where the CDA plugin folder is missing: then registration is refused and
 * no RJCB register call is made.
 */
package com.ibm.soda.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	public void enableRegistersTheBridgeAndDisableUnregistersIt() throws Exception {
		// Both jars are copied into the feature folder and listed together as the install
		// handler's library.
		Product product = new Product(folder.getRoot(), "003_installer", "002_installer").feature("1.0.0");
		product.assertRegistered(product.addSite());
		product.assertUnregistered(product.set("disable", "1.0.0"));
	}

	@Test
	public void newerConfiguredVersionStopsTheRegistration() throws Exception {
		Product product = new Product(folder.getRoot(), "003_installer", "002_installer").feature("1.0.0").feature("2.0.0");
		product.addSite();
		String output = product.set("enable", "1.0.0");
		assertTrue(output, output.contains("installation is aborted"));
		assertFalse(output, output.contains("RJCB"));
	}

	@Test
	public void missingCdaPluginFolderStopsTheRegistration() throws Exception {
		Product product = new Product(folder.getRoot(), "003_installer", "002_installer").feature("1.0.0");
		// Product created this folder empty, so File.delete can remove it.
		new File(product.cdaPlugin).delete();
		String output = product.addSite();
		assertTrue(output, output.contains("CDA_COM bridge registration was not performed"));
		// Only register calls are ruled out; "RJCB register" does not match an unregister line.
		assertFalse(output, output.contains("RJCB register"));
	}

	@Test
	public void pluginLocationPicksTheProductFolderThatHoldsThePlugin() throws Exception {
		CustomInstallHandler handler = new CustomInstallHandler();
		String top = folder.getRoot().getPath();
		folder.newFolder("rsa");
		assertEquals(top + "/rsa/eclipse/plugins/p", handler.getPluginInstallLocation(top, "p"));
		folder.newFolder("rsm");
		assertNull(handler.getPluginInstallLocation(top, "p"));
		// With p under rsm, that folder wins over the empty rsa folder.
		folder.newFolder("rsm", "eclipse", "plugins", "p");
		assertEquals(top + "/rsm/eclipse/plugins/p", handler.getPluginInstallLocation(top, "p"));
	}

	@Test
	public void withoutTheRJCBBundleNothingIsCalled() {
		// No RJCB bundle runs in the test JVM, so the proxy returns false.
		assertFalse(new RJCBProxy().callMethod("registerDllServer", new Object[] {"bridge.dll"}));
	}
}
