/*
 * Command-line entry point: parses the arguments, gets the shared driver instance and passes both
 * to the common launcher; when that returns false, the switch has only a default branch, so usage
 * is printed.
 */
package com.veldeza.supplier.brandsdistribution;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class BrandsdistributionLauncher extends SupplierLauncher {
	
	public static void main(String[] args) throws Exception {
		
		SupplierLauncher.SupplierLauncherArgs supplierLauncherArgs = SupplierLauncher.parseArgs(args);
		
		BrandsdistributionDriver mainObj = SupplierDriver.getInstance(BrandsdistributionDriver.class);
		if (SupplierLauncher.launch(mainObj, supplierLauncherArgs)) {
			return;
		} else {
			switch (supplierLauncherArgs.getMethodToInvoke()) {
			
			
			default:
				showUsage();
			}
		}
	}
}
