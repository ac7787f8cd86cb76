/*
 * Entry point that derives the driver name from this launcher's class name, returns early on
 * static calls, builds the driver through the inherited init, and shows usage when launch declines
 * the request.
 */
package com.veldeza.marketplace.trovaprezzi;

import com.veldeza.marketplace.MarketplaceLauncher;

public class TrovaprezziLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method, so the fully qualified launcher class name comes out here
        // and becomes "Trovaprezzi" after splitting.
        String className = Thread.currentThread().getStackTrace()[1].getClassName();
        String[] elems = className.split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", ""); // class name ending with Launcher

        if (isStaticCall(args, mainClassName)) { return; }

        TrovaprezziDriver mainObj = (TrovaprezziDriver) init(mainClassName, args);

        if (!launch(mainObj)) {
            switch (methodToInvoke) {

                default:
                    showUsage();
                    break;
            }
        }
    }
}
