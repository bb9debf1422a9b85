package com.ibm.soda.installer;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.InstallMonitor;
import org.osgi.framework.Bundle;

/**
 * Install handler that registers (or unregisters) the CDA COM bridge of the com.ibm.uspm.cda plugin
 * when the feature is installed, configured or unconfigured.
 */
public class CustomInstallHandler extends BaseInstallHandler 
{	
	private boolean			_proceedInstallation = true;
	private String 			_featureName = "";			// name of the feature being install
	private String 			_pluginName = "";
	private String 			_pluginLocation = "";
	private IPluginEntry[]	_plugins = new IPluginEntry[0];
	private InstallAssistant _assistant = null;
	private final static String USPM_CDA_PLUGIN_ID = "com.ibm.uspm.cda";
	private final static String RJCB_CORE_PLUGIN_ID = "com.ibm.xtools.rjcb.core";

	public final static int PRODUCT_UNKNOWN = 0;
	public final static int PRODUCT_RSM = 1;
	public final static int PRODUCT_RSA = 2;
	
	private final static String SEGMENT_RSA = "rsa";
	private final static String SEGMENT_RSM = "rsm";
	
	public CustomInstallHandler() {
		super();
		_assistant = new InstallAssistant();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.update.core.IInstallHandler#initialize(int, org.eclipse.update.core.IFeature, org.eclipse.update.core.IInstallHandlerEntry, org.eclipse.update.core.InstallMonitor)
	 */
	public void initialize(int type, IFeature feature, IInstallHandlerEntry handlerEntry, InstallMonitor monitor) throws CoreException {
		super.initialize(type, feature, handlerEntry, monitor);
		_featureName = feature.getVersionedIdentifier().toString();
		_plugins = feature.getPluginEntries(); 
		// Reset on every initialize. No code in this class sets it to false, so the completion
		// callbacks below run whenever they report success.
		_proceedInstallation = true;
		
		for (int i=0;i<_plugins.length;i++)
		{
			IPluginEntry plugin = _plugins[i];
			String id = plugin.getVersionedIdentifier().getIdentifier();
			if (id.equals(USPM_CDA_PLUGIN_ID)) {
				// The versioned identifier string becomes the last segment of the plug-in folder
				// path. If the feature has no com.ibm.uspm.cda entry, the name stays empty.
				_pluginName = plugin.getVersionedIdentifier().toString();
				//ID is USPM_CDA so we re on the right feature
			}
		}
	}

	public void doInstall() {
		InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		performInstallAction(true);
	}
	
	public void doUnInstall() {
		InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  UN-INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");			
		performInstallAction(false);
	}

 	private void performInstallAction(boolean bInstall)
	{
 		//bInstall = true, -> install, bInstall = false -> un-install
 		String options = " /u /s ";
		// Install passes " /s " and uninstall passes " /u /s ". The surrounding spaces separate
		// the flags from the executable and from the next argument.
		if (bInstall)  options = " /s ";

		try
		{
			
		     // NOTE: There are 2 folders that must be set in the following command.
		     // -DCDA_DIRECTORY="C:\Program Files\IBM\SDP\plugins\com.ibm.uspm.cda"
			 // 		this is the folder path where the CDA plugin is located
		     // -Djava.class.path
		     // 		this is the jvm classpath needed to inclue all the CDA jars in the path
		    String topDirectory = _assistant.getProductTopDirectory();
			// This is null when getProductKind cannot choose between rsa and rsm; no command is run then.
			String pluginLocation = getPluginInstallLocation(topDirectory, _pluginName);
			if (pluginLocation == null) {
				InstallAssistant.DebugOut("SoDA custom install handler could not find the CDA plug-in. CDA_COM bridge registration was not performed.");
				return;
			}
			String bridgePath = pluginLocation + File.separator + "bridge";
			String jvmDllPath = topDirectory +
						        File.separator +
						        "eclipse" +
						        File.separator +
						        "jre" +
						        File.separator +
						        "bin" +
						        File.separator +
						        "classic" +
						        File.separator +
						        "jvm.dll";
			InstallAssistant.DebugOut("Path to JVM.DLL is: " + jvmDllPath);
 
		     //                          IMPORANT:  Note on the "java.class.path"
		     // 
		     //   When defining the -Djava.class.path be sure to have the various jar files on separate classpath
		     //   elements.
		    
 			 // 'getRJCBPluginLocation()' - retrieves the path to the rjcb.core plug-in; the result is only logged.
 			 getRJCBPluginLocation();
 			 
			 // The JVM is registered under the name CDA_COM_JVM, and the third command refers to
			 // that same name, so both must be changed together. Paths are quoted because the
			 // product folder may contain spaces.
			 String command =
			 "\"" + bridgePath + File.separator + "registerJavaVM\"" + options + "CDA_COM_JVM " + "\"" + jvmDllPath + "\" " +
			   "-DCDA_DIRECTORY=\"" + pluginLocation + "\" -DRJCB_TRACE " +  
		       "-Djava.class.path=\"" + pluginLocation + File.separator + "CDA_COM.jar" + File.pathSeparator +
		       bridgePath + File.separator + "rjcbrt.jar" + File.pathSeparator +
		       pluginLocation + File.separator + "CommonDataAccess.jar" + File.pathSeparator +
		       pluginLocation + File.separator + "CDAClient.jar" + File.pathSeparator +
		       pluginLocation + File.separator + "CDAUtilities.jar" + File.pathSeparator + "\"";
			InstallAssistant.DebugOut("###### First command: " );
			// The four steps run strictly in order, and each one waits for its process to exit. A
			// failing step is only logged, so the later steps still run.
			_assistant.executeCommand(command);
						
			command = "\"" + bridgePath + File.separator + "registertypelibrary\"" + options + "\"" + bridgePath + File.separator + "CDA_COM.tlb\"";			
			InstallAssistant.DebugOut("###### Second command: " );
			_assistant.executeCommand(command);
						
			command = "\"" + bridgePath + File.separator + "registerjavaclass\"" + options +"CDA_COM.Session {09FF0C89-09CA-4bd8-88A9-B7E0D350D7F5}"+
					" com.ibm.uspm.cda.client.rjcb.impl.SessionStub CDA_COM_JVM";
			InstallAssistant.DebugOut("###### Third command: " );
			_assistant.executeCommand(command);
		   
			// regsvr32 receives the same silent or unregister flags as the bridge tools.
			command = "regsvr32"+ options + "\"" + bridgePath + File.separator + "CDA_COMBridge.dll\"";
			InstallAssistant.DebugOut("###### Fourth command: " );
			_assistant.executeCommand(command);
		}
		catch(Exception E)
		{
			E.printStackTrace();
		}
	}
	
 	/*
 	 * Builds the install location of the plug-in below the product segment (rsa or rsm) of the start folder.
 	 */
 	public String getPluginInstallLocation(String startFolder, String id)
	{
 		// Stays null unless exactly one product segment is found.
 		String result = null;
 		InstallAssistant.DebugOut("Start folder for analysis: " + startFolder );
 		
 		String productSegment = null;
 		int productKind = getProductKind(startFolder);
 		switch (productKind)
 		{
 		case PRODUCT_RSM:
 			productSegment = SEGMENT_RSM;
 			InstallAssistant.DebugOut("PRODUCT: RSM");
 			break;
 		case PRODUCT_RSA:
 			productSegment = SEGMENT_RSA;
 			InstallAssistant.DebugOut("PRODUCT: RSA");
 			break;
 			
 		default:
 			InstallAssistant.DebugOut("PRODUCT: unable to determine");
 		}
 		if (productSegment != null)
 		{
			// For example, a start folder of C:\SDP with an rsa segment gives
			// C:\SDP\rsa\eclipse\plugins\<id>.
			result = startFolder + File.separator + productSegment + File.separator + 
 				"eclipse" + File.separator + "plugins" + File.separator + id;

 		}
		InstallAssistant.DebugOut("Full path to the plugin install location: " + result);
		return result;
	}


 	// Looks up the RJCB core bundle and returns the absolute path of its root folder, or null if not found.
 	public String getRJCBPluginLocation()
 	{
 		String result = null;
 		Bundle bundle = Platform.getBundle(RJCB_CORE_PLUGIN_ID);
 		try
 		{
			if (bundle != null)
			{
				// asLocalURL turns the bundle entry URL into a file URL, so getFile yields a
				// filesystem path.
				URL url = Platform.asLocalURL(bundle.getEntry("/"));
				result = (new File(url.getFile())).getAbsolutePath();
				InstallAssistant.DebugOut(RJCB_CORE_PLUGIN_ID + " plugin is located in: " + result);
			} else {
				InstallAssistant.DebugOut("Unable to locate bundle for: " + RJCB_CORE_PLUGIN_ID);
			}
 		} catch (Exception e)
 		{
 			InstallAssistant.DebugOut("Exception during getRJCBPluginLocation(): "  + e);
 		}
 		
 		return result;
 	}

	
	/*
	 * Given SDP will have plugins in various shapes, we need to determine the product.
	 * The RSA and RSM require certain segments in them.  If both segments are present,
	 * the product is unknown.
	 */
 	public int getProductKind(String productPath)
	{
		int kind = PRODUCT_UNKNOWN;
		File f = new File(productPath);
		String[] folders = f.list(
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					boolean bOk = false;
					if (dir.isDirectory()) bOk = true;
					return bOk;
				}
			}
		);
		// One rsa entry gives RSA, and one rsm entry gives RSM. Seeing both, in either order,
		// resets the kind to unknown and stops the scan. Other folder names are ignored.
		if (folders.length >= 1)
		{
			for (int i = 0; i< folders.length; i++)
			{
				String folder = folders[i];
				if (folder.equals(SEGMENT_RSA))
				{
					if (kind == PRODUCT_UNKNOWN) kind = PRODUCT_RSA;
					else if (kind != PRODUCT_RSA) {
						kind = PRODUCT_UNKNOWN;
						break;
					}
				}
				else if (folder.equals(SEGMENT_RSM))
				{
					if (kind == PRODUCT_UNKNOWN) kind = PRODUCT_RSM;
					else if (kind != PRODUCT_RSM) {
						kind = PRODUCT_UNKNOWN;
						break;
					}
				}
			}
		}
		return kind;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.update.core.BaseInstallHandler#installCompleted(boolean)
	 */	
	public void installCompleted(boolean success) throws CoreException 
	{
		// Install and configure both call doInstall, so registration can run twice for one
		// installation. The register commands are re-run each time.
		if (_proceedInstallation && success)
		{
			InstallAssistant.DebugOut("**** INSTALL initiated on plugin:'" + _pluginName + "'");
			doInstall();
			InstallAssistant.DebugOut("*** INSTALL Completed on plugin: '" + _pluginName + "'");
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.update.core.BaseInstallHandler#configureCompleted(boolean)
	 */	
	public void configureCompleted(boolean success)
	{
		if (_proceedInstallation && success)
		{
			InstallAssistant.DebugOut("**** CONFIGURE initiated on plugin:'" + _pluginName + "'");
			doInstall();
			InstallAssistant.DebugOut("*** CONFIGURE Completed on plugin: '" + _pluginName + "'");

		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.update.core.BaseInstallHandler#unconfigureInitiated()
	 */
	public void unconfigureInitiated() throws CoreException 
	{
			// Exceptions are caught here so that a failed unregistration does not abort the
			// unconfigure operation.
			if (_proceedInstallation)
			{
				//UnInstall or UnConfigure Initiated - do the un-install
				try
				{
					InstallAssistant.DebugOut("*** UN-CONFIGURE initiated on plugin: '" + _pluginName + "'");
					doUnInstall();
					InstallAssistant.DebugOut("*** UN-CONFIGURE Completed on plugin: '" + _pluginName + "'");			
				}
				catch(Exception E)
				{
					E.printStackTrace();
				}
			}
	}



}
