/*
 * Starts the driver from the command line: parses the arguments, gets an EpriceDriver from
 * SupplierDriver.getInstance and hands both to launch, printing usage when launch returns false.
 */
package com.veldeza.supplier.eprice;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class EpriceLauncher extends SupplierLauncher {
	public static void main( String[] args ) throws  Exception {

		SupplierLauncherArgs supplierLauncherArgs = parseArgs(args);

		EpriceDriver mainObj = SupplierDriver.getInstance(EpriceDriver.class);

		if(!launch(mainObj,supplierLauncherArgs))
		{
			String methodToInvoke = supplierLauncherArgs.getMethodToInvoke();
			switch(methodToInvoke)
			{
				default:
					showUsage();
			}
		}

	}
}
