/*
 * Derives the driver name from its own class name, e.g. "DaasyLauncher" becomes "Daasy", and hands
 * it to the inherited launcher helpers.
 */
package com.veldeza.marketplace.daasy;

import com.veldeza.marketplace.MarketplaceLauncher;

public class DaasyLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method.
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher", "");

        // Check if it's static call
        if(isStaticCall(args, mainClassName))
            return;

        DaasyDriver mainObj = (DaasyDriver) init(mainClassName, args);

        // The switch has only a default case, so any unlaunched method shows usage.
        if(!launch(mainObj)) {
            switch (methodToInvoke) {
                default:
                    showUsage();
                    break;
            }
        }
    }
}
