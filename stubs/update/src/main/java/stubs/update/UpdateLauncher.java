/*
 * Stand-in for the Eclipse launcher of the host product. It starts the served Equinox framework
 * with the served update manager's bundles and the RJCB stand-in bundle from its own class path,
 * and hands its arguments to the update manager's own command line
 * (StandaloneUpdateApplication). Run it from the product's eclipse folder.
 */
package stubs.update;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.update.standalone.StandaloneUpdateApplication;

public class UpdateLauncher {

	// One class of each served bundle, and whether the bundle is started.
	private static final Object[][] BUNDLES = {
		{ org.eclipse.core.runtime.IStatus.class, "@start" },
		{ org.eclipse.core.runtime.IExtensionRegistry.class, "@start" },
		{ org.eclipse.core.runtime.jobs.Job.class, "" },
		{ org.eclipse.core.runtime.preferences.IEclipsePreferences.class, "" },
		{ org.eclipse.core.runtime.content.IContentType.class, "" },
		{ org.eclipse.equinox.app.IApplication.class, "" },
		{ org.eclipse.core.runtime.Platform.class, "@start" },
		{ org.eclipse.core.net.proxy.IProxyData.class, "" },
		{ org.eclipse.update.configurator.ConfiguratorUtils.class, "@start" },
		{ org.eclipse.update.core.SiteManager.class, "@start" },
		// the RJCB stand-in bundle; started, so that Platform.getBundle finds it resolved
		{ com.ibm.rjcb.RJCBInstallUtilities.class, "@start" },
	};

	public static void main(String[] args) throws Exception {
		StringBuilder bundles = new StringBuilder();
		for (Object[] bundle : BUNDLES) {
			bundles.append(bundles.length() == 0 ? "" : ",").append(location((Class<?>) bundle[0])).append(bundle[1]);
		}
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.install.area", new File("").getAbsoluteFile().toURI().toString());
		properties.put("osgi.configuration.area", new File("configuration").getAbsoluteFile().toURI().toString());
		properties.put("osgi.parentClassloader", "app");
		properties.put("org.osgi.framework.bootdelegation", "*");
		properties.put("osgi.bundles", bundles.toString());
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.startup(new String[0], null);
		Object result = new StandaloneUpdateApplication().run(args);
		EclipseStarter.shutdown();
		System.exit(((Integer) result).intValue());
	}

	private static String location(Class<?> type) {
		return "reference:" + type.getProtectionDomain().getCodeSource().getLocation();
	}
}
