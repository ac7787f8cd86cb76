/*
 * Starts the Qapla driver: builds it from a name derived from this class and shows usage whenever
 * launching returns false.
 */
package com.veldeza.courier.qapla;

import com.veldeza.courier.CourierLauncher;

public class QaplaLauncher extends CourierLauncher {

    public static void main(String[] args) throws Exception {
        String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // Stack frame 1 is main itself, so "QaplaLauncher" becomes "Qapla".
        String mainClassName = elems[elems.length - 1].replace("Launcher", "");

        QaplaDriver mainObj = (QaplaDriver) init(mainClassName, args);

        if (!launch(mainObj))
            switch (methodToInvoke) {
                default:
                    showUsage();
                    break;
            }
    }

}
