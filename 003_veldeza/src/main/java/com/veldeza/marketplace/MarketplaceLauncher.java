/*
 * Command-line entry logic for marketplace driver programs: init parses the arguments into static
 * fields and builds a MarketplaceDriver from the credential JSON. launch then switches on the
 * command name, turns the JSON parameters into bundle objects, calls the matching driver method
 * and prints each result. init must run before launch, because launch reads only the static fields
 * that init sets. isStaticCall answers commands that need no credentials from the driver class
 * name alone. Async operations are repeated with the same SystemBundle every asyncPollTimeout
 * milliseconds until its async session data is empty, and each result goes through out.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_payment;
import com.veldeza.common.model.db.master.Channel_shipping;
import com.veldeza.common.model.db.master.Channel_shipping_location;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.json.PaymentSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketplaceLauncher {
	
	/**
	 * Shared state between init, which fills these from the arguments, and launch, which reads
	 * them.
	 */
	protected static String methodToInvoke;
	protected static String credentialJsonString;
	protected static String methodJsonParams;
	
	/**
	 * Turned on when the word after the command is "async"; launch hands it to the driver before
	 * any call.
	 */
	protected static Boolean asyncMode=false;
	/**
	 * Milliseconds slept between repeated calls while the driver leaves async session data
	 * pending.
	 */
	protected static Integer asyncPollTimeout = 2000;
	
	/**
	 * Turned on by a "simulation" word that follows the optional async word; the driver receives
	 * it through setSimulationMode.
	 */
	protected static Boolean simulationMode=false;
	
	protected static MarketplaceDriver init(String driverName,String [] args) throws MarketplaceException, Exception{
		
		MarketplaceDriver ret=null; 
		
		// With no arguments the usage text is printed and the JVM exits with status 0, so no
		// driver is returned.
		if (args.length==0){
	 		MarketplaceLauncher.showUsage();
	 		System.exit(0);
	 	}
		
		// replace @-prefixed command line args with the content of the named files
		args = MarketplaceLauncher.convertCmdlineParams(args);
		
		methodToInvoke=args[0];
		
		// The optional flags are positional, and "async" must come before "simulation". Example:
		// [getOrders, async, @cred.json] sets asyncMode, leaves simulationMode false, takes the
		// text of cred.json as the credentials and leaves methodJsonParams unset.
		int idx=1; 
		if(args[idx].equals("async")){
			asyncMode=true;
			idx++;
		}
		
		if(args[idx].equals("simulation")){
			simulationMode=true;
			idx++;
		}
		
		credentialJsonString= args[idx];
		idx++;
		
		// Parameters are optional; when they are absent, methodJsonParams keeps its previous
		// value, which is null on a first run.
		if(args.length>idx){
			methodJsonParams= args[idx];
		}
		
		// Jackson maps the credential JSON onto a CredentialBundle before the driver named
		// driverName is obtained.
		ret= MarketplaceDriver.getInstance(driverName,MarketplaceLauncher.getCredentialBundle(credentialJsonString));
		
			
		return ret;
	}

	/**
	 * 
	 * @param marketplace not null
	 * @return true if the launch has been invoked, false otherwise 
	 * @throws Exception
	 */
	protected static boolean launch(MarketplaceDriver marketplace) throws Exception{
		
		// Stays true for every listed command; only the default branch sets it to false.
		Boolean ret=true;
		
		marketplace.setAsyncMode(asyncMode);
		marketplace.setSimulationMode(simulationMode);
		
		
		// One SystemBundle serves the whole launch. The driver keeps pending work in its async
		// session data, so the same instance is passed back on each repeated call.
		SystemBundle systemBundle = new SystemBundle();
		
		
		switch (methodToInvoke) {
			case "checkCredential":{
				Boolean response = marketplace.checkCredential();
				out(response);
				break;
			}

			case "getOrders":{
				OrdersBundle response;
				// Without parameters the driver call takes no range. With parameters, the JSON
				// must hold fromDate and toDate strings, which MpUtils.string2Date parses; a
				// missing key makes getString throw.
				if(methodJsonParams==null || methodJsonParams.isEmpty()){
					response= marketplace.getOrders(systemBundle);
				}
				else{
					JSONObject params = new JSONObject(methodJsonParams);
					Date fromDate = MpUtils.string2Date(params.getString("fromDate"));
					Date toDate = MpUtils.string2Date(params.getString("toDate"));
					response= marketplace.getOrders(systemBundle,fromDate,toDate);
				}
				out(response);
				// Repeated polls use the form without dates, so the range is only given on the
				// first call.
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response= marketplace.getOrders(systemBundle);
					out(response);
				}
				break;
			}

			case "getOrder": {
				// The parameters must be a JSON object with an orderId key.
				JSONObject params = new JSONObject(methodJsonParams);
				OrdersBundle response = marketplace.getOrder(params.getString("orderId"));
				out(response);
				break;
			}

			case "setOrdersPayment":{
				// The parameters are a JSON OrdersBundle; the same object is passed again on every
				// poll.
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.setOrdersPayment(systemBundle,pass);
				out(response);
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setOrdersPayment(systemBundle,pass);
					out(response);
				}
				break;
			}
			
			case "setOrdersAcceptance":{
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.setOrdersAcceptance(systemBundle,pass);
				out(response);
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setOrdersAcceptance(systemBundle,pass);
					out(response);
				}
				break;
			}
			
			case "setOrdersShipment":{
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.setOrdersShipment(systemBundle,pass);
				out(response);
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setOrdersShipment(systemBundle,pass);
					out(response);
				}
				break;
			}

			case "setOrdersCancellation":{
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.setOrdersCancellation(systemBundle,pass);
				out(response);
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setOrdersCancellation(systemBundle,pass);
					out(response);
				}

				break;
			}

			case "setOrdersPaymentCancellation":{
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.setOrdersPaymentCancellation(systemBundle,pass);
				out(response);
				
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setOrdersPaymentCancellation(systemBundle,pass);
					out(response);
				}
				break;
			}

			case "getChannelCategories":{
				List<Channel_category> response= marketplace.getChannelCategories();
				out(response);
				break;
			}

			case "getOrdersItemsInfos":{
				OrdersBundle pass = MarketplaceLauncher.json2obj(methodJsonParams, OrdersBundle.class);
				OrdersBundle response= marketplace.getOrdersItemsInfos(systemBundle,pass);
				out(response);
				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.getOrdersItemsInfos(systemBundle,pass);
					out(response);
				}
				break;
			}
			
			case "getListings":{
				// The parameters are a JSON array of Channel objects, each converted in turn
				// through the JSONObject overload of json2obj.
				JSONArray jChannels = new JSONArray(methodJsonParams);
				List<Channel> channels = new ArrayList<>();
				for (int i =0; i < jChannels.length(); i++){
					channels.add(json2obj(jChannels.getJSONObject(i), Channel.class));
				}
				ListingsBundle response = marketplace.getListings(systemBundle, channels);
				out(response);

				while (!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response = marketplace.getListings(systemBundle, channels);
					out(response.getListingBundles());
				}
				break;
			}

			case "getExtendedListings":{
				ListingsBundle response= marketplace.getExtendedListings(systemBundle);
				out(response);

				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response= marketplace.getExtendedListings(systemBundle);
					out(response);
				}
				break;
			}

			case "setListingsActions":{
				ListingsBundle params= MarketplaceLauncher.json2obj(methodJsonParams, ListingsBundle.class);	

				// Before the driver is called, the exchange-file descriptors get fixed values: the
				// local side uses ftp and the remote side uses http, both with the same file name.
				systemBundle.getExchangeFile().getLocal().setProtocol("ftp");
				systemBundle.getExchangeFile().getLocal().setUsername("exchange-user@files.example");
				systemBundle.getExchangeFile().getLocal().setPassword("PASSWORD_PLACEHOLDER");
				systemBundle.getExchangeFile().getLocal().setServer("ftp.files.example");
				systemBundle.getExchangeFile().getLocal().setPath("/");
				systemBundle.getExchangeFile().getLocal().setName("intestino.csv");

				systemBundle.getExchangeFile().getRemote().setProtocol("http");
				systemBundle.getExchangeFile().getRemote().setUsername("");
				systemBundle.getExchangeFile().getRemote().setPassword("");
				systemBundle.getExchangeFile().getRemote().setServer("www.files.example");
				systemBundle.getExchangeFile().getRemote().setPath("/testsr");
				systemBundle.getExchangeFile().getRemote().setName("intestino.csv");

				
				ListingsBundle response= marketplace.setListingsActions(systemBundle,params);
				out(response);

				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.setListingsActions(systemBundle,params);
					out(response);
				}
				break;
			}

			case "uploadProducts":{
				ListingsBundle params= MarketplaceLauncher.json2obj(methodJsonParams, ListingsBundle.class);	
				ListingsBundle response= marketplace.uploadProducts(systemBundle,params);
				out(response);

				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.uploadProducts(systemBundle,params);
					out(response);
				}
				break;
			}

			case "mapShopCategories":{
				Shop_category_mapsBundle params= MarketplaceLauncher.json2obj(methodJsonParams, Shop_category_mapsBundle.class);	
				Shop_category_mapsBundle response= marketplace.mapShopCategories(systemBundle,params);
				out(response);

				while(!systemBundle.getAsyncSessionData().isEmpty()){
					Thread.sleep(asyncPollTimeout);
					response=marketplace.mapShopCategories(systemBundle,params);
					out(response);
				}
				break;
			}


			case "getDeliveryDays":{
				List<Integer> response= marketplace.getDeliveryDays();
				out(response);
				break;
			}

			case "getSellerProfileRules":{
				Map<String,String> response= marketplace.getSellerProfileRules(methodJsonParams);
				out(response);
				break;
			}

			case "getChannelPaymentModes":{
				List<Channel_payment> response= marketplace.getChannelPaymentModes();
				out(response);
				break;
			}
			
			case "getChannelShippingModes":{
				List<Channel_shipping> response= marketplace.getChannelShippingModes();
				out(response);
				break;
			}
			
			case "getChannelShippingLocations":{
				List<Channel_shipping_location> response= marketplace.getChannelShippingLocations();
				out(response);
				break;
			}
			
			case "getCategoriesAttributes":{
				// A TypeReference keeps the list's element type, so Jackson builds
				// ChannelCategoryBundle objects rather than plain maps.
				ObjectMapper mapper = new ObjectMapper();
				List<ChannelCategoryBundle> cbs = mapper.readValue(
						methodJsonParams,
						new TypeReference<List<ChannelCategoryBundle>>(){});
				marketplace.getCategoriesAttributes(cbs);
				break;
			}
			
			case "getCouriersAvailable":{
				List<Courier> response= marketplace.getCouriersAvailable();
				out(response);
				break;
			}

			// An unknown command name calls nothing and makes launch return false.
			default: {
	 			ret=false;
	 			break;
	 		}
		}
		
		return ret;
	}
	
	/**
	 * Turns the org.json object back into text so Jackson can map it.
	 */
	private static <T> T json2obj(JSONObject jsonObject, Class<T> class1)
			throws JsonMappingException, JsonProcessingException {
		return json2obj(jsonObject.toString(), class1);
	}

	private static <T> T json2obj(String jsonString, Class<T> class1)throws JsonMappingException, JsonProcessingException {
		// Creates a fresh ObjectMapper on each call; malformed JSON or a type mismatch comes out
		// as the declared Jackson exceptions.
		return new ObjectMapper().readValue(jsonString, class1);
	}
	
	/**
	 * 
	 * @return true if the call is trasmitted to the mp secific driver, false otherwise
	 * @throws Exception
	 */
	protected static Boolean isStaticCall(String [] args,String mainClassName) throws Exception{
	
		// Returns true once a static command has been answered, and false for empty args or any
		// other command.
		Boolean ret=true;
		if(args.length==0){
			ret=false;
		}
		else if(args[0].equals("getUneditableProperties")){
			// This command takes the driver name as the second argument and prints the returned
			// list as JSON.
			List<String> response= MarketplaceDriver.getUneditableProperties(mainClassName, args[1]);
			System.out.println(MarketplaceLauncher.list2Str(response));
		}
		else if(args[0].equals("getSettingKeys")){
			// The driver class receives an empty PaymentSetting built on a new Jackson ObjectNode,
			// and its result is cast back to PaymentSetting.
			PaymentSetting paymentSetting = new PaymentSetting(JsonNodeFactory.instance.objectNode());
			PaymentSetting response= (PaymentSetting) MarketplaceDriver.getSettingKeys(mainClassName,paymentSetting);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isShopCategoryMapRequired")){
			Boolean response= MarketplaceDriver.isShopCategoryMapRequired(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isWholeListingFeedRequired")){
			Boolean response= MarketplaceDriver.isWholeListingFeedRequired(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isLowestPriceSupported")){
			Boolean response= MarketplaceDriver.isLowestPriceSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isExchangeFileRequired")){
			Boolean response= MarketplaceDriver.isExchangeFileRequired(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isInventoryDownloadSupported")){
			Boolean response= MarketplaceDriver.isInventoryDownloadSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isPreSaleSupported")){
			Boolean response= MarketplaceDriver.isPreSaleSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isPostSaleSupported")){
			Boolean response= MarketplaceDriver.isPostSaleSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isGetOrdersItemsInfosSupported")){
			Boolean response= MarketplaceDriver.isGetOrdersItemsInfosSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isGetMessagesSupported")){
			Boolean response= MarketplaceDriver.isGetMessagesSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("isRelevanceSupported")){
			Boolean response= MarketplaceDriver.isRelevanceSupported(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else if(args[0].equals("getPreferredListingBatchSize")){
			Integer response= MarketplaceDriver.getPreferredListingBatchSize(mainClassName);
			MarketplaceLauncher.out(response);
		}
		else{
			ret=false;
		}

		return ret;
	}

	/**
	 * 
	 * @param sParams a String representation of an com.veldeza.marketplace.Credential object
	 */
	protected static CredentialBundle getCredentialBundle(String sParams) throws JsonMappingException, JsonProcessingException{
		// Jackson maps the credential text; JSON that does not match CredentialBundle throws the
		// declared exceptions.
		return json2obj(sParams, CredentialBundle.class);
	}

	protected static void showUsage(){
		
		// Printed by init when it gets no arguments.
		String usage="\n\n"
				+ 	 "usage: java sr_amazon.jar <command> <async flag> <credential | drivername> <params>"
				+ 	 "\n\n<command>:"
				+ 	 "\n- getUneditableProperties"
				+ 	 "\n- checkCredential"
				+ 	 "\n- getOrders"
				+ 	 "\n- getOrder"
				+ 	 "\n- getOrder"
				+ 	 "\n- setOrdersAcceptance"
				+ 	 "\n- setOrdersPayment"
				+ 	 "\n- setOrdersShipment"
				+ 	 "\n- setOrdersCancellation"
				+	 "\n- getFeedbacks" 
				+ 	 "\n- getChannelCategories"
				+ 	 "\n- getMessages"
				+ 	 "\n- getSessionId (ebay only)"
				+ 	 "\n- getToken (ebay only)"
				+ 	 "\n- getCases (ebay only)"
				+ 	 "\n- getReportRequest (amazon only)"
				+ 	 "\n- getReportListByType (amazon only)" 
				+ 	 "\n- getReport (amazon only)"
				+ 	 "\n"
				+ 	 "\n<async flag>: optional; if == \"async\" then operate in async mode if available"
				+ 	 "\n"
				+ 	 "\n<drivername>: (only if command == getUneditableProperties) driver who has to retrieve the uneditable properties"
				+ 	 "\n"
				+ 	 "\n<credential>: (only if command != getUneditableProperties) a json represntation of a com.veldeza.marketplace.Credential object"
				+ 	 "\n"
				+ 	 "\n<params>: a json reprensentation of needed method arguments"
				+	 "\n"
				+	 "\neach command-line argument can be prefixed with '@' (at char): the argument value is read from file following @. example:"
				+ 	 "\njava sr_amazon.jar ordersShipment @credential.json.txt @ordersShipment.json.txt"
				+	 "\n\n";

		System.out.println(usage);
	}
	
	/**
	 * 
	 * @param args
	 * @return convert comand line args, reading from file with @ prefixed comand line args
	 */
	protected static String[] convertCmdlineParams(String[] args) throws Exception{
		
		// The result has the same length and order as args. Each argument must be non-empty,
		// because its first character is read. Example: @cred.json becomes the whole text of
		// cred.json, decoded with the platform default charset; other arguments are copied
		// unchanged.
		String[] ret = new String[args.length];
		
		for(int i=0;i<args.length;i++){
			if(args[i].charAt(0)=='@'){
				String filename = args[i].substring(1);
				ret[i]=new String(Files.readAllBytes(Paths.get(filename)));
			}
			else {
				ret[i]=args[i];
			}
		}
		
		return ret;
	}
	
	protected static void out(Object response) throws Exception{
		
		String out;
		// Boxed numbers, booleans and strings are printed between blank lines, null becomes the
		// text null, and lists or any other object become pretty-printed JSON.
		if(response==null)
			out="null";
		else if(     response instanceof Boolean
				  || response instanceof Integer 
				  || response instanceof Long    
				  || response instanceof Double  
				  || response instanceof String){
			out = "\n\n"+response.toString()+"\n\n";
		}
		else if(response instanceof List){
			out = MarketplaceLauncher.list2Str(response);
		}
		else{
			out = MarketplaceLauncher.list2Str(response);
		}
		
		// Each output is also appended to a /tmp file named after the current epoch milliseconds,
		// so two outputs in the same millisecond share one file.
		String filename ="/tmp/"+Long.valueOf(new Date().getTime()).toString()+".json";
		PrintWriter pw = new PrintWriter(new FileOutputStream(
			    new File(filename),
			    true /* append = true */)); 
		pw.append(out);
		pw.close();
						
		System.out.println(out);
	}


	/**
	 * Serialises any object as indented JSON. Jdk8Module handles Optional values, and with
	 * FAIL_ON_EMPTY_BEANS disabled a bean with no properties is written as {} instead of failing.
	 * A JsonProcessingException is rethrown as a RuntimeException.
	 */
	public static String list2Str(Object input) {
		try {
			return new ObjectMapper().registerModule(new Jdk8Module()).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
					.writerWithDefaultPrettyPrinter().writeValueAsString(input);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}

}
