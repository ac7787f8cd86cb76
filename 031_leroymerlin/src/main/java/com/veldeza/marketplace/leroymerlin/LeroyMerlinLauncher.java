/*
 * Entry point that takes its main class name from its own class and, unless isStaticCall says
 * otherwise, builds a LeroyMerlinDriver through the shared launcher and runs it.
 */
package com.veldeza.marketplace.leroymerlin;

import com.veldeza.marketplace.MarketplaceLauncher;

public class LeroyMerlinLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        // Frame 1 is this main method, so the last dotted part is LeroyMerlinLauncher and removing
        // "Launcher" gives "LeroyMerlin".
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        String mainClassName = elems[elems.length-1].replace("Launcher","");

        if(!isStaticCall(args, mainClassName)) {

            LeroyMerlinDriver mainObj = (LeroyMerlinDriver) MarketplaceLauncher.init(mainClassName, args);

            if (!MarketplaceLauncher.launch(mainObj)) {
                String methodToInvoke = LeroyMerlinLauncher.methodToInvoke;
                // Only the default branch exists, so any method name left unhandled by launch
                // shows usage.
                switch (methodToInvoke) {
                    default:
                        MarketplaceLauncher.showUsage();
                        break;
                }
            }
        }
    }
}
