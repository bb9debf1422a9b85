/*
 * Registers a COM bridge for the com.ibm.uspm.cda plug-in through RJCB after its feature is
 * installed or configured, and removes that registration when the feature is unconfigured.
 * initialize records the CDA plug-in's versioned name and resolves the feature's site directory.
 * It also clears _proceedInstallation when a newer version of the same feature is already
 * configured. installCompleted, configureCompleted and unconfigureInitiated check that flag and
 * then call performInstallAction, which builds bridge, jar and JVM paths and hands them to
 * RJCBProxy's reflective calls. getProductKind and the two-argument getPluginInstallLocation map
 * an RSA/RSM folder layout to a plug-in path.
 */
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

public class CustomInstallHandler extends BaseInstallHandler {
	/**
	 * Set back to true on each initialize and cleared when a newer version is configured, when the
	 * site path cannot be read or when the CDA plug-in folder is missing. Every completion
	 * callback checks it before doing anything.
	 */
	private boolean      _proceedInstallation = true;
	/**
	 * Holds the CDA plug-in's versioned identifier in the id_version form that names its folder
	 * under plugins. It stays empty when the feature lists no com.ibm.uspm.cda plug-in.
	 */
	private String       _pluginName = "";
    private IPluginEntry _plugins[] = new IPluginEntry[0];
    private InstallAssistant _assistant = null;
    private RJCBProxy rjcbProxy = null;
    /**
     * Absolute path of the feature's site. initialize sets it and completeInstall overwrites it;
     * it is null when the site URL could not be read.
     */
    private String featureInstallDirectory = null;  
    
    // Required plug-in:
    private static final String USPM_CDA_PLUGIN_ID = "com.ibm.uspm.cda";
    
	// Product codes: 
	public static final int PRODUCT_UNKNOWN = 0;
	/**
	 * Bit flags, so getProductKind can OR them together; a folder holding both rsa and rsm gives
	 * 0x03.
	 */
	public static final int PRODUCT_RSM = 0x01;
	public static final int PRODUCT_RSA = 0x02;
	    
	// Names of folders in RAD/RSM distributions:
	private static final String SEGMENT_RSA = "rsa";
	private static final String SEGMENT_RSM = "rsm";

	/**
	 * _assistant is built first because InstallAssistant's constructor opens the log writer and
	 * turns on DebugOut, which RJCBProxy's constructor uses to report a failed bundle lookup.
	 */
	public CustomInstallHandler() {
		_assistant = new InstallAssistant();
		rjcbProxy = new RJCBProxy();
	}

    public void initialize(
    	int type,
        IFeature theFeature,
        IInstallHandlerEntry handlerEntry,
        InstallMonitor installMonitor)
        throws CoreException
    {
        super.initialize(type,theFeature,handlerEntry,installMonitor);

        _plugins = theFeature.getPluginEntries(); 
        // Reset here so that only checks made from this point on can stop the registration.
        _proceedInstallation = true;
        
	    InstallAssistant.DebugOut(".... <Initialize() is called.");        
		// If several entries carry the CDA id, the last one wins.
		for (int i = 0; i < _plugins.length; i++) {
			IPluginEntry plugin = _plugins[i]; 
			String id = plugin.getVersionedIdentifier().getIdentifier();
			if (id.equals(USPM_CDA_PLUGIN_ID)) {
				_pluginName = plugin.getVersionedIdentifier().toString();
			}
		} 

	    VersionedIdentifier ver = theFeature.getVersionedIdentifier();
	    // With search set to true, searchSite reads only configured features, so versions that sit
	    // on a site unconfigured do not block installation.
	    IFeature currentFeatures[] = getInstalledFeatures(ver, true);
	    
	    if (currentFeatures != null ){
	        InstallAssistant.DebugOut(".... <Feature "+theFeature.getLabel()+    //$NON-NLS-1$
	        		       " has "+ currentFeatures.length+" versions installed and configured"); //$NON-NLS-1$ //$NON-NLS-2$
	    	
			// Abort when a newer version of this feature is already installed
			for (int j = 0; j < currentFeatures.length; j++) {
			    IFeature curFeature = currentFeatures[j];
			    VersionedIdentifier v = curFeature.getVersionedIdentifier();
			    String vStr = curFeature.getVersionedIdentifier().getVersion().toString();
			    InstallAssistant.DebugOut(".......... found version: "+vStr); //$NON-NLS-1$
			    // Example: installing 2.0.0 while 2.1.0 is configured clears the flag. A
			    // configured 2.0.0 does not, because isGreaterThan is strict.
			    if (v.getVersion().isGreaterThan(ver.getVersion()) ) {
				    InstallAssistant.DebugOut("**************** installation is aborted. The reason is that newer feature is already installed! ***********");                  //$NON-NLS-1$
				    _proceedInstallation = false;
				    break;
			    }
			}
	    }
	    
	    // Resolved here as well as in completeInstall, so the path exists before any completion
	    // callback. A failure clears _proceedInstallation.
	    featureInstallDirectory = getEclipsePath(theFeature);
    } 
    
    public void doInstall() {
	    InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		performInstallAction(true);
    }

    public void doUnInstall() {
	    InstallAssistant.DebugOut("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~  UN-INSTALL HAS STARTED  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
    	performInstallAction(false);
    }
	
	/**
	 * Install registers the DLL server, the type library, the Java class mapping and the JVM, in
	 * that order; uninstall removes the same four by path, ProgID and JVM id. The boolean from
	 * each callMethod is not checked, so one step that does not run leaves the later steps going.
	 */
	private void performInstallAction (boolean bInstall) {
        try {
    		// Takes the working directory and drops a trailing "eclipse" segment; the result only
    		// feeds jvmDll.
    		String topDirectory = _assistant.getProductTopDirectory();      // product directory above eclipse
            // For example, with a site at /opt/x, this yields
            // /opt/x/plugins/com.ibm.uspm.cda_1.0.0, or null when that folder does not exist
            // (also when featureInstallDirectory is null).
            String cdaPluginDir = getPluginInstallLocation(bInstall, _pluginName);     // com.ibm.uspm.cda(dir)
            // Null when the RJCB bundle or its utilities class was not found when the proxy was
            // built.
            String rjcbPluginDir = rjcbProxy.getPluginDir();  // com.ibm.xtools.rjcb.core(dir)
            
            // Make sure we got a path for both the RJCB and CDA plug-ins:
            
            if (cdaPluginDir == null  ||  rjcbPluginDir == null) {
                // Write out an explanatory message:
			    InstallAssistant.DebugOut("SoDA custom install handler could find either the CDA or RJCB plug-ins. CDA_COM bridge registration was not performed.");
            } else {
	                // The DLL and the type library both sit in a "bridge" subfolder of the CDA
	                // plug-in.
	                String bridgePath = cdaPluginDir+File.separator+"bridge";
	                String bridgeDll = bridgePath+File.separator+"CDA_COMBridge.dll";	
	                String bridgeTlb = bridgePath+File.separator+"CDA_COM.tlb";
	                
	                // jvmId ties the class mapping to the JVM registration, and uninstall removes
	                // both by this name and by javaClassProgId.
	                final String jvmId            = "CDA_COM_JVM";
	                String javaClassProgId = "CDA_COM.Session";
	                
	                if (bInstall) {
		                // Register the bridge DLL:
		                
	                	Object[] regDllArgs;
	                	regDllArgs = new Object[] {bridgeDll};
	                	rjcbProxy.callMethod("registerDllServer", regDllArgs);

		                // Register the type library:
		                
	                	regDllArgs = new Object[] {bridgeTlb};
	                	rjcbProxy.callMethod("registerTypeLibrary", regDllArgs);
	                    
		                // Register the Java class mapping:
	                	
	                    // Ignore classID; always use same one
	                    String javaClassId = "{09FF0C89-09CA-4bd8-88A9-B7E0D350D7F5}";
		                
		                // RJCB maps the CDA_COM.Session ProgID to this Java class.
		                String javaClassName = "com.ibm.uspm.cda.client.rjcb.impl.SessionStub";
		                    	
		                // The trailing null fills a fifth argument. RJCBProxy picks the target
		                // method by name and argument count, so this array must have exactly as
		                // many entries as registerJavaClass has parameters.
		                Object[] regJavaClassArgs = new Object[] {javaClassProgId, javaClassId, javaClassName, jvmId, null};
		                rjcbProxy.callMethod("registerJavaClass", regJavaClassArgs);
		                    
		                // Register the JVM:
		                
		                String jvmDll = topDirectory          +
                                        File.separator        +
                                        "eclipse"             +
                                        File.separator        +
                                        "jre"                 +
                                        File.separator        +
                                        "bin"                 +
                                        File.separator        +
                                        "classic"             +
                                        File.separator        +
                                        "jvm.dll";
		                
		                // The path is quoted so that a plug-in folder with spaces stays one
		                // option.
		                String optCdaDirectory = "-DCDA_DIRECTORY=\""+cdaPluginDir+"\"";
		                
		                String optRjcbTrace = "-DRJCB_TRACE";
		
		                // On Windows, with cdaPluginDir C:\p\cda and rjcbPluginDir C:\p\rjcb, this
		                // yields
		                // -Djava.class.path="C:\p\cda\CDA_COM.jar;C:\p\rjcb\rjcbrt.jar;C:\p\cda\CommonDataAccess.jar;C:\p\cda\CDAClient.jar;C:\p\cda\CDAUtilities.jar;"
		                // with a path separator before the closing quote.
		                String optJvmClasspath = "-Djava.class.path=\""                   +
		                                         cdaPluginDir                             +
		                                         File.separator                           +
		                                         "CDA_COM.jar"                            +
		                                         File.pathSeparator                       +
		                                         rjcbPluginDir                               +
		                                         File.separator                           +
		                                         "rjcbrt.jar"                          +
		                                         File.pathSeparator                       +
		                                         cdaPluginDir                             +
		                                         File.separator                           +
		                                         "CommonDataAccess.jar"                   +
		                                         File.pathSeparator                       +
		                                         cdaPluginDir                             +
		                                         File.separator                           +
		                                         "CDAClient.jar"                          +
		                                         File.pathSeparator                       +
		                                         cdaPluginDir                             +
		                                         File.separator                           +
		                                         "CDAUtilities.jar"                       +
												 File.pathSeparator                       +
		                                         "\"";

		                String[] options = new String[]{optCdaDirectory, optRjcbTrace, optJvmClasspath};
		                
                			// The arguments are the JVM id, the jvm.dll under the product's
                			// eclipse/jre/bin/classic folder, and the three options.
                			Object[] regJavaVMArgs = new Object[] {jvmId, jvmDll, options};
		                rjcbProxy.callMethod("registerJavaVM", regJavaVMArgs);
	                } else {
	                	// Unregistration needs only the keys used at registration, so
	                	// topDirectory, the class name and the options play no part here.
	                	Object[] unregDllArgs;
	                	unregDllArgs = new Object[] {bridgeDll};
	                	rjcbProxy.callMethod("unregisterDllServer", unregDllArgs);
	                	
	                	unregDllArgs = new Object[] {bridgeTlb};
	                	rjcbProxy.callMethod("unregisterTypeLibrary", unregDllArgs);
	                	
	                	Object[] unregJavaClassArgs = new Object[] {javaClassProgId};
	                	rjcbProxy.callMethod("unregisterJavaClass", unregJavaClassArgs);
	                	
	                	Object[] unregJavaVMArgs = new Object[] {jvmId};
	                	rjcbProxy.callMethod("unregisterJavaVM", unregJavaVMArgs);
	                }
            }
        } catch (Exception E) {
    		// Any exception is printed and swallowed, so the update operation carries on even when
    		// registration stops partway.
    		E.printStackTrace();
        } 
	}
	
	 /**
	  * bInstall is not used. A missing directory clears _proceedInstallation and gives null, so
	  * the caller skips the registration.
	  */
	 public String getPluginInstallLocation(boolean bInstall, String id) {
        String result = null;  // final value
        String startFolder = featureInstallDirectory;  
        result = startFolder + File.separator + "plugins" + File.separator + id;
        
		File f = new File(result);
		if (!f.exists()) {
		    _proceedInstallation = false;
		}
		
       	 // The path is logged even when the folder is missing.
       	 InstallAssistant.DebugOut(".... <getPluginInstallLocation() path to Eclipse is : " +
      			    		               result);
        
		return f.exists() ? result : null;
	}

	/**************************************************************************
	 * Given starting location, product (RSM or RSA) and plug in ID - 
	 * returns full path - where given plug-in is expected to be installed
	 * If RAD and RSM both installed in the same directory - we need to
	 * determine actual RAD/RSM product being installed - then add required
	 * segment to parent location.
	 *************************************************************************/
	
	public String getPluginInstallLocation(String startFolder, String id) {
		String result = null;  // final value

		InstallAssistant.DebugOut("Start folder for analysis: " + startFolder); //$NON-NLS-1$

		String segment = null;
		// kind is the bitmask from getProductKind.
		int kind = getProductKind(startFolder);
		
		switch (kind) {
				case PRODUCT_RSM : segment = SEGMENT_RSM;
									InstallAssistant.DebugOut("PRODUCT: RSM");   //$NON-NLS-1$
							       	break;
				case PRODUCT_RSA : segment = SEGMENT_RSA;
								        InstallAssistant.DebugOut("PRODUCT: RSA");   //$NON-NLS-1$
								        break;
				// RSA is checked first, so when both folders contain the plug-in, RSA is chosen.
				case (PRODUCT_RSA | PRODUCT_RSM) : 
								   
								        // Both folders exist: pick the one that contains the plug-in
								      
								        result = startFolder + File.separator + SEGMENT_RSA + File.separator +
								        				       "eclipse" + File.separator + "plugins" + File.separator + id;								        
								        File f = new File(result);
										if (f.exists()) {
											segment = SEGMENT_RSA; 
									        InstallAssistant.DebugOut("PRODUCT: RSA" ); //$NON-NLS-1$
									        // This break leaves the switch; the code after it
									        // rebuilds the same path from segment.
									        break;
									    } else {
									    	result = startFolder + File.separator + SEGMENT_RSM + File.separator +
									    						     "eclipse" + File.separator + "plugins" + File.separator + id;	
									    	f = new File(result);
											if (f.exists()) {
									            segment = SEGMENT_RSM;
										        InstallAssistant.DebugOut("PRODUCT: RSM" ); //$NON-NLS-1$
										        break;
											} else {
										        InstallAssistant.DebugOut("PRODUCT: unable to determine. Neither RSA nor RSM although both directories exist none of them has SoDA plugins");   //$NON-NLS-1$
										        // segment is still null here, so the method returns
										        // null.
										        result = null;
											}
									    }
							   
								        break;
				default :			     InstallAssistant.DebugOut("PRODUCT: unable to determine");   //$NON-NLS-1$
								        break;			  
		}	
		
		// For a single product the path is built without checking that it exists. Example: a start
		// folder /opt/p holding only rsm gives /opt/p/rsm/eclipse/plugins/<id>.
		if (segment != null) {
			result = startFolder + File.separator + segment + File.separator +
							       "eclipse" + File.separator + "plugins" + File.separator + id;
		}
		
       	 InstallAssistant.DebugOut("Full path to the plugin install location: " +  //$NON-NLS-1$
					result);
		
        return result;
	}
	
	/***************************************
	 * Given a path 
	 * returns ID of two or less product 
	 * installations based on the directory
	 * structure.
	 * 
	 * Note: it is assumed that all cases 
	 * of RSA/RSM installation coexistence 
	 * are detectable based on the names of 
	 * the folders
	 *  
	 **************************************/
	public int getProductKind(final String theTopLevelLocation) {

		// f.list returns null when the path is not a readable directory, which leaves kind at
		// PRODUCT_UNKNOWN.
		File f = new File(theTopLevelLocation);
		
		// Prepare a list of first level the folders
		String[] names  = f.list(new FilenameFilter() {
			// Only subdirectories pass the filter, so a plain file named rsa or rsm does not
			// count.
			public boolean accept(File dir, String name) {
				
				boolean bOk = false;
				
				File f = new File(dir, name);
				if (f.isDirectory()) {
						bOk = true;
				}
				return bOk;
			}
		});
		
		int kind = PRODUCT_UNKNOWN;
		if (names != null && names.length >= 1) {
					
			for (int i = 0; i < names.length; i++){
				String name = names[i];
		        // The names are compared case-sensitively. Example: folders rsa, rsm and docs give
		        // 0x02 | 0x01 = 0x03, and docs is ignored.
		        if (name.equals(SEGMENT_RSA)) {
		           kind |= PRODUCT_RSA;
				} else if (name.equals(SEGMENT_RSM)) {
						 kind |= PRODUCT_RSM;
				} else {
					// maybe you need to extend list of the folders
				}
			}
	    }
		return kind;
	}
    
    public void installCompleted(boolean status)
        throws CoreException {
    	
    	// A false status means the install did not succeed, so nothing is registered.
    	if (_proceedInstallation && status) { 
    		InstallAssistant.DebugOut("**** INSTALL initiated on plugin:'"+_pluginName+"'");
    		doInstall();
    		InstallAssistant.DebugOut("*** INSTALL Completed on plugin: '" + _pluginName + "'"); 
    	}
    }
    
    /**
     * doInstall runs on both install and configure completion, so registration may happen twice.
     * Neither callback registers when status reports a failure.
     */
    public void configureCompleted(boolean status) {

    	if (_proceedInstallation && status) {
    		InstallAssistant.DebugOut("**** CONFIGURE initiated on plugin:'"+_pluginName+"'");
    		doInstall();
    		InstallAssistant.DebugOut("*** CONFIGURE Completed on plugin: '" + _pluginName + "'"); 
    	}	
    }
    
    public void unconfigureInitiated() 
        throws CoreException {

    	// The same flag gates removal, so a handler whose checks cleared it neither registers nor
    	// unregisters.
    	if (_proceedInstallation) {
    		try {
			    InstallAssistant.DebugOut("*** UN-CONFIGURE initiated on plugin: '"+ _pluginName + "'");			    		   
    			doUnInstall ();
    			InstallAssistant.DebugOut("*** UN-CONFIGURE Completed on plugin: '" + _pluginName  +
    					                  "'"); //$NON-NLS-1$ //$NON-NLS-2$    			

    		} catch (Exception E) {
    			E.printStackTrace();
    		}
    	}
    }
		
	/**
	 * Collects, from every configured site of the current configuration, the features whose
	 * identifier matches vid; the version in vid is ignored. Any exception ends the scan, and the
	 * features gathered so far are returned.
	 */
	public static IFeature[] getInstalledFeatures(VersionedIdentifier vid, boolean search) {
		Vector features = new Vector();
		try {
			ILocalSite localSite = SiteManager.getLocalSite();
			IInstallConfiguration config = localSite.getCurrentConfiguration();
			IConfiguredSite[] isites = config.getConfiguredSites();
			String id = vid.getIdentifier();
			for (int i = 0; i < isites.length; i++) {
				IConfiguredSite isite = isites[i];
				IFeature[] result = searchSite(id, isite, search);
				for (int j = 0; j < result.length; j++) {
					IFeature installedFeature = result[j];
					features.add(installedFeature);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			InstallAssistant.DebugOut("Exception occurred during CustomInstallHandler.getInstalledFeatures: " + e); //$NON-NLS-1$
		}
		return (IFeature[]) features.toArray(new IFeature[features.size()]);
	}
	
	/**
	 * With current set to true, only features configured on the site are read; with false, every
	 * feature the site references is read. Each reference is resolved with getFeature(null), that
	 * is with no progress monitor, and any CoreException propagates.
	 */
	public static IFeature[] searchSite(String featureId, IConfiguredSite site, boolean current) throws CoreException {
		IFeatureReference[] references = null;
		if (current)
			references = site.getConfiguredFeatures();
		else
			references = site.getSite().getFeatureReferences();
		Vector result = new Vector();
		for (int i = 0; i < references.length; i++) {
			IFeature feature = references[i].getFeature(null);
			String id = feature.getVersionedIdentifier().getIdentifier();
			if (featureId.equals(id)) {
				result.add(feature);
			}
				
		}
		return (IFeature[]) result.toArray(new IFeature[result.size()]);
	}

    public  void completeInstall(IFeatureContentConsumer consumer) throws CoreException
    {
    	super.completeInstall(consumer);
    	// The base class completes first; the site is then taken from the consumer's feature
    	// rather than from the feature given to initialize.
    	featureInstallDirectory = getEclipsePath(consumer.getFeature());
    }
    
    /**
     * Uses the file part of the site URL as an absolute path, so file:/opt/x/ gives /opt/x. Any
     * failure clears _proceedInstallation and returns null.
     */
    private String getEclipsePath(IFeature f) {
    	String result = null;
    	
    	try {
    		URL url = f.getSite().getURL();
    		result = new File(url.getFile()).getAbsolutePath();
 	 	  	
	    	InstallAssistant.DebugOut(".... <getEclipsePath() [feature.getSite().getURL().getFile().toOSSTring()] : = " +  //$NON-NLS-1$
      			    		               result);
    	} catch (Exception e) {
	        InstallAssistant.DebugOut(".... <getEclipsePath(): unable to determine path to Eclipse."); //$NON-NLS-1$
		       _proceedInstallation = false;    		
    	}
    	return result;
    }
}
