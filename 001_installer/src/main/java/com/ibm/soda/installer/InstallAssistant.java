package com.ibm.soda.installer;

import java.io.File;
import java.io.FileWriter;

public class InstallAssistant 
{	
	private final static String SEPARATOR = File.separator;
	private static boolean _DEBUG = false;
	private static File      	 _logFile = null;
	private static FileWriter	 _logWriter = null;
	
	public InstallAssistant()
	{
		System.getProperty("DEBUG_SODA_INSTALL");
		
		try
		{
			String userArea = System.getProperty("user.home");
			_logFile = new File(userArea + File.separator + "sodaInstallerLog.txt");
			// Opened in append mode, so the log in the user's home folder grows across runs. The
			// writer of an earlier instance is closed first.
			if (_logWriter != null) _logWriter.close();
			_logWriter = new FileWriter(_logFile, true);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Debug output is switched on by every construction. DebugOut stays silent until at least
		// one instance has been created.
		_DEBUG = true;
	}
	
	
	protected static void DebugOut(String message)
	{
		try
		{
			if (_DEBUG) 
			{
				System.out.println(message);
				// Lines end with CRLF regardless of platform.
				_logWriter.write (message + "\r\n");
				_logWriter.flush();
			}
		}catch(Exception E)
		{}
	}


	//Get Current Directory, and return path as a string
	public String getCurrentDirectory()
	{
		String curDir = null;
		try
		{
			File dir = createAFile(".");
			curDir = dir.getCanonicalPath();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	    return curDir;
	}
	
	//The current directory is the eclipse subfolder -- get the parent of that.
	public String getProductTopDirectory()
	{
		String result = getCurrentDirectory();
		String eclipseFolderName = "eclipse";
		// Assumes getCurrentDirectory did not return null.
		if (result.endsWith(eclipseFolderName))
		{
			// The extra minus 1 also drops the separator. For example, "C:\SDP\eclipse" (14 chars)
			// minus 7 minus 1 gives "C:\SDP".
			result = result.substring(0, result.length() - eclipseFolderName.length() - 1);
		}
		return result;
	}

	//Execute Command
	public void executeCommand(String command) 
	{
		try
		{
			DebugOut("Executing : '"+command+"'");
	    	// Split on white space as Runtime.exec(String) does. Its output is discarded, so a verbose
	    	// command cannot block on a full pipe, and its input is closed.
	    	Process theProcess = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	    	theProcess.getOutputStream().close();
	    	// Only waits for the process to exit. The exit code is not read.
	    	theProcess.waitFor();
	   		DebugOut("Returning from  : '"+command+"'");
		} catch (Exception e) {
	   	 	System.err.println("Error on exec() method");
	   	 	e.printStackTrace();
		}
	}
	  
	//Create File Object
	public File createAFile(String path)
	{
		File result = null;
		try
		{
	   	 result = new File(path);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	  
	public static void main(String[] args) 
	{
		new InstallAssistant();
	}
}
