/*
 * Command-line entry point. It parses the arguments, gets a B2biresDriver from
 * SupplierDriver.getInstance and passes both to the inherited launch.
 */
package com.veldeza.supplier.b2bires;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class B2biresLauncher extends SupplierLauncher {

    public static void main(String[] args) throws Exception {
        SupplierLauncherArgs supplierLauncherArgs = parseArgs(args);
        B2biresDriver mainObj = SupplierDriver.getInstance(B2biresDriver.class);

        if (!launch(mainObj, supplierLauncherArgs)) {
            // The switch has only a default branch, so every false result from launch prints the
            // usage text.
            switch (supplierLauncherArgs.getMethodToInvoke()) {
                default:
                    showUsage();
                    break;
            }
        }
    }

}
