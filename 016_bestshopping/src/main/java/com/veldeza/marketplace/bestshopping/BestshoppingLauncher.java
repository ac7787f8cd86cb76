package com.veldeza.marketplace.bestshopping;

import com.veldeza.marketplace.MarketplaceLauncher;

public class BestshoppingLauncher extends MarketplaceLauncher {

    public static void main(String[] args) throws Exception {
        //ricava il nome del driver dal nome della classe corrente
        String[] elems =Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
        // Here the class name resolves to "Bestshopping", which both the static-call check and
        // init use to pick the driver.
        String mainClassName= elems[elems.length-1].replace("Launcher", "");
        if (isStaticCall(args, mainClassName)) {
            return ;
        } else {
           //istanziamo il driver particolare
           BestshoppingDriver mainObj =(BestshoppingDriver)init(mainClassName, args);
           //avviamo il driver
           if(!launch(mainObj)) {
               // This is reached only when launch returns false, and every case falls through to
               // the usage text.
               switch (methodToInvoke) {
                   default:
                       showUsage();
                       break;
               }
           }
        }
    }


}
