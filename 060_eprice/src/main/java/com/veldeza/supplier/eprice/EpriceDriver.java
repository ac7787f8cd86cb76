/*
 * Sends orders to a supplier's REST service and tracks them afterwards. For each order bundle it
 * either builds and submits a new supplier order, or polls the status of one already submitted,
 * then writes codes, status, tracking and messages back onto the bundle's records. processOrders
 * is the entry point: it dispatches on the supplier-head status to sendOrders (buildOrder,
 * validateOrderToSend, createOrder, updateOrderSent) or to retrieveOrderStatus (getOrder,
 * updateOrderStatus). Request and response payloads are stored as JSON in the bundle's driver
 * info. Most failures end up as error or fatal messages on the supplier head rather than as thrown
 * exceptions.
 */
package com.veldeza.supplier.eprice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.rest.exceptions.ThrottlingException;

import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.eprice.enums.CourierEnum;
import com.veldeza.supplier.eprice.enums.OrderStatusEnum;
import com.veldeza.supplier.eprice.rest.APIServer;
import com.veldeza.supplier.eprice.rest.ApiResponse;
import com.veldeza.supplier.eprice.rest.CreateOrderResponse;
import com.veldeza.supplier.eprice.rest.EpriceOrder;
import com.veldeza.supplier.eprice.rest.EpriceOrderProduct;
import com.veldeza.supplier.eprice.rest.GetOrderResponse;
import com.veldeza.supplier.eprice.rest.OrdersInfo;
import com.veldeza.supplier.eprice.rest.RequestParameters;
import com.veldeza.supplier.eprice.rest.TrackingsInfo;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EpriceDriver extends SupplierDriver {

	private static final Logger logger = LoggerFactory.getLogger(EpriceDriver.class);

    /**
     * Client for the supplier API, configured by whichever constructor ran: default, explicit URI,
     * or a boolean flag derived from the customer code.
     */
    private APIServer apiServer;
    /**
     * Converts outgoing orders and incoming responses into JsonNode trees, which are kept in
     * driver info.
     */
    private ObjectMapper om = new ObjectMapper();

    /**
     * Days after the supplier head's creation during which a fulfilled order without tracking
     * keeps being polled. It is static and mutable, so a change affects every instance.
     */
    public static Integer NUM_DAYS_WAITING_FOR_TRACKING = 6;

	public EpriceDriver() {
		apiServer = new APIServer();
	}

    public EpriceDriver(String wsUri){
        apiServer = new APIServer(wsUri);
    }

	public APIServer getApiServer() {
		return apiServer;
	}

	/**
	 * The system bundle is set before its definition data is read; buildRequestParameters and
	 * buildOrder read the same data later.
	 */
	public EpriceDriver(SystemBundleSupplier systemBundle) throws Exception {
		super(systemBundle);

		this.setSystemBundle(systemBundle);
		
		// Only one fixed customer code turns the flag on; any other code gives false. The customer
		// code must be non-null here.
		Boolean isDebug = systemBundle.getDefinitionData().getApi().getCustomerCode().compareTo("92354") == 0;
        apiServer = new APIServer(isDebug);
    }

	/**
	 * Static, so callers can ask whether automatic orders are supported without creating a driver.
	 */
	public static Boolean isAutomaticOrdersSupported() throws Exception {
		return true;
	}

	/**
	 * Credentials shared by both API calls: API key and customer code from the api section, email
	 * from the general section.
	 */
	private RequestParameters buildRequestParameters(){
        RequestParameters request = new RequestParameters();
        request.setApiKey(systemBundle.getDefinitionData().getApi().getApiKey());
        request.setCustomerEmail(systemBundle.getDefinitionData().getGeneral().getEmail());
        request.setCustomerId(systemBundle.getDefinitionData().getApi().getCustomerCode());
        return request;
    }

	/**
	 * Runs in passes: check that every supplier head has a persisted id, build the bundles,
	 * dispatch each bundle on its status, then a final bookkeeping pass for fatal, timeout and
	 * shipped. The status promotion inside the dispatch loop must run before the switch, so an
	 * order that already has a code is polled instead of resent.
	 */
	@Override
	public void processOrders(OrdersBundleSupplier orders) {

		//Checks if order head supplier exists
		for(OrderBundleSupplier ob : orders.getOrderBundles()){
			// Zero counts as missing as well as null. A single bad bundle aborts the whole batch
			// before any API call is made.
			if(ob.getOrder_head_supplier().getId() == null || ob.getOrder_head_supplier().getId() == 0){
				throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
			}
		}

		buildOrders(orders);

		for(OrderBundleSupplier ob : orders.getOrderBundles()){



			// Bundles already carrying an error or fatal message are switched off and skipped, so
			// they are neither sent nor polled.
			if(Arrays.asList("error","fatal").contains(ob.getOrder_head_supplier().getMessage_class())){
				ob.switchOffOrder();
				continue;
			}


			// A head that already has a supplier code while still none or standby was sent before.
			// It is promoted to pending so the switch polls it. Example: code "123" and status
			// "standby" become status "pending" with pending=1.
			if(StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode()) && Arrays.asList("none","standby").contains(ob.getOrder_head_supplier().getStatus())){
				ob.getOrder_head_supplier().setStatus("pending");
				ob.getOrder_head_supplier().setPending(1);
				ob.getOrder_head_supplier().setDate_pending(new Date());
			}


			// none and standby lead to creating the order; pending, accepted and shipped lead to
			// polling; any other status clears pending.
			switch(ob.getOrder_head_supplier().getStatus()){
				case "none":
				case "standby": //First time or sent failed, try to issue the new orders
					// A code here means the order already exists at the supplier, and sending
					// again would duplicate it, so the bundle is made fatal and switched off
					// instead.
					if(StringUtils.isNotBlank(ob.getOrder_head_supplier().getCode())){
						ob.setOrderHeadSupplierMessage(
								"fatal",
								"SUPPLIER_APP_ERROR",
								"The supplier order has been already created!"
						);
						ob.switchOffOrder();
						continue;
					}
					sendOrders(ob);
					break;
				case "pending":
				case "accepted":
				case "shipped":
					retrieveOrderStatus(ob);
					break;
				default:
					ob.getOrder_head_supplier().setPending(0);
					break;
			}
		}

		// Runs after every API call, so the statuses and messages set by sendOrders and
		// retrieveOrderStatus are visible here.
		for(OrderBundleSupplier ob : orders.getOrderBundles()){
			// Fatal heads stop being pending so they are not picked up again.
			if(ob.getOrder_head_supplier().getMessage_class().equals("fatal")){
				ob.getOrder_head_supplier().setPending(0);
			}

			// A head that timed out while pending is made fatal and switched off, whatever its
			// status.
			if(isOrderSupplierPendingTimeout(ob)){
				ob.setOrderHeadSupplierMessage(
						"fatal",
						"SUPPLIER_APP_ERROR",
						"The order request status gone timeout"
				);
				ob.switchOffOrder();
			}

			// A shipped supplier head moves the customer order head to "sent" and keeps the
			// previous status in status_old.
			if(ob.getOrder_head_supplier().getStatus().equals("shipped")){
				//Si aggiorna lo status dell'ordine a sent
				ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
				ob.getOrder_head().setStatus("sent");
			}
		}

	}

	/**
	 * Maps the order head, its contact data and the supplier definition's billing data into one
	 * supplier order. The internal order id becomes the customer reference. Throws
	 * SupplierException when billing data is absent or when a row has no matching supplier row.
	 */
	protected EpriceOrder buildOrder(OrderBundleSupplier obs) throws Exception{
		EpriceOrder order = new EpriceOrder();

		Order_head oh = obs.getOrder_head();

		ContactInfoDto contact = ContactInfoDto.from(oh);

		order.setCustomerOrderRef(oh.getId().toString());

		//data
		order.setCustomerEmail(systemBundle.getDefinitionData().getGeneral().getEmail());
		order.setCustomerId(systemBundle.getDefinitionData().getApi().getCustomerCode());
		order.setCustomerNote(oh.getShipping_note());

		//shipping
		order.setCustomerName(contact.getName());
		// Phone and cell phone fall back on each other, so a contact with only a mobile number
		// gets it in both fields.
		order.setShippingPhone(StringUtils.isBlank(contact.getPhone()) ? contact.getMobile() : contact.getPhone());
		order.setShippingCellPhone(StringUtils.isBlank(contact.getMobile()) ? contact.getPhone() : contact.getMobile());

		String[] names;
		names=CommonUtils.splitName(contact.getName());
		// The first element is the first name. A missing or blank second element reuses the first
		// name as the last name, so ["Anna"] gives Anna / Anna.
		if(names!=null && names.length>0){
			order.setShippingFirstName(names[0]);
			order.setShippingLastName(names.length==1 || StringUtils.isBlank(names[1]) ? names[0] : names[1]);
		}
		
		// Address2 is appended after a comma only when it is not blank: "Via Roma 1" with "Scala
		// B" gives "Via Roma 1, Scala B".
		order.setShippingAddress(contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2()));
		order.setShippingPostCode(contact.getZip());
		order.setShippingCity(contact.getCity());
		order.setShippingProv(getProvinceAbbr(contact.getProvince()));
		order.setShippingCountry(getCountryISO2(contact.getCountry()));
		// The building number is sent as the fixed string "0" for every order.
		order.setShippingBuildingNumber("0");

		//billing

		CompanySupplierDefinition definitionData = getDefinitionData();

		// Products are only filled inside this branch, so without billing data the method throws
		// before any row is mapped.
		if(definitionData != null && definitionData.getBilling() != null){

			CompanySupplierDefinitionProperties billingInfo = definitionData.getBilling();
			names=CommonUtils.splitName(billingInfo.getName());
			if(names!=null && names.length>0){
				order.setBillingName(names[0]);
				order.setBillingLastname(names.length==1 || StringUtils.isBlank(names[1]) ? names[0] : names[1]);
			}
			order.setBillingBusinessName(billingInfo.getCompany());
			order.setBillingVATNumber(billingInfo.getVatNumber());
			order.setBillingTINNumber(billingInfo.getTaxcode());
			order.setBillingAddress(billingInfo.getAddress());
			// The billing building number is taken from the billing extraInfo property.
			order.setBillingBuilderNumber(billingInfo.getExtraInfo());
			order.setBillingCity(billingInfo.getCity());
			order.setBillingPostCode(billingInfo.getZipcode());
			order.setBillingProvince(billingInfo.getProvince());
			order.setBillingCountry(getCountryISO2(billingInfo.getCountry()));
			//products
			order.setProducts(new ArrayList<EpriceOrderProduct>());
			for(Order_row or : obs.getOrder_rows()){
				EpriceOrderProduct item = new EpriceOrderProduct();

				item.setQty(or.getQuantity());
				item.setCost(or.getPrice_cost());
				
				// Every order row needs a supplier row whose order_row equals its id; otherwise
				// building fails and sendOrders records the error.
				Order_row_supplier ors = obs.getOrder_rows_supplier().stream().filter(o->o.getOrder_row().equals(or.getId())).findFirst().orElseThrow(()-> new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName() + ".buildOrder", "Order_rows_supplier not found for Order_row "+or.getId()));
				OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
				// Variation rows (a parent SKU on the row, or a variation SKU in the product info)
				// are sent as prefix, underscore and product SKU, e.g. prefix "EP" with sku "A12"
				// gives "EP_A12". All other rows use the supplier row's SKU.
				if(StringUtils.isNotEmpty(or.getSku_parent()) || StringUtils.isNotEmpty(orp.getSku_variation())) {
					String skuPrefix = orp.getSupplier_sku_prefix() + "_";
					item.setCodart(skuPrefix + orp.getSku());
				} else {
					item.setCodart(ors.getSku());
				}
				
				order.getProducts().add(item);
			}
		}
		else
			throw new SupplierException("SUPPLIER_APP_ERROR", this.getClass().getSimpleName() + ".buildOrder", "Dati di fatturazione mancanti: vedi impostazioni Veldeza del fornitore");
		return order;
	}

	/**
	 * Builds, records, validates and submits one order. The built order and the send time go into
	 * driver info before validation, so a rejected order still keeps a record of what would have
	 * been sent.
	 */
	private void sendOrders(OrderBundleSupplier obs){

		try{
			OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();

			EpriceOrder order = buildOrder(obs);
			driver_info.setProperty(
					OrderHeadSupplierDriverInfo.Property.order_sent,
					om.convertValue(order, JsonNode.class)
			);
			driver_info.setProperty(
					OrderHeadSupplierDriverInfo.Property.create_order_date,
					sdf.format(new Date())
			);

			// When this returns false, validateOrderToSend has already set the error message and
			// switched the order off.
			if(!validateOrderToSend(obs, order))
				return;

			RequestParameters params = buildRequestParameters();

			ApiResponse<CreateOrderResponse> response = apiServer.createOrder(
					params,
					order
			);

			CreateOrderResponse data = response.getObj();
			// The raw response is stored before updateOrderSent reads the order number from it.
			driver_info.setProperty(
					OrderHeadSupplierDriverInfo.Property.order_response,
					om.convertValue(data, JsonNode.class)
			);

			updateOrderSent(obs, data);

			obs.logHistorySupplier(HistoryRecord.Action.SENT);

		} catch(ThrottlingException tex) {
			handleThrottlingException(obs);
		} catch(Exception ex ){
			// Any other failure, including SupplierException from buildOrder, becomes an error
			// message with the stack trace. A BaseException contributes its original message.
			obs.setOrderHeadSupplierMessage(
					"error",
					"SUPPLIER_APP_ERROR",
					"Error on sending order "
							+obs.getOrder_head_supplier().getId()+": "
							+(ex instanceof BaseException ? ((BaseException)ex).getOriginalMessage() : ex.getMessage())
							+System.lineSeparator()+System.lineSeparator()
							+"-- STACK TRACE --"
							+System.lineSeparator()
							+ Throwables.getStackTraceAsString(ex)
			);

			obs.switchOffOrder();
		}
	}

	/**
	 * Stores the supplier's numeric order number as the head code and on every row, then marks the
	 * head pending so later runs poll it. A code that was already present logs a DUPLICATION
	 * entry, naming the old code when it differs ignoring case: old "100" and new 101 give
	 * "previous code 100".
	 */
	public void updateOrderSent(OrderBundleSupplier obs, CreateOrderResponse response) {
		obs.getOrder_head_supplier().setModified(new Date());

		String order_supplier_code = Long.toString(response.getOrderNumber());

		if(StringUtils.isNotEmpty(obs.getOrder_head_supplier().getCode())){
			String comment = "";
			if(obs.getOrder_head_supplier().getCode().compareToIgnoreCase(order_supplier_code) != 0)
				comment = "previous code " + obs.getOrder_head_supplier().getCode();
			obs.logHistorySupplier(HistoryRecord.Action.DUPLICATION, comment);
		}

		obs.getOrder_head_supplier().setCode(order_supplier_code);
		obs.getOrder_rows().forEach(or->{
			or.setOrder_supplier_code(order_supplier_code);
		});
		obs.getOrder_head_supplier().setStatus("pending");
		obs.getOrder_head_supplier().setPending(1);
		obs.getOrder_head_supplier().setDate_accepted(new Date());
	}

	/**
	 * Polls the supplier using the stored code, keeps the raw response in driver info and applies
	 * it through updateOrderStatus.
	 */
	public void retrieveOrderStatus(OrderBundleSupplier obs){

		try{

		    RequestParameters params = buildRequestParameters();
		    params.setSValue(obs.getOrder_head_supplier().getCode());
		    params.setCustomerId(systemBundle.getDefinitionData().getApi().getCustomerCode());

			ApiResponse<GetOrderResponse> response = apiServer.getOrder(
					params
			);

			GetOrderResponse data = response.getObj();

			OrderHeadSupplierDriverInfo driver_info = obs.getOrderDriverInfo();
			driver_info.setProperty(
					OrderHeadSupplierDriverInfo.Property.order_status_response,
					om.convertValue(data, JsonNode.class)
			);

			updateOrderStatus(obs, data);

			// Must come after updateOrderStatus, which sets lastStatusReceived.
			obs.logHistorySupplier(HistoryRecord.Action.READ_STATUS, driver_info.getPropertyAsString(OrderHeadSupplierDriverInfo.Property.lastStatusReceived));

		} catch(ThrottlingException t){
			handleThrottlingException(obs);
		} catch(Exception ex ){

			// Unlike sendOrders, a failed poll only records the error and does not switch the
			// order off.
			obs.setOrderHeadSupplierMessage(
					"error",
					"SUPPLIER_APP_ERROR",
					"Error on sending order "
							+obs.getOrder_head_supplier().getId()+": "
							+(ex instanceof BaseException ? ((BaseException)ex).getOriginalMessage() : ex.getMessage())
							+System.lineSeparator()+System.lineSeparator()
							+"-- STACK TRACE --"
							+System.lineSeparator()
							+ Throwables.getStackTraceAsString(ex)
			);
		}
	}

	/**
	 * Finds the response entry whose order number, written as text, equals the stored code. It
	 * then copies tracking onto the rows and the head, and decides the supplier status and pending
	 * flag from the entry's status.
	 */
	public void updateOrderStatus(OrderBundleSupplier obs, GetOrderResponse response) {
		Order_head_supplier ohs = obs.getOrder_head_supplier();
		OrderHeadSupplierDriverInfo driverInfo = obs.getOrderDriverInfo();

		String order_supplier_code = ohs.getCode();

	    // The order number is compared as text with the stored code.
	    OrdersInfo order = response.getOrdersInfo().stream().filter(
	    		o-> Long.toString(o.getOrderNumber().longValue()).compareTo(order_supplier_code) == 0
		).findFirst().orElse(null);

		OrderStatusEnum status = order.getOrderStatus();

		// Per row, the first tracking entry whose article code contains the row's SKU fills
		// courier, tracking, ship date and courier info. Matching is by containment, so SKU "A1"
		// also matches "XA12". Rows without a match keep their values.
		obs.getOrder_rows().stream().forEach(or->{
			OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());

			TrackingsInfo trackingsInfo1 = response.getTrackingsInfo().stream().filter(
					t-> t.getCodArt().contains(orp.getSku())
			).findFirst().orElse(null);

			if(trackingsInfo1 != null){
				if(trackingsInfo1.getCode() != null)
					or.setCourier_code(trackingsInfo1.getCode().getSrCode());
				or.setTracking(trackingsInfo1.getTrackingNumber());
				or.setDate_shipping(trackingsInfo1.getShipDate());
				or.courierInfoAsPOJO(Boolean.TRUE).setTrackingUrl(trackingsInfo1.getTrackingUrl());
				or.courierInfoAsPOJO(Boolean.TRUE).setCourier(trackingsInfo1.getName());
			}
		});

		// Head-level tracking uses the entry whose reference equals the supplier code. Without
		// such an entry, courier, tracking and URL become empty strings and the ship date null,
		// overwriting earlier values.
		Optional<TrackingsInfo> trackingsInfo1 = response.getTrackingsInfo().stream().filter(t -> t.getReference().compareTo(order_supplier_code) == 0).findFirst();
		String carrierTrackingLink = trackingsInfo1.map(TrackingsInfo::getTrackingUrl).orElse("");
		String tracking = trackingsInfo1.map(TrackingsInfo::getTrackingNumber).orElse("");
		String courier = trackingsInfo1.map(TrackingsInfo::getCode).map(CourierEnum::getSrCode).orElse("");
		Date shipDate = trackingsInfo1.map(TrackingsInfo::getShipDate).orElse(null);

		obs.getOrder_head().setCourier_code(courier);
		obs.getOrder_head().setTracking(tracking);
		obs.getOrder_head().putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, carrierTrackingLink);
		obs.getOrder_head().setDate_shipping(shipDate);

		obs.getOrder_head_supplier().setDate_shipped(shipDate);

		driverInfo.setCourierCode(courier);
		driverInfo.setTrackingCode(tracking);
		driverInfo.setLastStatusReceived(status.toString());

		// The general extraInfo enables partial dropshipping only when it is "true", ignoring
		// case; null or any other text means false.
		Boolean partialDropshipping = Boolean.valueOf( Optional.ofNullable(systemBundle.getDefinitionData().getGeneral().getExtraInfo()).orElse("false"));

		// The status mapped by the enum is the default; only final statuses clear pending or
		// override it.
		String orderHeadSupplierStatus = status.getOrder_head_supplier_status();
		if(status.is_final()) {
			// Fulfilled orders: with tracking, polling stops. If the head is older than
			// NUM_DAYS_WAITING_FOR_TRACKING, polling stops with a warning. If not confirmed, the
			// status stays accepted and polling goes on. If confirmed, polling stops, with status
			// accepted under partial dropshipping. Example: created 7 days ago with no tracking
			// and a limit of 6 gives pending 0 and a warning.
			if(OrderStatusEnum.FULFILLED.equals(status)) {
				if (StringUtils.isNotBlank(obs.getOrder_head().getTracking())) {
					obs.getOrder_head_supplier().setPending(0);
				} else if (obs.getOrder_head_supplier().getCreated().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime()
							   .isBefore(LocalDateTime.now().minusDays(NUM_DAYS_WAITING_FOR_TRACKING))) {
					obs.getOrder_head_supplier().setPending(0);
					obs.appendOrderHeadSupplierMessage("warning", "SUPPLIER_SYS_ERROR", "Order ran out of time without tracking");
				} else if (waitingForTrackingsInfo(order)) {
					// Impostato lo status accepted permetto di consultare nuovamente l'api per avere il tracking non appena disponibile
					orderHeadSupplierStatus = "accepted";
				} else {
					if(Boolean.TRUE.equals(partialDropshipping))
						orderHeadSupplierStatus = "accepted";
					obs.getOrder_head_supplier().setPending(0);
				}
			} else {
				// Other final statuses end polling with their mapped status.
				obs.getOrder_head_supplier().setPending(0);
			}
		}
		obs.getOrder_head_supplier().setStatus(orderHeadSupplierStatus);

		// For accepted or shipped heads, every supplier row is confirmed at its full ordered
		// quantity.
		if(Sets.newHashSet("shipped", "accepted").contains(obs.getOrder_head_supplier().getStatus())){
            //dropshipping
            for(Order_row_supplier ors : obs.getOrder_rows_supplier()){
                ors.setQuantity_confirmed(ors.getQuantity());
            }
        }

		obs.getOrder_head_supplier().setModified(new Date());
	}

	/**
	 * True until the supplier flags the order as confirmed; null counts as not confirmed.
	 */
	private boolean waitingForTrackingsInfo(OrdersInfo order) {
		return !Boolean.TRUE.equals(order.getCfm());
	}

	/**
	 * Collects every problem instead of stopping at the first: products, then shipping, then
	 * billing. Any errors are joined with commas into one error message and the order is switched
	 * off; it returns true only when nothing was found.
	 */
	private boolean validateOrderToSend(OrderBundleSupplier obs, EpriceOrder eo) throws Exception {

		List<String> errors = new ArrayList<>();

		eo.getProducts().forEach(item-> {
			List<String> rowErrors = new ArrayList<>();
			String value = item.getCodart();
			if(StringUtils.isBlank(value))
				rowErrors.add("sku must be not blank");

			int ivalue = item.getQty();
			if(ivalue <= 0)
				rowErrors.add("quantity must be greater than 0");

			if(CollectionUtils.isNotEmpty(rowErrors))
				errors.add("Product malformed: "+Joiner.on(",").join(rowErrors));
		});

		List<String> addrErrors = new ArrayList<>();
		// Shared checker that appends to addrErrors. A blank value is reported; length is checked
		// only when maxLength is given, so only the country fields have a limit. "ITA" gives
		// "country must be maximum 2 characters".
		ValueStringChecker valueStringChecker = (value, maxLength, fieldName)-> {
			if(StringUtils.isBlank(value))
				addrErrors.add("%s must be not blank".formatted(fieldName));
			else if(maxLength!=null && value.length()>maxLength)
				addrErrors.add("%s must be maximum %d characters".formatted(fieldName, maxLength));

		};

		valueStringChecker.check(eo.getShippingFirstName(), null, "name");
		valueStringChecker.check(eo.getShippingLastName(), null, "lastname");
		valueStringChecker.check(eo.getShippingAddress(), null, "address");
		valueStringChecker.check(eo.getShippingCellPhone(), null, "telephone");
		valueStringChecker.check(eo.getShippingProv(), null, "province");
		valueStringChecker.check(eo.getShippingCity(), null, "city");
		valueStringChecker.check(eo.getShippingPostCode(), null, "zipcode");
		valueStringChecker.check(eo.getShippingCountry(), 2, "country");

		if(CollectionUtils.isNotEmpty(addrErrors))
			errors.add("Shipping address malformed: "+Joiner.on(",").join(addrErrors));

		// Cleared so billing problems are not mixed with the shipping ones already copied into
		// errors.
		addrErrors.clear();

		valueStringChecker.check(eo.getBillingName(), null, "name");
		valueStringChecker.check(eo.getBillingLastname(), null, "lastname");
		valueStringChecker.check(eo.getBillingBusinessName(), null, "business name");
		valueStringChecker.check(eo.getBillingVATNumber(), null, "vat number");
		valueStringChecker.check(eo.getBillingTINNumber(), null, "tin number");
		valueStringChecker.check(eo.getBillingAddress(), null, "address");
		valueStringChecker.check(eo.getBillingProvince(), null, "province");
		valueStringChecker.check(eo.getBillingCity(), null, "city");
		valueStringChecker.check(eo.getBillingPostCode(), null, "zipcode");
		valueStringChecker.check(eo.getBillingCountry(), 2, "country");

		if(CollectionUtils.isNotEmpty(addrErrors))
			errors.add("Billing info malformed: "+Joiner.on(",").join(addrErrors));

		if(CollectionUtils.isNotEmpty(errors)){
			obs.appendOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", Joiner.on(",").join(errors));
			obs.switchOffOrder();
			return false;
		}


		return true;
	}

	/**
	 * Picks a SKU without prefix: sku_noprefix from the product info, else the product info sku,
	 * else the row SKU with the catalog prefix removed when hasCatalogPrefix finds it. A null row
	 * gives an empty string.
	 */
	protected String getProductSku(Order_row or){

		String skuNoPrefix;

		if(or != null){

			OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());

			if(StringUtils.isNotBlank(orp.getSku_noprefix())){
				return orp.getSku_noprefix();
			}
			else if(StringUtils.isNotBlank(orp.getSku())){
				return orp.getSku();
			}
			else {
				if(orp.getCatalog_id() != null){
					if(hasCatalogPrefix(or.getSku(), orp.getCatalog_id().toString())){
						// Drops the catalog id's length plus two characters; catalog 12 cuts the
						// first 4 characters.
						skuNoPrefix = or.getSku().substring(orp.getCatalog_id().toString().length()+2);
						return skuNoPrefix;
					}
				}
				return or.getSku();
			}

		}
		return "";
	}

	/**
	 * Callback used by validateOrderToSend; a null maxLength disables the length check.
	 */
	@FunctionalInterface
	interface ValueStringChecker {
		void check(String value, Integer maxLength, String fieldName);
	}

}
