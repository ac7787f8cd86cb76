/*
 * Drives supplier orders through a REST client. processOrders first rejects the batch if any
 * supplier head has no saved id, then prepares the bundles. For each bundle it either creates and
 * confirms a new supplier order through sendOrders or polls an existing one through
 * retrieveOrderStatus, and last it carries fatal and shipped outcomes over to the order heads. The
 * per-bundle steps report problems as messages on the bundle, and sendOrders also switches the
 * bundle off, so one failing order does not stop the rest. fixPreviousErrors is a separate repair
 * pass that fills missing supplier SKUs and clears stale messages and driver info.
 */
package com.veldeza.supplier.life365;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.veldeza.common.SrHttpError;
import com.veldeza.common.dto.ContactInfoDto;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.HistoryRecord;
import com.veldeza.common.model.json.OrderHeadSupplierDriverInfo;
import com.veldeza.common.model.json.OrderRowProduct;
import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.OrdersBundleSupplier;
import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.SupplierException;
import com.veldeza.supplier.SystemBundleSupplier;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Life365Driver extends SupplierDriver {
	public Life365Driver() {
		super();
	}
	
	/**
	 * Always returns true. It is static, so callers can ask without an instance.
	 */
	public static Boolean isAutomaticOrdersSupported() {
		return true;
	}
	
	/**
	 * Kept as a separate factory so a subclass can hand processOrders a different client. The
	 * default builds one from the bundle's system settings.
	 */
	protected Life365RestClient buildLife365RestClient(final SystemBundleSupplier systemBundle) {
		return new Life365RestClientImpl(systemBundle);
	}
	@Override
	public void processOrders(final OrdersBundleSupplier orders) throws Exception {
		// Any supplier head with a null or zero id fails the whole call before buildOrders runs or
		// any network call is made.
		for (OrderBundleSupplier ob : orders.getOrderBundles()) {
			if(ob.getOrder_head_supplier().getId() != null && ob.getOrder_head_supplier().getId() != 0L) {
				continue;
			}
			throw new RuntimeException("order_head_supplier.id is missing, ensure record are saved with its own id before passing them to driver");
		}
		
		buildOrders(orders);
		
		final Life365RestClient restClient = buildLife365RestClient(systemBundle);
		
		for (final OrderBundleSupplier ob : orders.getOrderBundles()) {
			// Bundles already flagged error or fatal are switched off and are neither sent nor
			// polled.
			if(ob.getOrder_head_supplier().getMessage_class().equals("error")
					|| ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
				ob.switchOffOrder();
				continue;
			}
			// A bundle that already has a supplier code but still reads none or standby is moved
			// to pending here, so the switch below polls it instead of sending it again.
			if(!ob.getOrder_head_supplier().getCode().isEmpty() && (ob.getOrder_head_supplier().getStatus().equals("none") || ob.getOrder_head_supplier().getStatus().equals("standby"))) {
				ob.getOrder_head_supplier().setStatus("pending");
				ob.getOrder_head_supplier().setPending(1);
				ob.getOrder_head_supplier().setDate_pending(new Date());
			}
			// Routing: none or standby creates the order, while pending, accepted and shipped poll
			// the supplier. Any other status, for example refused, only sets pending to 0.
			switch(ob.getOrder_head_supplier().getStatus()) {
			case "none":
			case "standby":
				if(!StringUtils.isBlank(ob.getOrder_head_supplier().getCode())) {
					ob.setOrderHeadSupplierMessage("fatal", "SUPPLIER_APP_ERROR", "The supplier order has been already created!");
					ob.switchOffOrder();
					break;
				}
				sendOrders(ob, restClient);
				break;
			case "pending":
			case "accepted":
			case "shipped":
				retrieveOrderStatus(ob, restClient);
				break;
			default:
				ob.getOrder_head_supplier().setPending(0);
				break;
			}
		}

		// Runs after every bundle has been handled, so it sees the statuses and messages set
		// earlier in this call. Fatal clears pending, and a shipped supplier order marks the order
		// head as sent, keeping the previous status in status_old.
		for (final OrderBundleSupplier ob : orders.getOrderBundles()) {
			if(ob.getOrder_head_supplier().getMessage_class().equals("fatal")) {
				ob.getOrder_head_supplier().setPending(0);
			}
			if(ob.getOrder_head_supplier().getStatus().equals("shipped")) {
				ob.getOrder_head().setStatus_old(ob.getOrder_head().getStatus());
				ob.getOrder_head().setStatus("sent");
			}
		}
	}

	/**
	 * Prefers the prefix-free SKU, then the plain SKU. Returns an empty string, never null, when
	 * both are blank.
	 */
	protected String getProductSku(final Order_row or) {
		final OrderRowProduct orp = new OrderRowProduct(or.getProduct_info());
		if(!StringUtils.isBlank(orp.getSku_noprefix())) {
			return orp.getSku_noprefix();
		} else if(!StringUtils.isBlank(orp.getSku())) {
			return orp.getSku();
		} else {
			return "";
		}
	}
	
	/**
	 * Each supplier row with a blank SKU gets prefix + "_" + variation, or prefix + "_" + SKU when
	 * there is no variation; for example, prefix L3 and variation 123 give L3_123. Rows whose
	 * product has no prefix stay blank and do not count as errors.
	 */
	public void fixPreviousErrors(List<OrderBundleSupplier> orders) {
		for (final OrderBundleSupplier ob : orders) {
			if(ob.getOrder_head_supplier() == null) {
				continue;
			}
			
			// One-element array used as a flag. It is set when a row has a prefix but neither a
			// variation nor a SKU; the row loop then stops and the bundle's messages and driver
			// info stay as they were, while rows fixed before it keep their new SKU.
			final Boolean[] hasErrors = {false};
			
			for(final Order_row_supplier orSupplier : ob.getOrder_rows_supplier()) {
				if(!StringUtils.isBlank(orSupplier.getSku())) {
					continue;
				}
				final OrderRowProduct orp = new OrderRowProduct(ob.getOrder_row_reference_map().get(orSupplier).getProduct_info());
				if(StringUtils.isBlank(orp.getSupplier_sku_prefix())) {
					continue;
				}
				final String skuPrefix = orp.getSupplier_sku_prefix() + "_"; 
				if(!StringUtils.isBlank(orp.getSku_variation())) {
					orSupplier.setSku(skuPrefix+orp.getSku_variation());
					continue;
				} else if(!StringUtils.isBlank(orp.getSku())) {
					orSupplier.setSku(skuPrefix+orp.getSku());
					continue;
				}
				hasErrors[0] = true;
				break;
			}
			
			if(hasErrors[0]) {
				continue;
			}
			
			ob.cleanOrderHeadSupplierMessage();
			
			final String ohsStatus = ob.getOrder_head_supplier().getStatus();

			final OrderHeadSupplierDriverInfo driverInfo = ob.getOrderDriverInfo();
			
			// Orders never sent lose all driver info. Orders already at the supplier keep
			// everything except throttling, the last received status, the courier code and the
			// tracking code.
			if("none".equals(ohsStatus) || "standby".equals(ohsStatus)) {
				driverInfo.removeAll();
			} else {
				driverInfo.removeProperties(
						Sets.newHashSet(
								OrderHeadSupplierDriverInfo.Property.throttling,
								OrderHeadSupplierDriverInfo.Property.lastStatusReceived,
								OrderHeadSupplierDriverInfo.Property.courier_code,
								OrderHeadSupplierDriverInfo.Property.tracking_code
						)
				);
			}

		}
	}
	
	/**
	 * Creates a cart, fills it row by row, resolves country and province to the supplier's numeric
	 * ids, sets the address and dropshipping, then turns the cart into a confirmed order. Each
	 * validation failure appends an error, switches the bundle off and returns before any order is
	 * created; the cart created at the start is left as it is.
	 */
	private void sendOrders(final OrderBundleSupplier obSupplier, final Life365RestClient restClient) {
		try {
			Life365Cart.Id cartId = restClient.createCart().id();

			boolean hasBlankSku = false;

			for (Order_row_supplier ors : obSupplier.getOrder_rows_supplier()) {
				// This lookup still runs after a blank SKU has been found, so a supplier row with
				// no matching order row aborts the whole send through the handlers below.
				Order_row or = obSupplier.getOrder_rows().stream().filter(_or -> _or.getId().equals(ors.getOrder_row())).findFirst()
						.orElseThrow(() -> new SupplierException(
								"SUPPLIER_APP_ERROR",
								this.getClass().getSimpleName()+".orderToJson",
								"Order_row not found for order_row_supplier" + ors.getId()
						));
				// A blank sku switches the order off and no further rows are added to the cart.
				if(hasBlankSku) {
					continue;
				}
				if(StringUtils.isBlank(ors.getSku())) {
					obSupplier.setOrderHeadSupplierMessage("error", "SUPPLIER_APP_ERROR", "Unable to find valid sku on order_row_supplier");
					obSupplier.switchOffOrder();
					hasBlankSku = true;
					continue;
				}
				restClient.addProductToCart(cartId, ors.getSku(), or.getQuantity());
			}
			if(hasBlankSku) {
				return;
			}
			
			final ContactInfoDto contact = ContactInfoDto.from(obSupplier.getOrder_head());
			
			// The two address lines are joined with a comma, so Via Roma 1 and Scala B become Via
			// Roma 1, Scala B. A blank second line adds nothing.
			final String shippingAddress = contact.getAddress1() + (StringUtils.isBlank(contact.getAddress2()) ? "" : ", " + contact.getAddress2());
			
			String countryIso2;
			// An empty country defaults to IT. Otherwise the inherited converter's result is
			// uppercased and must be exactly two characters long.
			if(Strings.isNullOrEmpty(contact.getCountry())) {
				countryIso2 = "IT";
			} else {
				countryIso2 = getCountryISO2(contact.getCountry()).toUpperCase();
			}
			
			if(countryIso2.length() != 2) {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order cause country is not valid. Must be ISO2 or ISO3 but it is: "+contact.getCountry());
				obSupplier.switchOffOrder();
				return;
			}
			
			final Map<String, Integer> life365MapCountryToId = restClient.getMapCountryToId();
			if(!life365MapCountryToId.containsKey(countryIso2)) {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to locate country on Life365 for country code "+ countryIso2);
				obSupplier.switchOffOrder();
				return;
			}
			int life365CountryId = life365MapCountryToId.get(countryIso2);

			// Province is required. It is uppercased before being matched against the city map for
			// the chosen country id, so mi is looked up as MI.
			if (Strings.isNullOrEmpty(contact.getProvince())) {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order cause province is not present");
				obSupplier.switchOffOrder();
				return;
			}
			final Map<String, Integer> life365MapCityToId = restClient.getMapCityToId(life365CountryId);
			if (!life365MapCityToId.containsKey(contact.getProvince().toUpperCase())) {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order cause province provided is not valid on life365: "+ contact.getProvince().toUpperCase());
				obSupplier.switchOffOrder();
				return;
			}
			int province = life365MapCityToId.get(contact.getProvince().toUpperCase());

			// The contact name fills both of the first two fields, and the phone falls back to the
			// mobile number when it is blank.
			Life365_shipping_address shipping_address = new Life365_shipping_address(
					contact.getName(),
					contact.getName(),
				life365CountryId,
					province,
					contact.getCity(),
					shippingAddress,
					contact.getZip(),
					StringUtils.isBlank(contact.getPhone()) ? contact.getMobile() : contact.getPhone()
			);
			Life365Cart cart = restClient.setOrderShippingAddress(cartId, shipping_address);

			// If the cart comes back empty after the address is set, the send ends with no message
			// and no switch-off, so the bundle keeps its current status.
			if(cart.items().size() == 0) {
				return;
			}

			// Order of calls: dropshipping is enabled on the cart before the cart becomes an
			// order, and the new order is confirmed by its id straight after.
			restClient.setDropshipping(cartId, true);

			Life365Order order = restClient.createOrderFromCart(cartId);
			order = restClient.confirmOrder(order.id());
			
			// The supplier order id is passed as a decimal string, which retrieveOrderStatus later
			// reads back with Long.valueOf.
			obSupplier.setOrderSupplierAsPending(Long.toString(order.id().id()));

		} catch (RestException ex) {
			// A REST failure records the HTTP error details when the exception carries them, while
			// any other runtime failure records its full stack trace. Both switch the bundle off.
			final SrHttpError httpError = ex.getHttpError();
			if(httpError != null) {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order: \n"+ex.getMessage()+"\n"+ex.getCode()+"\n"+ex.getOriginalMessage()+ "\n" + httpError.printAsHttpErrorMessage());
			} else {
				obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order: \n"+ex.getMessage()+"\n"+ex.getCode()+"\n"+ex.getOriginalMessage());
			}
			obSupplier.switchOffOrder();
		} catch (RuntimeException ex) {
			obSupplier.appendOrderHeadSupplierMessage("error", "", "Unable to create supplier order: \n"+Throwables.getStackTraceAsString(ex));
			obSupplier.switchOffOrder();
		}
	}
	
	/**
	 * Polls one supplier order and maps its state onto the bundle. Failures only append messages;
	 * unlike sendOrders, nothing here switches the bundle off.
	 */
	public void retrieveOrderStatus(final OrderBundleSupplier ob, final Life365RestClient restClient) {
		try {
			if(Strings.isNullOrEmpty(ob.getOrder_head_supplier().getCode())) {
				ob.appendOrderHeadSupplierMessage("error", "", "order_head_supplier.code is empty. Unable to retriverOrderStatus");
				return;
			}

			// The code must be numeric, otherwise Long.valueOf throws NumberFormatException, which
			// the handler at the end records.
			var orderId = new Life365Order.Id(Long.valueOf(ob.getOrder_head_supplier().getCode()));
			
			Life365Order order = restClient.getOrder(orderId);
			// Recorded as stato-logistic_state, so stato 2 with PICKED gives 2-PICKED.
			ob.setLastStatusReceived(Integer.toString(order.stato()) + "-" + order.logistic_state());
			ob.logHistorySupplier(HistoryRecord.Action.READ_STATUS, "read status "+ order.stato() +  " with logistic_state " + order.logistic_state());
			// A stato of 99 refuses the order whatever its logistic state. Any other stato is
			// decided by logistic_state, and a null value there makes the string switch throw
			// NullPointerException.
			switch(order.stato()) {
			case 99:
				ob.orderSupplierRefused();
				break;
			default:
				switch(order.logistic_state()) {
				// These states leave the bundle's status unchanged.
				case "CONFIRMED":
				case "BOOKED":
				case "UNCONFIRMED":
					break;
				case "UNDELIVERABLE":
				case "UNDELIVERABLE (IMPORTED)":
					// An order that is already refused is not refused again on later polls.
					if(!ob.getOrder_head_supplier().getStatus().equals("refused")) {
						ob.orderSupplierRefused();
					}
					break;
				case "ACCEPTED":
				case "READY-FOR-PICKING":
				case "PICKING":
				case "PICKED":
					ob.orderSupplierAccepted();
					break;
				case "IN-TRANSIT":
				case "DELIVERED":
					// Known courier ids map to a code for the order head and a labelled supplier
					// code. An unknown id such as 3 is used as both codes, "3", and a warning is
					// added. A null courier skips this step, but the order is still marked
					// shipped.
					if(order.courier() != null) {
						String order_head_courier_code;
						String supplier_courier_code;
						
						switch(order.courier()) {
						case 1:
							order_head_courier_code = "BARTOLINI1";
							supplier_courier_code = "BRT EXPRESS (1)";
							break;
						case 2:
							order_head_courier_code = "Ritiro a magazzino";
							supplier_courier_code = "Ritiro a magazzino (2)";
							break;
						case 4:
							order_head_courier_code = "TNT";
							supplier_courier_code = "TNT EXPRESS (4)";
							break;
						case 5:
							order_head_courier_code = "DPD EXPRESS";
							supplier_courier_code = "DPD EXPRESS (5)";
							break;
						case 6:
							order_head_courier_code = "FERCAM";
							supplier_courier_code = "Fercam - Dachser (6)";
							break;
						case 7:
							order_head_courier_code = "Palletways";
							supplier_courier_code = "Palletways (7)";
							break;
						case 8:
							order_head_courier_code = "Consegna Carta";
							supplier_courier_code = "Consegna Carta (8)";
							break;
						case 9:
							order_head_courier_code = "DHL";
							supplier_courier_code = "DHL (9)";
							break;
						default:
							supplier_courier_code = Integer.toString(order.courier());
							order_head_courier_code = supplier_courier_code;
							ob.appendOrderHeadSupplierMessage(
									"warning",
									"SUPPLIER_APP_ERROR",
									"Courier id unknown (" + supplier_courier_code + ")");
							break;
						}
						ob.setCourierCode(supplier_courier_code, order_head_courier_code);
					}
					ob.orderSupplierShipped();
					String tracking_url = order.tracking_url();
					if(!Strings.isNullOrEmpty(tracking_url)) {
						// Only the URL is passed on; the tracking code argument here is always
						// null.
						String tracking_code = null;
						ob.setTracking(tracking_code, tracking_url);
					}
					break;
				default:
					ob.appendOrderHeadSupplierMessage("warning", "SUPPLIER_APP_ERROR", "Order logistic state retrieved unknown ("+ order.logistic_state() +")");
					break;
				}
			}
		} catch (RuntimeException ex) {
			ob.appendOrderHeadSupplierMessage("error", "", "Unable to retrieveOrderStatus: \n"+Throwables.getStackTraceAsString(ex));
		}
	}

}
