/*
 * Wraps the parsed XML reply of a product check. The constructor reads the integer under
 * root/errors and turns every root/products/product element into an immutable Product, using one
 * XPath instance for all lookups. isWsError, isWsErrorThrottling and getErrorDescription then
 * interpret the stored code, and each Product reports its status through literal string
 * comparisons.
 */
package com.veldeza.marketplace.spartoo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckProductResponse {
	
	public static class Product {
		private final String sku;
		private final String size_reference;
		private final String status;
		private final String description;
		
		/**
		 * reference_partenaire is required: if the element is missing or has no text, the cast
		 * result or its first child is null and a NullPointerException escapes. size_reference is
		 * optional and stays null when its element is absent.
		 */
		public Product(XPath xPath, Element productEl) throws XPathExpressionException {
			sku = ((Element) xPath.compile("reference_partenaire").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			Element size_ref_node = (Element) xPath.compile("size_reference").evaluate(productEl, XPathConstants.NODE);
			if (size_ref_node != null) {
				size_reference = size_ref_node.getFirstChild().getNodeValue();
			} else {
				size_reference = null;
			}
			status = SpartooXmlUtils.getString(productEl, xPath, "status");
			description = SpartooXmlUtils.getString(productEl, xPath, "description");
		}
		public String getSku() {
			return sku;
		}
		public String getSize_reference() {
			return size_reference;
		}
		public String getStatus() {
			return status;
		}
		public String getDescription() {
			return description;
		}
		
		/**
		 * The four status checks put the literal first, so a null status gives false instead of
		 * throwing.
		 */
		public boolean isOk() {
			return "OK".equals(status);
		}
		public boolean isCreatedButNotActive() {
			return "EC".equals(status);
		}
		public boolean isKo() {
			return "KO".equals(status);
		}
		public boolean isNotInStock() {
			return "OS".equals(status);
		}

	}
	
	/**
	 * Lookup table for getErrorDescription; a code not listed here makes get return null.
	 */
	private static final Map<Integer, String> ws_error_map = Map.of( 
			1, "No error with parameters",
			-1, "The parameter partenaire has not been set up or it is empty",
			-2, "The parameter partenaire does not exist",
			-11, "The parameter xml has not been set up or it is empty",
			-15, "XML syntax error, verify your XML file",
			-428, "Your account has been deactivated. You will no longer have access to our online services.",
			-429, "You have made too many online requests during this 1-hour time period."
			);
	
	private final Integer error;
	private List<Product> products;
	public Integer getError() {
		return error;
	}
	public String getErrorDescription() {	
		return ws_error_map.get(error);
	}
	public List<Product> getProducts() {
		return products;
	}
	/**
	 * Requires a root/errors element whose text parses as an integer; otherwise errors.item(0) is
	 * null or Integer.valueOf throws NumberFormatException. XPath exceptions are rewrapped as
	 * unchecked.
	 */
	public CheckProductResponse(Document doc) {

		try {
			XPath xPath =  XPathFactory.newInstance().newXPath();
			NodeList errors = (NodeList) xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
			Element errorEl = (Element) errors.item(0);
			error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());
			NodeList productElList = (NodeList) xPath.compile("//root/products/product").evaluate(doc, XPathConstants.NODESET);
			List<Product> _products = new ArrayList<>();
			for (int i = 0; i< productElList.getLength(); i++) {
				Element productEl = (Element) productElList.item(i);
				_products.add(new Product(xPath, productEl));
			}
			products = Collections.unmodifiableList(_products);
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only code 1 counts as success; for example -15, or any unlisted code, returns true.
	 */
	public boolean isWsError(){
		return error != 1;
	}
    public boolean isWsErrorThrottling() {
        return error == -429;
    }
}
