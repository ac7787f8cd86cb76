/*
 * Command-line entry point: it parses the arguments, obtains the driver through
 * SupplierDriver.getInstance and hands both to launch. When launch reports that it did not handle
 * the request, the usage text is printed.
 */
package com.veldeza.supplier.novaengel;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class NovaengelLauncher extends SupplierLauncher {

    public static void main(String[] args) throws Exception {

        SupplierLauncherArgs supplierLauncherArgs = SupplierLauncher.parseArgs(args);
        NovaengelDriver mainObj = SupplierDriver.getInstance(NovaengelDriver.class);
        if (!launch(mainObj, supplierLauncherArgs)) {
            String methodToInvoke = supplierLauncherArgs.getMethodToInvoke();
            // The switch has only a default branch, so every method name left unhandled by launch
            // leads to the usage text.
            switch (methodToInvoke) {
                default: {
                    showUsage();
                    return;
                }
            }

        }
    }

}
