/*
 * Entry point that turns its own class name into a driver name and lets the shared launcher handle
 * static calls and launching. It then dispatches the two account actions by the selected method
 * name.
 */
package com.veldeza.marketplace.scaboo;

import com.veldeza.marketplace.MarketplaceLauncher;

public class ScabooLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        //derive the driver class name from this launcher's simple name
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");

        // For example, com.veldeza.marketplace.scaboo.ScabooLauncher splits to ScabooLauncher,
        // which becomes Scaboo; init receives that name and its result is cast to ScabooDriver.
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        if (isStaticCall(args, mainClassName)) {
            return;
        }
        ScabooDriver mainObj = (ScabooDriver) init(mainClassName, args);
        // methodToInvoke is checked here only when launch returns false, and any name other than
        // the two actions shows usage.
        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                case "activateAccount":
                    mainObj.activateAccount();
                    break;
                case "deactivateAccount":
                    mainObj.deactivateAccount();
                    break;
                default:
                    showUsage();
            }
        }
    }

}
