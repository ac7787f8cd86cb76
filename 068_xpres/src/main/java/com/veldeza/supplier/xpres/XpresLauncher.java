/*
 * Command-line entry point for the Xpres supplier: it parses the arguments, gets the driver from
 * SupplierDriver.getInstance and hands both to the shared launch routine, printing usage when
 * nothing ran.
 */
package com.veldeza.supplier.xpres;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierLauncher;

public class XpresLauncher extends SupplierLauncher {

  public static void main(String[] commandLineArgs) throws Exception {
    SupplierLauncher.SupplierLauncherArgs args = SupplierLauncher.parseArgs(commandLineArgs);
    XpresDriver driver = SupplierDriver.getInstance(XpresDriver.class);
    
    boolean performed = false;
    
    if (launch(driver, args)) {
      performed = true;
    } else {

      // The switch has no cases yet, so any method that launch rejects leaves performed false and
      // ends in showUsage.
      switch (args.getMethodToInvoke()) {
        /*
        *
        * Add your custom method below
        *
        * */
      }
    }

    if (!performed) {
      showUsage();
    }
  }

}
