/*
 * Entry point that gets the shared driver instance and parses the command-line arguments, then
 * hands both to the common launcher. When the launcher reports that it did not handle the call,
 * usage help is printed.
 */
package com.veldeza.supplier.zeliatech;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class ZeliatechLauncher extends SupplierLauncher {
    public static void main(String[] args) throws Exception {
        // The driver is fetched through the shared factory rather than built here.
        ZeliatechDriver mainObj = SupplierDriver.getInstance(ZeliatechDriver.class);
        SupplierLauncherArgs supplierLauncherArgs = SupplierLauncher.parseArgs(args);
        if(!SupplierLauncher.launch(mainObj, supplierLauncherArgs)) {
            String methodToInvoke = supplierLauncherArgs.getMethodToInvoke();
            int methodIndex = -1;
            methodToInvoke.hashCode();
            switch (methodIndex){
                default:
                    showUsage();
            }
        }
    }
}
