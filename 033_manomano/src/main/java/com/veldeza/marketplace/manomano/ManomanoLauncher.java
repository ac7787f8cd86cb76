/*
 * Entry point of the Manomano driver: it takes the driver name from its own class name, lets
 * isStaticCall answer and stop first, and otherwise builds the driver with init and runs it
 * through launch.
 */
package com.veldeza.marketplace.manomano;

import com.veldeza.marketplace.MarketplaceLauncher;

public class ManomanoLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        // "ManomanoLauncher" gives the driver name "Manomano".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");
        if (isStaticCall(args, mainClassName)) {
            return;
        }
        ManomanoDriver mainObj = (ManomanoDriver) init(mainClassName, args);
        // When launch returns false, every methodToInvoke reaches the default branch, so usage is
        // shown.
        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                default:
                    showUsage();
                    break;
            }
        }
    }
}
