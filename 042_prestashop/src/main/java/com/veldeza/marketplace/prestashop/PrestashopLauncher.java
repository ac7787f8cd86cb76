/*
 * Entry point: main takes the tool name from its own class name, lets the base launcher answer
 * static calls, builds a PrestashopDriver with init, and shows usage when launch returns false.
 */
package com.veldeza.marketplace.prestashop;

import com.veldeza.marketplace.MarketplaceLauncher;

public class PrestashopLauncher extends MarketplaceLauncher {
    public static void main(String[] args) throws Exception {
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // Frame 1 is main itself, so PrestashopLauncher becomes Prestashop.
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (isStaticCall(args, mainClassName)) {
            return;
        }

        PrestashopDriver mainObj = (PrestashopDriver) init(mainClassName, args);

        if (!launch(mainObj)) {
            switch (methodToInvoke) {
                default:
                    showUsage();
            }
        }
    }
}
