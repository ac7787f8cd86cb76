/*
 * Turns a parsed XML order export into nested immutable objects. The constructor reads
 * root/errors, then builds one SpartooOrder per root/orders/order element. Each order reads its
 * scalar fields and dates, builds a Customer, an optional Delivery (which may hold a RelayInfo)
 * and a product list through Product.build. A single XPath object is created per response and
 * passed down through every nested constructor, and all paths below the root are evaluated
 * relative to the element handed in. The order list is built whatever the error code is, so
 * callers check isWsError before trusting getOrders.
 */
package com.veldeza.marketplace.spartoo;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExportOrdersResponse {
	
	/**
	 * One order line; every field is filled from the child element of the same name, so the field
	 * names are also the XML element names.
	 */
	public static class Product {
		
		private final String products_reference;
		private final String products_name;
		private final Integer products_qty;
		private final Integer products_spartoo;
		private final String products_manufacturers;
		private final String products_size;
		private final String products_size_reference;
		private final String products_color;
		private final Double products_price_unit;
		private final Double products_price_unit_with_reduce;
		private final Double products_final_price;
		
		/**
		 * Quantities go through getInt and prices through getDouble, which is why those fields are
		 * Integer and Double.
		 */
		public Product(Element el, XPath xPath) throws XPathExpressionException {
			products_reference = SpartooXmlUtils.getString(el,xPath, "products_reference");
			products_name = SpartooXmlUtils.getString(el,xPath, "products_name");
			products_qty = SpartooXmlUtils.getInt(el,xPath, "products_qty");
			products_spartoo = SpartooXmlUtils.getInt(el,xPath, "products_spartoo");
			products_manufacturers = SpartooXmlUtils.getString(el,xPath, "products_manufacturers");
			products_size = SpartooXmlUtils.getString(el,xPath, "products_size");
			products_color = SpartooXmlUtils.getString(el,xPath, "products_color");
			products_size_reference = SpartooXmlUtils.getString(el,xPath, "products_size_reference");
			products_price_unit = SpartooXmlUtils.getDouble(el,xPath, "products_price_unit");
			products_price_unit_with_reduce = SpartooXmlUtils.getDouble(el,xPath, "products_price_unit_with_reduce");
			products_final_price = SpartooXmlUtils.getDouble(el,xPath, "products_final_price");
		}
		
		/**
		 * Collects the products/product children of one order element in document order. An order
		 * with no products gives an empty list, and the returned list is unmodifiable, so callers
		 * cannot add or remove lines.
		 */
		public static List<Product> build(XPath xPath, Element orderEl) throws XPathExpressionException {
			NodeList elList = (NodeList) xPath.compile("products/product").evaluate(orderEl, XPathConstants.NODESET);
			List<Product> result = new ArrayList<>();
			for (int i = 0; i< elList.getLength(); i++) {
				Element el = (Element) elList.item(i);
				result.add(new Product(el, xPath));
			}
			return Collections.unmodifiableList(result);
		}

		public String getProducts_reference() {
			return products_reference;
		}

		public String getProducts_name() {
			return products_name;
		}

		public Integer getProducts_qty() {
			return products_qty;
		}

		public Integer getProducts_spartoo() {
			return products_spartoo;
		}

		public String getProducts_manufacturers() {
			return products_manufacturers;
		}

		public String getProducts_size() {
			return products_size;
		}
		
		public String getProducts_size_reference() {
			return products_size_reference;
		}

		public Double getProducts_price_unit() {
			return products_price_unit;
		}

		public Double getProducts_price_unit_with_reduce() {
			return products_price_unit_with_reduce;
		}

		public Double getProducts_final_price() {
			return products_final_price;
		}

		public String getProducts_color() {
			return products_color;
		}
	}
	
	/**
	 * Buyer contact data read from the customers element; all eleven fields are strings taken
	 * through SpartooXmlUtils.getString.
	 */
	public static class Customer {
		
		private final String customers_firstname;
		private final String customers_lastname;
		private final String customers_company ;
		private final String customers_street_address;
		private final String customers_suburb;
		private final String customers_city;
		private final String customers_postcode;
		private final String customers_state;
		private final String customers_country;
		private final String customers_email_address;
		private final String customers_telephone;
		
		public Customer( XPath xPath, Element el) throws DOMException, XPathExpressionException {
			 customers_firstname = SpartooXmlUtils.getString( el,xPath, "customers_firstname");
			 customers_lastname = SpartooXmlUtils.getString( el,xPath, "customers_lastname");
			 customers_company = SpartooXmlUtils.getString( el,xPath, "customers_company");
			 customers_street_address = SpartooXmlUtils.getString( el,xPath, "customers_street_address");
			 customers_suburb = SpartooXmlUtils.getString( el,xPath, "customers_suburb");
			 customers_city = SpartooXmlUtils.getString( el,xPath, "customers_city");
			 customers_postcode = SpartooXmlUtils.getString( el,xPath, "customers_postcode");
			 customers_state = SpartooXmlUtils.getString( el,xPath, "customers_state");
			 customers_country = SpartooXmlUtils.getString( el,xPath, "customers_country");
			 customers_email_address = SpartooXmlUtils.getString( el,xPath, "customers_email_address");
			 customers_telephone = SpartooXmlUtils.getString( el,xPath, "customers_telephone");
		}

		public String getCustomers_city() {
			return customers_city;
		}

		public String getCustomers_company() {
			return customers_company;
		}

		public String getCustomers_country() {
			return customers_country;
		}

		public String getCustomers_email_address() {
			return customers_email_address;
		}

		public String getCustomers_firstname() {
			return customers_firstname;
		}

		public String getCustomers_lastname() {
			return customers_lastname;
		}

		public String getCustomers_postcode() {
			return customers_postcode;
		}

		public String getCustomers_state() {
			return customers_state;
		}

		public String getCustomers_street_address() {
			return customers_street_address;
		}

		public String getCustomers_suburb() {
			return customers_suburb;
		}

		public String getCustomers_telephone() {
			return customers_telephone;
		}

	}
	
	/**
	 * Pickup point details, built only when a delivery carries a relay_info element.
	 */
	public static class RelayInfo {
		
		private final int relay_id;
		private final String relay_type;
		private final String relay_name;
		private final String relay_address;
		private final String relay_city;
		private final String relay_postcode;
		private final String relay_country_iso;

		/**
		 * relay_id is mandatory and numeric: a missing element or empty text throws
		 * NullPointerException, and non-digit text throws NumberFormatException. The Integer is
		 * unboxed into the int field.
		 */
		public RelayInfo(XPath xPath, Element el) throws DOMException, XPathExpressionException {
			relay_id = Integer.valueOf(((Element)xPath.compile("relay_id").evaluate(el, XPathConstants.NODE)).getFirstChild().getNodeValue() );
			relay_type = SpartooXmlUtils.getString(el,xPath, "relay_type");
			relay_name = SpartooXmlUtils.getString(el,xPath, "relay_name");
			relay_address = SpartooXmlUtils.getString(el,xPath, "relay_address");
			relay_city = SpartooXmlUtils.getString(el,xPath, "relay_city");
			relay_postcode = SpartooXmlUtils.getString(el,xPath, "relay_postcode");
			relay_country_iso = SpartooXmlUtils.getString(el,xPath, "relay_country_iso");
		}

		public String getRelay_address() {
			return relay_address;
		}

		public String getRelay_city() {
			return relay_city;
		}

		public String getRelay_country_iso() {
			return relay_country_iso;
		}

		public int getRelay_id() {
			return relay_id;
		}

		public String getRelay_name() {
			return relay_name;
		}

		public String getRelay_postcode() {
			return relay_postcode;
		}

		public String getRelay_type() {
			return relay_type;
		}
		
	}

	/**
	 * Shipping address of an order; relayInfo is null unless the delivery element contains
	 * relay_info, so callers must check it before use.
	 */
	public static class Delivery {
		private final String delivery_firstname;
		private final String delivery_lastname ;
		private final String delivery_company ;
		private final String delivery_suburb;
		private final String delivery_street_address ;
		private final String delivery_city ;
		private final String delivery_postcode ;
		private final String delivery_state ;
		private final String delivery_country ;
		private final RelayInfo relayInfo ;

		public Delivery( XPath xPath, Element el) throws DOMException, XPathExpressionException {
			 delivery_firstname = SpartooXmlUtils.getString(el,xPath,  "delivery_firstname");
			 delivery_lastname = SpartooXmlUtils.getString(el,xPath,  "delivery_lastname");
			 delivery_company = SpartooXmlUtils.getString(el,xPath,  "delivery_company");
			 delivery_suburb = SpartooXmlUtils.getString(el,xPath,  "delivery_suburb");
			 delivery_street_address = SpartooXmlUtils.getString(el,xPath,  "delivery_street_address");
			 delivery_city = SpartooXmlUtils.getString(el,xPath,  "delivery_city");
			 delivery_postcode = SpartooXmlUtils.getString(el,xPath,  "delivery_postcode");
			 delivery_state = SpartooXmlUtils.getString(el,xPath,  "delivery_state");
			 delivery_country = SpartooXmlUtils.getString(el,xPath,  "delivery_country");
			 // Evaluating as NODE returns null instead of throwing when nothing matches, which
			 // lets the else branch store null.
			 Element relayInfoEl = (Element) xPath.compile("relay_info").evaluate(el, XPathConstants.NODE);
			 if (relayInfoEl != null) {
				 relayInfo = new RelayInfo(xPath,relayInfoEl);
			 } else {
				 relayInfo = null;
			 }
		}

		public String getDelivery_city() {
			return delivery_city;
		}

		public String getDelivery_company() {
			return delivery_company;
		}

		public String getDelivery_country() {
			return delivery_country;
		}

		public String getDelivery_firstname() {
			return delivery_firstname;
		}

		public String getDelivery_lastname() {
			return delivery_lastname;
		}

		public String getDelivery_postcode() {
			return delivery_postcode;
		}

		public String getDelivery_state() {
			return delivery_state;
		}

		public String getDelivery_street_address() {
			return delivery_street_address;
		}

		public String getDelivery_suburb() {
			return delivery_suburb;
		}

		public RelayInfo getRelayInfo() {
			return relayInfo;
		}
	}
	
	/**
	 * One exported order with its customer, optional delivery and product lines, all parsed
	 * eagerly in the constructor and unchanged afterwards.
	 */
	public static class SpartooOrder {
		
		/**
		 * Known numeric values of orders_status_id, for comparison with getOrders_status_id; the
		 * constructor does not check that a parsed id is one of them.
		 */
		public static class Status {
			public static final int PREPARATION_IN_PROGRESS	=2;
			public static final int ORDER_SHIPPED =3;
			public static final int ORDER_VERIFIED = 1;
			public static final int CANCELLATION_CONFIRMED = 41;
			public static final int PARCEL_LOST = 45;
			public static final int PARCELNOT_DELIVERED = 47;
		}

		private final String orders_id;
		private final String payment_method;
		private final double payment_price;
		/**
		 * shipping_price and shipping_name are Optional because their elements may be absent; the
		 * other scalar fields are required.
		 */
		private final Optional<Double> shipping_price;
		private final Optional<String> shipping_name;
		private final double order_total;
		private final String orders_status_name;

		private final int orders_status_id;
		private final LocalDateTime date_purchased;
		private final LocalDateTime last_modified;
		private final Customer customer;
		private final Delivery delivery;
		
		private final List<Product> products;

		/**
		 * productEl is the order element itself. The required children (orders_id, payment_method,
		 * payment_price, order_total, orders_status_name, orders_status_id and both dates) are
		 * dereferenced directly, so a missing or empty one aborts the whole response with a
		 * NullPointerException. Numeric text goes through Double.valueOf or Integer.valueOf and
		 * throws NumberFormatException on bad input.
		 */
		public SpartooOrder(XPath xPath, Element productEl) throws DOMException, XPathExpressionException {
			orders_id = ((Element) xPath.compile("orders_id").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			payment_method = ((Element) xPath.compile("payment_method").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			String payment_price_el = ((Element) xPath.compile("payment_price").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			payment_price = Double.valueOf(payment_price_el);
			Element shipping_price_el = (Element) xPath.compile("shipping_price").evaluate(productEl, XPathConstants.NODE);
			if (shipping_price_el == null) {
				shipping_price = Optional.empty();
			} else {
				// A shipping_price element that is present but empty has no first child and throws
				// instead of producing an empty Optional.
				shipping_price = Optional.of(Double.valueOf(shipping_price_el.getFirstChild().getNodeValue()));
			}
			Element shipping_name_el = (Element) xPath.compile("shipping_name").evaluate(productEl, XPathConstants.NODE);
			if (shipping_name_el == null) {
				shipping_name = Optional.empty();
			} else {
				// As with shipping_price, an empty shipping_name element throws rather than giving
				// Optional.empty().
				shipping_name =  Optional.of(shipping_name_el.getFirstChild().getNodeValue());
			}
			String order_total_el = ((Element) xPath.compile("order_total").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			order_total = Double.valueOf(order_total_el);
			orders_status_name = ((Element) xPath.compile("orders_status_name").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			orders_status_id = Integer.valueOf(((Element) xPath.compile("orders_status_id").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue() );
			String date_purchased_el = ((Element) xPath.compile("date_purchased").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			// dates come without zero padding
			DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
			// Single-letter fields accept one or two digits when parsing, so both 5 and 05 are
			// read as month five. Text that does not fit the pattern throws
			// DateTimeParseException.
			date_purchased = LocalDateTime.parse(date_purchased_el, dateTimeFormatter);
			String last_modified_el = ((Element) xPath.compile("last_modified").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			// The same formatter is reused, so last_modified must follow the same pattern as
			// date_purchased.
			last_modified = LocalDateTime.parse( last_modified_el, dateTimeFormatter);
			Element customerEl = (Element) xPath.compile("customers").evaluate(productEl, XPathConstants.NODE);
			customer = new Customer(xPath, customerEl);

			Element deliveryEl = (Element) xPath.compile("delivery").evaluate(productEl, XPathConstants.NODE);
			// delivery stays null when the order has no delivery element; customer gets no such
			// check.
			if (deliveryEl != null) {
				delivery = new Delivery(xPath,deliveryEl);
			} else {
				delivery = null;
			}
			// Products are read relative to the order element, so only this order's
			// products/product children are collected.
			products = Product.build(xPath, productEl);
		}
		
		public List<Product> getProducts() {
			return products;
		}
		public String getOrders_id() {
			return orders_id;
		}
		public String getPayment_method() {
			return payment_method;
		}
		public double getPayment_price() {
			return payment_price;
		}
		public Optional<String> getShipping_name() {
			return shipping_name;
		}
		
		public LocalDateTime getDate_purchased() {
			return date_purchased;
		}
		public LocalDateTime getLast_modified() {
			return last_modified;
		}
		public double getOrder_total() {
			return order_total;
		}
		public int getOrders_status_id() {
			return orders_status_id;
		}
		public String getOrders_status_name() {
			return orders_status_name;
		}

		public Optional<Double> getShipping_price() {
			return shipping_price;
		}

		public Customer getCustomer() {
			return customer;
		}

		public Delivery getDelivery() {
			return delivery;
		}
	}
	
	/**
	 * These fields are not final but are assigned only in the constructor; orders holds an
	 * unmodifiable list.
	 */
	private Integer error;
	private List<SpartooOrder> orders;
	
	/**
	 * Unlike the product-check response, a missing root/errors element is accepted and treated as
	 * code 1. If the element is present, its text must parse as an integer.
	 */
	public ExportOrdersResponse(Document doc) {

		try {
			XPath xPath =  XPathFactory.newInstance().newXPath();
			NodeList errors = (NodeList) xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
			if (errors.getLength() == 0 ) {
				error = 1; // a missing errors element means no error
			} else {
				Element errorEl = (Element) errors.item(0);
				error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());
			}
			// Orders are parsed even when error is not 1. An exception from any one order aborts
			// the constructor, so no partial list is kept. XPath exceptions are rewrapped as
			// RuntimeException.
			NodeList productElList = (NodeList) xPath.compile("//root/orders/order").evaluate(doc, XPathConstants.NODESET);
			List<SpartooOrder> _products = new ArrayList<>();
			for (int i = 0; i< productElList.getLength(); i++) {
				Element productEl = (Element) productElList.item(i);
				_products.add(new SpartooOrder(xPath, productEl));
			}
			orders = Collections.unmodifiableList(_products);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Error texts for this export; codes outside the map make getErrorDescription return null.
	 * Map.of rejects duplicate keys when the class is initialised.
	 */
	private static final Map<Integer, String> ws_error_map = Map.of( 
			1, "No error with parameters",
			-1, "The parameter partenaire has not been set up or it is empty",
			-2, "The parameter partenaire does not exist",
			-3, "A required parameter is missing (date or oID/rID )",
			-4, "Invalid date format",
			-428, "Your account has been deactivated. You will no longer have access to our online services.",
			-429, "You have made too many online requests during this 1-hour time period."
			);

	public Integer getError() {
		return error;
	}

	public List<SpartooOrder> getOrders() {
		return orders;
	}
	/**
	 * Unboxes error, which the constructor always sets, and treats every value but 1 as a failure,
	 * for example -4 for an invalid date format.
	 */
	public boolean isWsError(){
		return error != 1;
	}
	public String getErrorDescription() {	
		return ws_error_map.get(error);
	}
}
