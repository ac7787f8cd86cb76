/*
 * Command-line entry point that works out the driver name from its own class name, then hands off
 * to the shared launcher's static-call, init and launch steps, showing usage otherwise.
 */
package com.veldeza.marketplace.rue_du_commerce;

import com.veldeza.marketplace.MarketplaceLauncher;

public class Rue_du_CommerceLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // The class name "...Rue_du_CommerceLauncher" gives the last segment
        // "Rue_du_CommerceLauncher", which becomes "Rue_du_Commerce".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");

        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (isStaticCall(args, mainClassName)) {
            return;
        }
        Rue_du_CommerceDriver mainObj = (Rue_du_CommerceDriver) init(mainClassName, args);

        if (launch(mainObj))
            return;

        switch (methodToInvoke) {

            default:
                showUsage();

                break;
        }
    }
}
