/*
 * Calls the static registration methods of the RJCB core bundle's RJCBInstallUtilities class
 * through reflection. The constructor looks up the bundle and loads the class once. callMethod
 * finds a declared method by name and argument count and invokes it with no receiver, and
 * getPluginDir reports the bundle root as a local path. When the lookup fails, both fields stay
 * null, so callMethod returns false and getPluginDir returns null.
 */
package com.ibm.soda.installer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class RJCBProxy {
	// TODO - should this plugin-id be made a public constant?
	private static final String RJCB_CORE_PLUGIN_ID = "com.ibm.xtools.rjcb.core";
	private Bundle rjcbBundle = null;
	private Class rjcbInstallUtilities = null;
	
	private static final String RJCBInstallUtilitiesClassname = "com.ibm.rjcb.RJCBInstallUtilities";

	public RJCBProxy() {
		initialize();
	}
	
	private void initialize() {
		try {
			rjcbBundle = Platform.getBundle(RJCB_CORE_PLUGIN_ID); //$NON-NLS-1$
			// Platform.getBundle returns null when the bundle is absent; the resulting
			// NullPointerException is caught below and leaves both fields null.
			rjcbInstallUtilities = rjcbBundle.loadClass(RJCBInstallUtilitiesClassname);
		} catch (Exception e) {
			rjcbBundle = null;
			rjcbInstallUtilities = null;
			InstallAssistant.DebugOut("SoDA custom install handler could not load the RJCB utilities class: " + e.getMessage());
		}
	}
	
	/**
	 * The first declared method whose name and parameter count match is used; parameter types are
	 * not compared. It returns true only when invoke completes without throwing.
	 */
	public boolean callMethod (String methodName, Object[] args) {
		
		boolean callWasMade = false;
		if (rjcbInstallUtilities != null) {
			try {
				Method method = null;
				int numParams = args.length;
				Method[] methods = rjcbInstallUtilities.getDeclaredMethods();
				for (int i=0; i < methods.length && method==null; i++) {
					if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length==numParams) {
						method = methods[i];
					}
				}
				if (method != null) {
					method.invoke(null,args);
					callWasMade = true;
				}
			} catch (Exception e) {
				InstallAssistant.DebugOut("SoDA custom install handler could find RJCBInstallUtilities." + methodName + "  Exception=" + e.getMessage());
			}			
		}
		
		return callWasMade;
	}
	
	// Return the install location of the RJCB plug-in
	public String getPluginDir() {
		String result = null;
		try {
			if (rjcbBundle != null) {
				// asLocalURL turns the bundle's root entry into a file: URL, so getFile yields a
				// filesystem path.
				URL url = Platform.asLocalURL(rjcbBundle.getEntry("/"));
				result = new File(url.getFile()).getAbsolutePath();
				InstallAssistant.DebugOut("com.ibm.xtools.rjcb.core plugin is located in: " + result);
			} else {
				InstallAssistant.DebugOut("Unable to locate bundle for: " + RJCB_CORE_PLUGIN_ID);
			}
		}catch (Exception e) {
			InstallAssistant.DebugOut("Exception during getRJCBPluginLocation(): " + e);
		}
		return result;
	}


}
