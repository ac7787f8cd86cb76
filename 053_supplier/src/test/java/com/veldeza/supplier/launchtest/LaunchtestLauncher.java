/*
 * Gives the test driver the same command-line entry as a real supplier launcher: it parses the
 * arguments, gets the LaunchtestDriver instance and runs the command.
 */
package com.veldeza.supplier.launchtest;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

/**
 * Same main as the supplier drivers' launchers.
 */
public class LaunchtestLauncher extends SupplierLauncher {

	public static void main(String[] args) throws Exception {
		SupplierLauncherArgs supplierLauncherArgs = parseArgs(args);
		LaunchtestDriver mainObj = SupplierDriver.getInstance(LaunchtestDriver.class);
		// When launch reports false, such as for an unknown command, main prints the usage.
		if (!launch(mainObj, supplierLauncherArgs)) {
			showUsage();
		}
	}
}
