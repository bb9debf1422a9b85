/*
 * Stand-in for the RJCB core plug-in (com.ibm.xtools.rjcb.core), which writes the COM bridge's
 * entries into the Windows registry. This one prints each call, its name and its arguments, in
 * place of the registry write. Only the methods that the install handlers call are here.
 */
package com.ibm.rjcb;

import java.util.Arrays;

public class RJCBInstallUtilities {

	private static void print(String method, Object... args) {
		System.out.println("RJCB " + method + Arrays.deepToString(args));
	}

	public static void registerDllServer(String dll) {
		print("registerDllServer", dll);
	}

	public static void registerTypeLibrary(String tlb) {
		print("registerTypeLibrary", tlb);
	}

	public static void registerJavaClass(String progId, String classId, String className, String jvmId, String extra) {
		print("registerJavaClass", progId, classId, className, jvmId, extra);
	}

	public static void registerJavaVM(String jvmId, String jvmDll, String[] options) {
		print("registerJavaVM", jvmId, jvmDll, options);
	}

	public static void unregisterDllServer(String dll) {
		print("unregisterDllServer", dll);
	}

	public static void unregisterTypeLibrary(String tlb) {
		print("unregisterTypeLibrary", tlb);
	}

	public static void unregisterJavaClass(String progId) {
		print("unregisterJavaClass", progId);
	}

	public static void unregisterJavaVM(String jvmId) {
		print("unregisterJavaVM", jvmId);
	}
}
