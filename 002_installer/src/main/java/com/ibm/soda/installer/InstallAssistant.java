package com.ibm.soda.installer;

import java.io.File;
import java.io.FileWriter;

/**
 * A crude utility class used to aid in installation of the SODA plugins
 */
public class InstallAssistant {
	/**
	 * All fields are static, so each new instance closes the writer shared by DebugOut and
	 * reopens it.
	 */
	private static final String SEPARATOR 	  	= File.separator;
	private static 		 boolean        _DEBUG          	= false;
	private static 		 File        	_logFile		= null;
	private static  	 FileWriter   	_logWriter		= null;
	
	/**
	 * Constructor for InstallAssistant.
	 */
	public InstallAssistant() {
		// The property value is discarded; debug output is enabled unconditionally below.
		System.getProperty ("DEBUG_SODA_INSTALL");
		try {
			String userArea = System.getProperty("user.home"); //$NON-NLS-1$
			_logFile = new File(userArea + SEPARATOR + "sodaInstallerLog.txt"); //$NON-NLS-1$
 				
			// The log is opened in append mode, so output from every run accumulates in the same
			// file in the user's home directory.
			if (_logWriter != null) _logWriter.close();
			_logWriter   = new FileWriter(_logFile, true);			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
       	
       	// Debug output is always enabled
       		_DEBUG = true;
	}

	protected static void DebugOut(String message) {
		try {
			if(_DEBUG) {
				System.out.println( message );
				// If the writer failed to open, this throws and the exception is swallowed after
				// the console line has already been printed.
				_logWriter.write(message + "\r\n");  //$NON-NLS-1$
				_logWriter.flush();
			}
		}
		catch (Exception E) {
			// Ignore debug output errors
		}				
	}

	public String getCurrentDirectory() {
		String curDir = null;
		try {
			File dir = createAFile( "."); //$NON-NLS-1$
			curDir = dir.getCanonicalPath();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return curDir;
	}
	
	public String getProductTopDirectory() {
		String result = getCurrentDirectory();
		String theLabel = "eclipse"; //$NON-NLS-1$
		
		// Strips the trailing "eclipse" plus one separator character. For example,
		// /opt/prod/eclipse becomes /opt/prod. If the current directory could not be resolved,
		// result is null and endsWith throws.
		if (result.endsWith(theLabel)) {
			result = result.substring(0, result.length() - theLabel.length() - 1);
		}
		
		return result;
	}
	
	public void executeCommand(String command)
	{
		try {
			DebugOut("Executing : '" + command + "'");
		    // Split on white space as Runtime.exec(String) does. Its output is discarded, so a verbose
		    // command cannot block on a full pipe, and its input is closed.
		    Process theProcess = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		    theProcess.getOutputStream().close();
		    // Blocks until the command exits. Its exit code is ignored.
		    theProcess.waitFor();			
			DebugOut("Returning from  : '" + command + "'");
		}
		catch ( Exception e ) {
		    System.err.println( "Error on exec() method" );
		    e.printStackTrace();
		}		
	}

	public File createAFile(String path) {
		File result = null;
		try {
			result = new File(path);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	
	public static void main(String[] args) {
		new InstallAssistant();
	}
}
