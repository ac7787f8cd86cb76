/*
 * Command-line entry point: parses arguments, gets the driver instance and runs the shared launch
 * logic, printing usage when launch returns false.
 */
package com.veldeza.supplier.b2bhub;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class B2bhubLauncher extends SupplierLauncher {
	
	public static void main(String[] args) throws Exception {
		SupplierLauncherArgs slArgs = parseArgs(args);
		B2bhubDriver driver = SupplierDriver.getInstance(B2bhubDriver.class);

		if (!launch(driver, slArgs)) {
			// With only a default branch, every method name that launch rejects prints usage.
			switch (slArgs.getMethodToInvoke()) {
				default:
					showUsage();
					break;
			}
		}
	}
}
