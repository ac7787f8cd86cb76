/*
 * Command-line entry point: gets a JacobDriver through SupplierDriver.getInstance, parses the
 * arguments and passes both to launch; if launch returns false, the usage text is shown.
 */
package com.veldeza.supplier.jacob;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class JacobLauncher extends SupplierLauncher {

    public static void main(String[] args) throws Exception {
        JacobDriver mainObj = SupplierDriver.getInstance(JacobDriver.class);
        SupplierLauncherArgs supplierLauncherArgs = parseArgs(args);
        if (launch(mainObj, supplierLauncherArgs)) {
            return;
        }
        switch (supplierLauncherArgs.getMethodToInvoke()) {
            default:
                showUsage();
                break;
        }
    }
}
