package com.veldeza.marketplace.real_de;

import com.veldeza.marketplace.MarketplaceLauncher;

/**
 * Handles the input commands for this marketplace.
 */

public class Real_deLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method; the fifth dot-separated segment of
        // "com.veldeza.marketplace.real_de.Real_deLauncher" is "Real_deLauncher", giving
        // "Real_de".
        String mainClassName = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.")[4].replace("Launcher", "");
        if (!isStaticCall(args, mainClassName)) {
            Real_deDriver mainObj = (Real_deDriver) init(mainClassName, args);
            if (!launch(mainObj)) {
                // Every command falls through to showUsage when launch reports it unhandled.
                switch (methodToInvoke) {

                    default:
                        showUsage();
                }
            }
        }
    }
}
