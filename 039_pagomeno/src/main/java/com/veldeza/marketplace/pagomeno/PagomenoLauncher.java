/*
 * Acts as the entry point: it takes "Pagomeno" from its own class name and, unless the arguments
 * ask for a static call, builds the driver through init and runs launch; if launch returns false,
 * usage is shown.
 */
package com.veldeza.marketplace.pagomeno;

import com.veldeza.marketplace.MarketplaceLauncher;

public class PagomenoLauncher extends MarketplaceLauncher {

   public static void main(String[] args) throws Exception {

       String[] elems = Thread.currentThread().getStackTrace()[1].getClassName().split("\\.");
       String mainClassName = elems[elems.length - 1].replace("Launcher", "");

       if (!isStaticCall(args, mainClassName)) {

           PagomenoDriver mainObj = (PagomenoDriver) init(mainClassName, args);

           if (!launch(mainObj)) {

               switch (PagomenoLauncher.methodToInvoke) {

                   default:

                       showUsage();
                       break;
               }
           }
       }
   }
}
