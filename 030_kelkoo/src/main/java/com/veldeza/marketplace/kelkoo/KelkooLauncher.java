/*
 * Entry point that starts the Kelkoo driver. Unless the arguments request a static call, it builds
 * a KelkooDriver through init and runs it with launch. When launch returns false, the switch falls
 * straight to showUsage, because it has no other case.
 */
package com.veldeza.marketplace.kelkoo;

import com.veldeza.marketplace.MarketplaceLauncher;

public class KelkooLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        // Driver name is derived from this class name without the "Launcher" suffix
        String mainClassName = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.")[Thread.currentThread().getStackTrace()[1].getClassName().split("\\.").length - 1].replace("Launcher", "");
        if (!isStaticCall(args, mainClassName)) {
            KelkooDriver mainObj = (KelkooDriver) init(mainClassName, args);
            if (!launch(mainObj)) {
                switch (methodToInvoke) {
                    default:
                        showUsage();
                }
            }
        }
    }
}
