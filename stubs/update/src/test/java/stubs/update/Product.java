package stubs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper for the installer parts: lays out a product as the README does (TOP/eclipse, a site
 * TOP/rsa/eclipse with the CDA plug-in folder) and runs the launcher stand-in there in a child JVM,
 * with TOP as the user's home. Parts' jars and the launcher are found in the modules' target folders.
 */
public class Product {

	public final File top;
	public final File site;
	public final String cdaPlugin;
	private final String[] parts;

	public Product(File top, String... parts) {
		this.top = top;
		this.parts = parts;
		site = new File(top, "rsa/eclipse");
		cdaPlugin = new File(site, "plugins/com.ibm.uspm.cda_1.0.0").getPath();
		new File(top, "eclipse").mkdirs();
		new File(cdaPlugin).mkdirs();
	}

	/** Adds feature com.example.soda at this version, whose install handler comes from the parts' jars. */
	public Product feature(String version) throws IOException {
		File folder = new File(site, "features/com.example.soda_" + version);
		folder.mkdirs();
		new File(site, ".eclipseextension").createNewFile();
		StringBuilder library = new StringBuilder();
		for (String part : parts) {
			String jar = part + "-1.0.jar";
			Files.copy(new File("../" + part + "/target/" + jar).toPath(), new File(folder, jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
			library.append(library.length() == 0 ? "" : ",").append(jar);
		}
		Files.write(new File(folder, "feature.xml").toPath(), ("<feature id=\"com.example.soda\" label=\"Bridge registration\" version=\"" + version + "\">\n"
			+ "  <license>Sample licence.</license>\n"
			+ "  <install-handler library=\"" + library + "\" handler=\"com.ibm.soda.installer.CustomInstallHandler\"/>\n"
			+ "  <plugin id=\"com.ibm.uspm.cda\" version=\"1.0.0\"/>\n"
			+ "</feature>\n").getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Runs the launcher with the update manager's command line; returns what it printed. */
	public String run(String... command) throws Exception {
		String[] line = new String[command.length + 4];
		line[0] = System.getProperty("java.home") + "/bin/java";
		line[1] = "-Duser.home=" + top;
		line[2] = "-jar";
		line[3] = new File("../stubs/update/target/update-stub-1.0.jar").getAbsolutePath();
		System.arraycopy(command, 0, line, 4, command.length);
		Process process = new ProcessBuilder(line).directory(new File(top, "eclipse")).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	public String addSite() throws Exception {
		return run("-command", "addSite", "-from", site.getPath());
	}

	/** command is enable or disable. */
	public String set(String command, String version) throws Exception {
		return run("-command", command, "-featureId", "com.example.soda", "-version", version, "-to", site.getPath());
	}

	public String log() throws IOException {
		return new String(Files.readAllBytes(new File(top, "sodaInstallerLog.txt").toPath()), StandardCharsets.UTF_8);
	}

	/** The four RJCB register calls of the 002 and 003 handlers. */
	public void assertRegistered(String output) {
		String bridge = cdaPlugin + "/bridge/";
		assertContains(output, "RJCB registerDllServer[" + bridge + "CDA_COMBridge.dll]",
			"RJCB registerTypeLibrary[" + bridge + "CDA_COM.tlb]",
			"RJCB registerJavaClass[CDA_COM.Session, {09FF0C89-09CA-4bd8-88A9-B7E0D350D7F5}, com.ibm.uspm.cda.client.rjcb.impl.SessionStub, CDA_COM_JVM, null]",
			"RJCB registerJavaVM[CDA_COM_JVM, " + top + "/eclipse/jre/bin/classic/jvm.dll, [-DCDA_DIRECTORY=\"" + cdaPlugin + "\", -DRJCB_TRACE, -Djava.class.path=\"" + cdaPlugin + "/CDA_COM.jar:");
	}

	public void assertUnregistered(String output) {
		String bridge = cdaPlugin + "/bridge/";
		assertContains(output, "RJCB unregisterDllServer[" + bridge + "CDA_COMBridge.dll]",
			"RJCB unregisterTypeLibrary[" + bridge + "CDA_COM.tlb]",
			"RJCB unregisterJavaClass[CDA_COM.Session]",
			"RJCB unregisterJavaVM[CDA_COM_JVM]");
	}

	public static void assertContains(String output, String... lines) {
		for (String line : lines) {
			assertTrue("missing: " + line + "\nin:\n" + output, output.contains(line));
		}
	}
}
