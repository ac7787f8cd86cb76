/*
 * Runs one supplier-driver command from the command line and saves its result as a JSON file.
 * parseArgs reads the raw arguments into a SupplierLauncherArgs, replacing any argument that
 * starts with '@' with the contents of the named file. launchMethod then calls launch, which
 * switches on the command name. The only command handled is "getOrigin": it parses the params as
 * JSON, passes them to the driver's origin supplier, formats the reply with responseAsString and
 * writes it through out into the temp directory. An unknown command writes nothing and returns
 * false.
 */
package com.veldeza.supplier;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.supplier.origin.OriginSupplierHttpException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupplierLauncher {
	protected static final Logger logger = LoggerFactory.getLogger(SupplierLauncher.class);
	
	/**
	 * Returns what launch returns: true only when the command name matched a case and its output
	 * was written.
	 */
	protected <T extends SupplierDriver> boolean launchMethod(T mainObj, SupplierLauncherArgs launcherArgs) throws JSONException, OriginSupplierHttpException{		
		if (launch(mainObj, launcherArgs)) {
			return true;
		}
		return false;
	}
	
	public static class SupplierLauncherArgs{
		private String methodToInvoke;
		private String paramsJsonString;
		private String methodJsonParams;
		
		public SupplierLauncherArgs (String methodToInvoke, String paramsJsonString, String methodJsonParams) {
			this.methodToInvoke=methodToInvoke;
			this.paramsJsonString=paramsJsonString;
			this.methodJsonParams=methodJsonParams;
		}

		public String getMethodToInvoke() {
			return methodToInvoke;
		}

		public String getParamsJsonString() {
			return paramsJsonString;
		}

		public String getMethodJsonParams() {
			return methodJsonParams;
		}
	}
	
	/**
	 * With no arguments it prints usage and exits with status 0. Otherwise the first argument is
	 * the command and the second is the params JSON, and both are required. The optional third
	 * argument becomes null when it is absent.
	 */
	public static SupplierLauncherArgs parseArgs(String[] args) {		
		if (args.length==0) {
			showUsage();
			System.exit(0);
		}
		
		String[] convertedArgs = convertCmdlineParams(args);		
		return new SupplierLauncherArgs(convertedArgs[0], convertedArgs[1], convertedArgs.length >= 3 ? convertedArgs[2] : null);
	}
	
	/**
	 * A switch on a String throws NullPointerException if the command is null. A command with no
	 * matching case falls through to return false.
	 */
	protected  static boolean launch(SupplierDriver supplier, SupplierLauncherArgs supplierLauncherArgs) throws JSONException, OriginSupplierHttpException {								
		switch (supplierLauncherArgs.getMethodToInvoke()) {
		
			
			case "getOrigin":{
				// The params text must be JSON object text, or the JSONObject constructor throws
				// JSONException, which this method declares.
				String response = supplier.getOriginSupplier(null).get().getOrigin(new JSONObject(supplierLauncherArgs.getParamsJsonString()));
				String responseAsString = responseAsString(response);				
				out(supplier.getClass(), supplierLauncherArgs.getMethodToInvoke(), responseAsString);
				return true;
			}
		
			
		}		
		
		return false;
	}
	
	protected static void showUsage() {
		String usage="\n\n" + 
				"usage: java sr_supplier_beautyfort.jar <command> <params> <other_params>\n" + 
				"\n" + 
				"<command>:\n" + 
				"- getOrigin\n" + 
				"\n" + 
				"<params>: a json reprensentation of params needed to login (username, password...)\n" + 
				"\n" + 
				"<other_params>: a json reprensentation of needed method arguments\n" + 
				"\n" + 
				"each command-line argument can be prefixed with '@' (at char): the argument value is read from file following @. example:\n" + 
				"java sr_supplier_beautyfort.jar getOrigin @credential.json\n" + 
				"\n\n";
		
		System.out.println(usage);
	}
	
	protected static String []convertCmdlineParams(String[] args){
		try {
			String []ret = new String[args.length];
			
			for (int i=0; i < args.length; i++) {
				if (args[i].charAt(0)=='@') {
					String filename = args[i].substring(1);					
					ret[i]=new String(Files.readAllBytes(Paths.get(filename)));
				}
				else {
					ret[i]=args[i];
				}			
			}
			
			return ret;
		}
		catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Example: driver class FooDriver, method getOrigin and now=123 give
	 * tmpdir/FooDriver_getOrigin_123.json. The FileOutputStream opens in append mode, so two calls
	 * in the same millisecond add to one file.
	 */
	protected static void out(Class<?> driver, String method, String responseAsString) {
		String tempDir = System.getProperty("java.io.tmpdir");
		
		long now = (new Date()).getTime();
		Path filenamePath = Paths.get(tempDir, driver.getSimpleName() + "_" + method + "_" + now + ".json");
				
		
		try (PrintWriter pw = new PrintWriter(new FileOutputStream(filenamePath.toFile(), true))){						
			pw.append(responseAsString);
		}
		catch (IOException ioe) {
			logger.error("Error during out", ioe);
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * null becomes the text "null". Boolean, Integer, Long, Double and String values are wrapped
	 * in two blank lines on each side. Lists and every other object are pretty-printed JSON by
	 * list2Str.
	 */
	private static String responseAsString(Object response) {
		String out;
		if (response==null) {
			out="null";
		}
		else if (response instanceof Boolean 
				|| response instanceof Integer 
				|| response instanceof Long 
				|| response instanceof Double
				|| response instanceof String) {
			out="\n\n" + response.toString() + "\n\n";
		}
		else if (response instanceof List) {
			out = list2Str(response);
		}
		else {						
			out = list2Str(response);
		}
		return out;
	}
	
	/**
	 * A new Jackson ObjectMapper is built on each call. A serialization failure surfaces as an
	 * unchecked RuntimeException.
	 */
	public static String list2Str(Object input) {
		try {
			return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(input);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}	
	}	
}
