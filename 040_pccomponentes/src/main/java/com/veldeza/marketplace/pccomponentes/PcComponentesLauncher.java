/*
 * Entry point that takes its own class name, strips "Launcher" (so PcComponentesLauncher gives
 * "PcComponentes"), and passes it through the base launcher's static-call, init and launch steps
 * in turn.
 */
package com.veldeza.marketplace.pccomponentes;

import com.veldeza.marketplace.MarketplaceLauncher;

public class PcComponentesLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {

        // check.. who am i?
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (isStaticCall(args, mainClassName))
            return;

        PcComponentesDriver mainObj = (PcComponentesDriver)init(mainClassName, args);

        if (launch(mainObj))
            return;

        // No driver-specific methods are handled here, so any request that launch does not take
        // shows usage.
        switch (methodToInvoke) {

            default:
                showUsage();
                return;
        }
    }


}
