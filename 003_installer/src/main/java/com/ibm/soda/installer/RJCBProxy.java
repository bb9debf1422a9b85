package com.ibm.soda.installer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Reaches RJCBInstallUtilities by reflection so this plug-in needs no compile-time link to the
 * RJCB core plug-in.
 */
public class RJCBProxy
{
	private static final String RJCB_CORE_PLUGIN_ID = "com.ibm.xtools.rjcb.core";
	
	// Bundle for the RJCB core plug-in
	private Bundle rjcbBundle = null;
	// Class that performs installation utilities
	private Class rjcbInstallUtilities = null;
	// Name of class that performs installation utilities
	private static final String RJCBInstallUtilitiesClassname = "com.ibm.rjcb.RJCBInstallUtilities";
	
	public RJCBProxy()
	{
		initialize();
	}

	/**
	 * A missing bundle makes loadClass throw on null; both fields are then cleared so later calls
	 * do nothing.
	 */
	private void initialize()
	{
		try
		{
			// Find the location of the RJCB core plug-in
			rjcbBundle = Platform.getBundle(RJCB_CORE_PLUGIN_ID);
			// Load the RJCB installation utility class from the RJCB core plug-in
			rjcbInstallUtilities = rjcbBundle.loadClass(RJCBInstallUtilitiesClassname);
		}
		catch(Exception E)
		{
			rjcbBundle = null;
			rjcbInstallUtilities = null;
			InstallAssistant.DebugOut("SoDA custom install handler could not load the RJCB utilities class: " + E.getMessage());
		}
	}

	/**
	 * Returns true only when a static method matching name and argument count was invoked;
	 * failures are logged, not thrown.
	 */
	public boolean callMethod(String methodName, Object[] args)
	{
		boolean callWasMade = false;
		
		if (rjcbInstallUtilities != null) {
			try {
				Method method = null;
				
				int numParams = args.length;
				// Get installation utility methods from installation utility class
				Method[] methods = rjcbInstallUtilities.getDeclaredMethods();
				// Step through installation utility methods to find the one requested
				for (int i = 0; i < methods.length && method == null; i++) {
					// Compare method name, then number of parameters
					// Other argument checking may be needed if the private interface affecting this need to be made public
					// Also, for this application, return value doesn't matter (always void)
					if (methods[i].getName().equals(methodName) &&
					    methods[i].getParameterTypes().length == numParams) {
						method = methods[i];
					}
				}
				
				// Call installation utility method if found
				if (method != null) {
					// Null target because the utility methods are static.
					method.invoke(null, args);
					// Inidcate that the call was succesful
					callWasMade = true;
				}
			}
			catch(Exception E)
			{
				InstallAssistant.DebugOut("SoDA custom install handler could find RJCBInstallUtilities." + methodName + "  Exception=" + E.getMessage());
			}
		}

		return callWasMade;
	}
	
    /**
     * Gets the plug-in path for the RJCB plug-in.
     */
	public String getPluginDir()  {
		String result = null;

		try {
			if (rjcbBundle != null) {
				// asLocalURL yields a file URL for the bundle root so it can be turned into a disk
				// path.
				URL url = Platform.asLocalURL(rjcbBundle.getEntry("/"));
				result = new File(url.getFile()).getAbsolutePath();
				InstallAssistant.DebugOut("com.ibm.xtools.rjcb.core plugin is located in: " + result);
			}
			else {
				InstallAssistant.DebugOut("Unable to locate bundle for: com.ibm.xtools.rjcb.core");
			}
		} catch(Exception e) {
			InstallAssistant.DebugOut("Exception during getRJCBPluginLocation(): " + e);
		}
		
		return result;
	}
}
