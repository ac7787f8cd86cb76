/*
 * Launches the Cliccaprezzi commands. It takes its own class name from stack frame 1 (main itself)
 * and strips "Launcher" to get "Cliccaprezzi". Static calls return early; otherwise it builds the
 * driver and shows usage for commands launch doesn't handle.
 */
package com.veldeza.marketplace.cliccaprezzi;

import com.veldeza.marketplace.MarketplaceLauncher;

/**
 * The class launches the commands associated with the "Cliccaprezzi" marketplace.
 */
public class CliccaprezziLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {

        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        if (isStaticCall(args, mainClassName)) {
            return;
        }

        CliccaprezziDriver mainObj = (CliccaprezziDriver) init(mainClassName, args);
        if (! launch(mainObj)) {

            switch (methodToInvoke) {
                default:
                    showUsage();
                    break;
            }
        }
    }
}
