/*
 * Command-line entry support for a courier driver: init parses the arguments, builds a
 * CourierDriverBundle from the courier JSON and obtains a driver, then launch runs the named
 * method and prints each result. Parsed values live in static fields, so init must run before
 * launch. For processOrders and deleteRequests the call is repeated, with a pause, while the
 * bundle still holds async session data.
 */
package com.veldeza.courier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.marketplace.MpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

public class CourierLauncher {
    protected static String methodToInvoke;
    protected static String companyCourierJsonString;
    protected static String methodJsonParams; // Data passing to method to invoke, in Json format
    protected static Boolean asyncMode = false;
    protected static Integer asyncPollTimeout = 2000;
    protected static Boolean simulationMode = false;
    private static CourierDriverBundle driverBundle;

    protected static CourierDriver init(String driverName, String[] args) throws Exception {
        if (args.length == 0) {
            showUsage();
            System.exit(0);
        }
        args = convertCmdlineParams(args);

        methodToInvoke = args[0]; // method to invoke
        int idx = 1;

        if (args[idx].equals("async")) { // optional
            asyncMode = true;
            idx++;
        }
        if (args[idx].equals("simulation")) { // optional
            simulationMode = true;
            idx++;
        }
        companyCourierJsonString = args[idx]; // login info

        idx++;

        if (args.length > idx) {
            methodJsonParams = args[idx]; // method parameters
        }

        // The same bundle object is handed to the driver and kept in driverBundle, so launch sees
        // async session data stored on it.
        CourierDriverBundle cb = new CourierDriverBundle();
        cb.setDriverName(driverName);
        cb.setCompanyCourier(getCompany_courier(companyCourierJsonString));
        driverBundle = cb;
        return CourierDriver.getInstance(cb);
    }

    protected static boolean launch(CourierDriver courier) throws Exception {
        Boolean ret = true;
        courier.setAsyncMode(asyncMode);
        courier.setSimulationMode(simulationMode);

        // Without init, a fresh bundle is used whose async session data is empty, so the polling
        // loops do not run.
        CourierDriverBundle systemBundle = driverBundle != null ? driverBundle : new CourierDriverBundle();

        switch (methodToInvoke) {
            case "checkCredential":
                Boolean response = courier.checkCredential();
                out(response);
                break;
            case "processOrders":{
                OrdersBundleCourier pass = json2obj(methodJsonParams, OrdersBundleCourier.class);
                OrdersBundleCourier response2 = courier.processOrders(pass);
                out(response2);
                // The bundle given to the driver in init is polled while it holds async session data.
                while(!systemBundle.getAsyncSessionData().isEmpty()) {
                    Thread.sleep(asyncPollTimeout);
                    response2 = courier.processOrders(pass);
                    out(response2);
                }
                break;
            }
            case "deleteRequests":{
                OrdersBundleCourier pass = json2obj(methodJsonParams, OrdersBundleCourier.class);
                OrdersBundleCourier response3 = courier.deleteRequests(pass);
                out(response3);
                while(!systemBundle.getAsyncSessionData().isEmpty()) {
                    Thread.sleep(asyncPollTimeout);
                    response3 = courier.deleteRequests(pass);
                    out(response3);
                }
                break;
            }
            default:
                // An unknown method name prints nothing and makes launch return false.
                ret = false;

        }
        return ret;
    }

    protected static Company_courier getCompany_courier(String sParams) {
        return json2obj(sParams,Company_courier.class);
    }

    protected static void showUsage() {
        String usage = "\n\n"+
                "usage: java sr_courier_beautyfort.jar <command> <params> <other_params>\n\n"+
                "<command>:\n"+
                "- getOrigin\n\n"+
                "<params>: a json reprensentation of params needed to login (username, password...)\n\n"+
                "<other_params>: a json reprensentation of needed method arguments\n\n"+
                "each command-line argument can be prefixed with '@' (at char): the argument value is read from file following @. example:\n"+
                "java sr_courier_beautyfort.jar getOrigin @credential.json\n\n";
        System.out.println(usage);
    }

    protected static String[] convertCmdlineParams(String[] args) throws Exception {
        String[] ret = new String[args.length];

        for (int i=0;i< args.length;i++) {
            if (args[i].charAt(0) == '@') {
                String filename = args[i].substring(1);
                ret[i] = new String(Files.readAllBytes(Paths.get(filename)));
            } else {
                ret[i] = args[i];
            }
        }

        return ret;
    }

    /**
     * Simple values are framed by blank lines, lists are pretty-printed by Jackson, and other
     * objects go through MpUtils.obj2Json with an indent of 2.
     */
    protected static void out(Object response) throws Exception {
        String out;

        if (response == null) {
            out = "null";
        } else if ((response instanceof Boolean) || (response instanceof Integer) || (response instanceof Long) || (response instanceof Double) || (response instanceof String)) {
            out = "\n\n"+response.toString()+"\n\n";
        } else if (response instanceof List) {
            out = list2Str(response);
        } else {
            out = MpUtils.obj2Json(response).toString(2);
        }
        // Each output is also appended to a file named /tmp/<current milliseconds>.json. Two
        // outputs in the same millisecond land in the same file, because the stream opens in
        // append mode.
        String filename = "/tmp/"+new Long((new Date()).getTime()).toString()+".json";
        PrintWriter pw = new PrintWriter(new FileOutputStream(new File(filename),true));
        pw.append(out);
        pw.close();
        System.out.println(out);
    }



    /**
     * Jackson parse errors are rethrown unchecked, wrapped in RuntimeException.
     */
    private static <T> T json2obj (String jsonString, Class<T> clazz){
        try {
            return new ObjectMapper().readValue(jsonString, clazz);
        }catch (JsonProcessingException e){
            throw new RuntimeException(e);
        }
    }


    public static String list2Str(Object input) {
        try {
            return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(input);
        }catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

}
