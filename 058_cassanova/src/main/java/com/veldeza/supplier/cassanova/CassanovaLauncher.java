/*
 * Starts the supplier driver from the command line: it parses the arguments, gets the driver
 * instance through SupplierDriver and hands both to launch.
 */
package com.veldeza.supplier.cassanova;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class CassanovaLauncher extends SupplierLauncher {
    public static void main(String[] args) throws Exception {
        SupplierLauncherArgs supplierLauncherArgs= SupplierLauncher.parseArgs(args);
        CassanovaDriver mainObj = SupplierDriver.getInstance(CassanovaDriver.class);
        if (!launch(mainObj,supplierLauncherArgs)) {
            String methodToInvoke=supplierLauncherArgs.getMethodToInvoke();
            // The switch has no cases of its own, so any method that launch did not handle shows
            // the usage.
            switch (methodToInvoke) {

                default:
                    showUsage();
                    break;
            }
        }
    }
}
