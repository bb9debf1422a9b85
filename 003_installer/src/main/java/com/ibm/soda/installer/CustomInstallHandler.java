package com.ibm.soda.installer;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IInstallHandlerEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * Update-manager install handler that registers the CDA COM bridge with the Windows registry
 * through the RJCB utilities when the feature is installed or configured, and unregisters it on
 * unconfigure.
 */
public class CustomInstallHandler extends BaseInstallHandler 
{	 
	/**
	 * Cleared by initialize when a newer configured version exists, and by path lookups that fail;
	 * every lifecycle callback checks it before touching the registry.
	 */
	private boolean _proceedInstallation = true;
	/**
	 * Stays empty when the feature carries no USPM CDA plug-in, which makes the plug-in path end
	 * in the plugins folder itself.
	 */
	private String _pluginName = "";
	private IPluginEntry[] _plugins = new IPluginEntry[0];
	private InstallAssistant _assistant = null;
	private RJCBProxy rjcbProxy = null;
	private String featureInstallDirectory = null;
	
	// Unique identifier for the USPM plug-in used by CDA
	private static final String USPM_CDA_PLUGIN_ID = "com.ibm.uspm.cda";
	
	/**
	 * Bit flags, so a folder holding both products yields PRODUCT_RSA | PRODUCT_RSM (3).
	 */
	public static final int PRODUCT_UNKNOWN = 0x0;
	public static final int PRODUCT_RSM = 0x1;
	public static final int PRODUCT_RSA = 0x2;
	
	// Product kind segment  
	private static final String SEGMENT_RSA = "rsa";	
	private static final String SEGMENT_RSM = "rsm";
	
	public CustomInstallHandler()
	{
		super();
		_assistant = new InstallAssistant();
		rjcbProxy = new RJCBProxy();
	}
	
	public void initialize( int installType, IFeature featureToInstall, IInstallHandlerEntry installHandlerEntry, InstallMonitor monitor )
		throws CoreException
	{
		super.initialize( installType, featureToInstall, installHandlerEntry, monitor );
		// Capture an array of plugins belonging to this installation
		_plugins = featureToInstall.getPluginEntries();
		// Assume that we do want to install (until we have a good reason not to for sure)
		_proceedInstallation = true;
		
		InstallAssistant.DebugOut(".... <Initialize() is called.");
		IPluginEntry plugin;
		String id;
		// Get the USPM CDA plugin from the array of plugins
		for (int i = 0; i < _plugins.length; i++) {
			plugin = _plugins[i];
		    id = plugin.getVersionedIdentifier().getIdentifier();
			
		    if (id.equals(USPM_CDA_PLUGIN_ID)) {
				// The versioned form (id plus version) is kept because the plug-in folder on disk
				// carries the version in its name.
				_pluginName = plugin.getVersionedIdentifier().toString();
		    }
		}
		// Get the feature or any additional features 
		// that may have been installed. Verifying whether the new feature being installed 
		// is a newer version than the ones that have already been installed.
	    VersionedIdentifier featureVid = featureToInstall.getVersionedIdentifier();
		// Only configured copies are compared; the feature being installed has the same identifier
		// and may appear in this list.
		IFeature[] allFeatures = getInstalledFeatures(featureVid, true);
		if (allFeatures != null) 
		{
			IFeature curFeature = null;
			VersionedIdentifier candidateVid = null;
			String v = "0.0.0";
			
			InstallAssistant.DebugOut(".... <Feature " + featureToInstall.getLabel() + " has " + allFeatures.length + " versions installed and configured");
			// Verifying each iteration of the feature against the set of versions
			// that have already been deployed into an installation image. If it
			// is later then we obviously do not wish to continue (set to 'step out' mode).
			for (int j=0; j < allFeatures.length; j++)
			{
				curFeature = allFeatures[j];
				candidateVid = curFeature.getVersionedIdentifier();
				v = curFeature.getVersionedIdentifier().getVersion().toString();
				InstallAssistant.DebugOut(".......... found version: " + v);
				
				// Strictly greater, so an equal version already present does not stop the install.
				if ( candidateVid.getVersion().isGreaterThan(featureVid.getVersion()) )
				{
					InstallAssistant.DebugOut("**************** installation is aborted. The reason is that newer feature is already installed! ***********");
					_proceedInstallation = false;
					break;
				}
			}	
		}
		// Set here and again in completeInstall, because the site location is only final once
		// content has been consumed.
		featureInstallDirectory = getEclipsePath(featureToInstall);
	}
	
	public void doInstall()
	{			
		InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		performInstallAction(true);
	}
	
	public void doUnInstall()	
	{	
		InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  UN-INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		performInstallAction(false);
	}
	
	/**
	 * Install registers DLL, type library, Java class and JVM profile in that order; uninstall
	 * removes them in the same order. Any exception stops the remaining steps and is only printed.
	 */
	private void performInstallAction(boolean bInstall)
	{
		// Now proceed to install the bridge, Java JVM Profile and load/unload .tlb 
		// file within the Windows System registry.
		try
		{
			// Used only to build the jvm.dll path below.
			String topDirectory = _assistant.getProductTopDirectory();
			// Get the path to the CDA plug-in
			String cdaPluginDir = getPluginInstallLocation(bInstall, _pluginName);
            // Get the path to the RJCB plug-in
			String rjcbPluginDir = rjcbProxy.getPluginDir();
			
			if (cdaPluginDir != null && rjcbPluginDir != null) {
				String bridgePath = cdaPluginDir + File.separator + "bridge";
				String bridgeDll  = bridgePath  + File.separator + "CDA_COMBridge.dll";
				String bridgeTlb  = bridgePath  + File.separator + "CDA_COM.tlb";
				// The same JVM id ties the Java class registration to the JVM profile and is the
				// key used to unregister it.
				String jvmId            = "CDA_COM_JVM";
				String javaClassProgId  = "CDA_COM.Session";
				
				if (bInstall) {
					// Calling RJCBInstallUtilities to register the DLL (bridge) in
					// the Windows registry.
					Object[] regDllArgs = { bridgeDll };
					rjcbProxy.callMethod("registerDllServer", regDllArgs);
					// Call to RJCBInstallUtilities to load/register the .tlb handleing the
					// exchange between the DLL bridge and the CDA session.
					Object[] regTlbArgs = { bridgeTlb };
					rjcbProxy.callMethod("registerTypeLibrary", regTlbArgs);
			 	    // Calling RJCBInstallUtilities to register the Java session class
					String javaClassId      = "{09FF0C89-09CA-4bd8-88A9-B7E0D350D7F5}";
					String javaClassName    = "com.ibm.uspm.cda.client.rjcb.impl.SessionStub";
					// The trailing null fills the fifth parameter, since callMethod picks the
					// method by name and argument count only.
					Object[] regJavaClassArgs = { javaClassProgId, javaClassId, javaClassName, jvmId, null };
				    rjcbProxy.callMethod("registerJavaClass", regJavaClassArgs);
						
				    // Calling RJCBInstallUtilities to register the JVM profile
					String jvmDll           = topDirectory + File.separator + "eclipse" + File.separator + "jre" + File.separator + "bin" + File.separator + "classic" + File.separator + "jvm.dll";
					String optCdaDirectory  = "-DCDA_DIRECTORY=\"" + cdaPluginDir + "\"";
					String optRjcbTrace     = "-DRJCB_TRACE";
					// The class path is quoted and ends with a separator before the closing quote.
					String optJvmClasspath  = "-Djava.class.path=\"" + cdaPluginDir + File.separator + "CDA_COM.jar" + File.pathSeparator 
					                                                 + rjcbPluginDir + File.separator + "rjcbrt.jar" 
					                                                 + File.pathSeparator 
					                                                 + cdaPluginDir + File.separator + "CommonDataAccess.jar" 
					                                                 + File.pathSeparator 
					                                                 + cdaPluginDir + File.separator + "CDAClient.jar" 
					                                                 + File.pathSeparator 
					                                                 + cdaPluginDir + File.separator + "CDAUtilities.jar" + File.pathSeparator 
					                                                 + "\"";
					String options[] = { optCdaDirectory, optRjcbTrace, optJvmClasspath };
					Object[] regJavaVMArgs = { jvmId, jvmDll, options };
				    rjcbProxy.callMethod("registerJavaVM", regJavaVMArgs);
				}
				else { // !bInstall
				    // Calling RJCBInstallUtilities to unregister the DLL bridge
				    Object[] unregDllArgs = { bridgeDll };
				    rjcbProxy.callMethod("unregisterDllServer", unregDllArgs);
					// Call to RJCBInstallUtilities to un-install (unregister) the bridging .tlb
				    Object[] unregTlbArgs = { bridgeTlb };
				    rjcbProxy.callMethod("unregisterTypeLibrary", unregTlbArgs);
				    // Calling RJCBInstallUtilities to unregister the Java session class
				    Object[] unregJavaClassArgs = { javaClassProgId };
					// Unregistering the class needs only the ProgID, not the class id.
					rjcbProxy.callMethod("unregisterJavaClass", unregJavaClassArgs);
				    // Calling RJCBInstallUtilities to unregister the JVM profile
					Object[] unregJavaVMArgs = { jvmId };
				    rjcbProxy.callMethod("unregisterJavaVM", unregJavaVMArgs);
				}
			}
			else {
				InstallAssistant.DebugOut("SoDA custom install handler could find either the CDA or RJCB plug-ins. CDA_COM bridge registration was not performed.");
			}
		}
		catch(Exception  E)
		{
			E.printStackTrace();
		}
	}
	
	/**
	 * Returns the install location for the plugin whose id is equal to the given
	 * one, below the feature's install directory. If that location does not
	 * exist, the installation is marked as not to be performed and null is returned.
	 */
	public String getPluginInstallLocation(boolean bInstall, String id) {
        String result = null;
        String startFolder = featureInstallDirectory;
        
        result = startFolder + File.separator + "plugins" + File.separator + id;
        File f = new File( result );
        
        if (!f.exists())
        {
        	_proceedInstallation = false;
        }
        InstallAssistant.DebugOut(".... <getPluginInstallLocation() path to Eclipse is : " + result);
		return f.exists() ? result : null;
	}
		
	/**
	 * This utility method determines the product and constructs the full path
	 * to the location of the plug-in install place. To switch to another installation
	 * location override this method.
	 */    
	public String getPluginInstallLocation(String startFolder, String id) {
		String result = null;
		
		InstallAssistant.DebugOut("Start folder for analysis: " + startFolder);
		// Create product kind segment
		String productSegment = null;
		
		// Determine the product from the folders below the start folder
		switch (getProductKind(startFolder)) {
		case PRODUCT_RSM:
			productSegment = SEGMENT_RSM;
			InstallAssistant.DebugOut("PRODUCT: RSM");
			break;			
		case PRODUCT_RSA:
			productSegment = SEGMENT_RSA;
			InstallAssistant.DebugOut("PRODUCT: RSA");
			break;
		// Both folders present: RSA is preferred when it holds the plug-in, otherwise RSM is
		// tried.
		case (PRODUCT_RSA | PRODUCT_RSM):
			// Check whether the plugin is installed under RSA, then under RSM
			result = startFolder + File.separator + SEGMENT_RSA + File.separator + "eclipse" + File.separator + "plugins" + File.separator + id;
			File f = new File( result );
			if (f.exists()) {
				productSegment = SEGMENT_RSA;
				InstallAssistant.DebugOut("PRODUCT: RSA");
			}
			else {
				result = startFolder + File.separator + SEGMENT_RSM + File.separator + "eclipse" + File.separator + "plugins" + File.separator + id;
				f = new File( result );
				if (f.exists()) {
					productSegment = SEGMENT_RSM;
					InstallAssistant.DebugOut("PRODUCT: RSM");
				}
				else {
					InstallAssistant.DebugOut("PRODUCT: unable to determine. Neither RSA nor RSM although both directories exist none of them has SoDA plugins");
					result = null;
				}
			}
			break;
		default:
			productSegment = null;
			InstallAssistant.DebugOut("PRODUCT: unable to determine");
			break;			
		}

		// Rebuilds the same path for the chosen segment, so the combined case ends with an
		// identical result.
		if (productSegment != null) {
			result = startFolder + File.separator + productSegment + File.separator + "eclipse" + File.separator + "plugins" + File.separator + id;
		}

		InstallAssistant.DebugOut("Full path to the plugin install location: " + result);        
		
		return result; 
	}
	
	//------------------------------------------------------------
	//  public int getProductKind()
	//
	//  This methods detects the product kind, and returns it.
	//
	//  Returns: PRODUCT_RSM, PRODUCT_RSA, both combined,
	//            or PRODUCT_UNKNOWN
	//------------------------------------------------------------
	public int getProductKind(String productPath)
	{
		int kind = PRODUCT_UNKNOWN;
		File f = new File(productPath);
		// The filter tests the listed parent directory, not each entry, so plain files named rsa
		// or rsm are counted too.
		String[] folders = f.list(new FilenameFilter() {
		public boolean accept(File dir, String name) {
			boolean bOk = false;
			if (dir.isDirectory())
				bOk = true;
			return bOk;
		}
		});
		
		// Look for product segments among the entries of the folder.
		if(folders != null && folders.length >= 1)
		{
			String folder = "";
			for(int i = 0; i < folders.length; i++)
			{
				folder = folders[i];
				if(folder.equals(SEGMENT_RSA))
				{
					kind |= PRODUCT_RSA;
				}
				else
					if(folder.equals(SEGMENT_RSM))
					{
						kind |= PRODUCT_RSM;
					}
			}
		}
		return kind;
	}
	
	/**
	 * Both installCompleted and configureCompleted run the registration, so a feature going
	 * through both registers twice.
	 */
	public void installCompleted(boolean success)
				throws CoreException
	{
	    if (_proceedInstallation && success) {
    	    InstallAssistant.DebugOut("**** INSTALL initiated on plugin:'" + _pluginName + "'");
		    doInstall();
		    InstallAssistant.DebugOut("*** INSTALL Completed on plugin: '" + _pluginName + "'");
	    }
	}
	
	public void configureCompleted(boolean success) 
	{
	    if (_proceedInstallation && success) {
    	    InstallAssistant.DebugOut("**** CONFIGURE initiated on plugin:'" + _pluginName + "'");
		    doInstall();
		    InstallAssistant.DebugOut("*** CONFIGURE Completed on plugin: '" + _pluginName + "'");
	    }
	}

	public void unconfigureInitiated()
	throws CoreException
	{
		try {
    	    if (_proceedInstallation) {
		        InstallAssistant.DebugOut("*** UN-CONFIGURE initiated on plugin: '" + _pluginName + "'");
		        doUnInstall();
		        InstallAssistant.DebugOut("*** UN-CONFIGURE Completed on plugin: '" + _pluginName + "'");
			}
		}
		catch(Exception E)
		{
			E.printStackTrace();
		}
	}
		
	/* This routine can return all versions of the installed feature.
	 * If onlyConfigured return only configured
	 */	
	public static IFeature[] getInstalledFeatures(VersionedIdentifier vid, boolean onlyConfigured) 
	{
		Vector features = new Vector();

		try
		{
		    // get local site
			ILocalSite localSite = SiteManager.getLocalSite();
			IInstallConfiguration config = localSite.getCurrentConfiguration();
			IConfiguredSite[] isites = config.getConfiguredSites();
	        
			String id = vid.getIdentifier();
			for (int i = 0; i < isites.length; i++) 
			{
				IConfiguredSite isite = isites[i];
				IFeature[] result = searchSite(id, isite, onlyConfigured);
				for (int j = 0; j < result.length; j++) 
				{
					IFeature installedFeature = result[j];
					features.add(installedFeature);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			InstallAssistant.DebugOut("Exception occurred during CustomInstallHandler.getInstalledFeatures: " + e);
		}

		// Typed array argument so the cast to IFeature[] holds.
		return (IFeature[]) features.toArray(new IFeature[features
				.size()]);
	}
	
	// While searching we can return all versions of the installed feature
	// found on the given site.
	public static IFeature[] searchSite(String featureId, IConfiguredSite site, boolean onlyConfigured)
		throws CoreException 
		{
			IFeatureReference[] references = null;
			if (onlyConfigured)
				references = site.getConfiguredFeatures();
			else
				references = site.getSite().getFeatureReferences();
				
			Vector result = new Vector();		
			for (int i = 0; i < references.length; i++) 
			{
				IFeature feature = references[i].getFeature(null); 
				String id = feature.getVersionedIdentifier().getIdentifier();
				if (featureId.equals(id)) 
				{
					result.add(feature);
				}
			}

			return (IFeature[]) result.toArray(new IFeature[result.size()]);
		}
	
	// Storing the path to eclipse folder
	public void completeInstall(IFeatureContentConsumer consumer)
			throws CoreException {
   	    super.completeInstall(consumer);
		featureInstallDirectory = getEclipsePath(consumer.getFeature());
	}
	
	private String getEclipsePath( IFeature f )
	{
	    String result = null;
		try
		{
			URL url = f.getSite().getURL();
		    // Uses the URL's file part directly, so escaped characters such as %20 are kept as
		    // written.
		    result = new File(url.getFile()).getAbsolutePath();
		    InstallAssistant.DebugOut(".... <getEclipsePath() [feature.getSite().getURL().getFile().toOSSTring()] : = " + result);
		}
		catch(Exception e)
		{
			InstallAssistant.DebugOut(".... <getEclipsePath(): unable to determine path to Eclipse.");
			// Without a path no plug-in folder can be located, so the registration is skipped.
			_proceedInstallation = false;
		}
  	    return result;
	}
	
}
