/*
 * Command-line entry point: it parses the arguments, obtains a ScabooDriver through
 * SupplierDriver.getInstance and passes both to launch, showing usage whenever launch returns
 * false.
 */
package com.veldeza.supplier.scaboo;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class ScabooLauncher extends SupplierLauncher {

    public static void main(String[] args) throws Exception {
        SupplierLauncherArgs supplierLauncherArgs = SupplierLauncher.parseArgs(args);
        ScabooDriver mainObj = SupplierDriver.getInstance(ScabooDriver.class);

        if (!launch(mainObj, supplierLauncherArgs))
            switch (supplierLauncherArgs.getMethodToInvoke()) {
                default:
                    showUsage();
            }

    }

}
