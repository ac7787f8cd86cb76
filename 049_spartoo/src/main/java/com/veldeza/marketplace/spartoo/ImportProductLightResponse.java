/*
 * Parses the response to a light product import, a per-size stock update. The constructor reads
 * the top-level error code and then each product under //root/catalogue/products/product. Each
 * product becomes a record holding its sku and one Size per size element. Each Size carries its
 * own Error code and description, looked up in the shared static table. isWsError checks only the
 * top-level code, so per-size failures must be checked through Size.isError.
 */
package com.veldeza.marketplace.spartoo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportProductLightResponse
{
	
	/**
	 * Immutable result for one product, built only through buildProduct.
	 */
	public static record Product(String sku, List<Product.Size> sizes)
	{
		public static record Size(String size_reference, Error error)
		{
			// codes 1 and -18 are not treated as failures
			public boolean isError()
			{
				// Only the codes 1 and -18 (stock unchanged) pass; every other code counts as an
				// error.
				return error.id() != 1 && error.id() != -18;
			}
		}
		public static record Error(int id, String description)
		{
		}

		/**
		 * Reads text directly through getFirstChild rather than SpartooXmlUtils. A missing or
		 * empty reference_partenaire, errors or size_reference element therefore throws instead of
		 * yielding "".
		 */
		public static Product buildProduct(XPath xPath, Element productEl) throws XPathExpressionException
		{
			String sku = ((Element)xPath.compile("reference_partenaire").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue(); 
			
			NodeList sizeNodeList = (NodeList)xPath.compile("size_list/size").evaluate(productEl, XPathConstants.NODESET);
			
			List<Size> sizes = new ArrayList<ImportProductLightResponse.Product.Size>();
			
			for ( int i = 0 ; i < sizeNodeList.getLength() ; i++ )
			{
				Node sizeEl = sizeNodeList.item(i);
				
				// Each size has its own errors element holding the per-size result code, separate
				// from the top-level code.
				int id = Integer.valueOf(((Element)xPath.compile("errors").evaluate(sizeEl, XPathConstants.NODE)).getFirstChild().getNodeValue()); 
				String size_reference = ((Element)xPath.compile("size_reference").evaluate(sizeEl, XPathConstants.NODE)).getFirstChild().getNodeValue(); 
				
				
				// getOrDefault gives "N/A" for unlisted codes. For example, -99 becomes "N/A",
				// while the top-level getErrorDescription returns null for the same code.
				sizes.add(new Size(size_reference, new Error(id, ws_error_map.getOrDefault(id, "N/A"))));
			}
			
			
			return new Product(sku, sizes);
		}
	}
	
	
	/**
	 * Filled once in the static block before any instance exists. The nested records read it for
	 * per-size descriptions.
	 */
	private static final Map<Integer, String> ws_error_map = new HashMap<Integer, String>();
	
	static 
	{
		ws_error_map.put(1, "No error with parameters");
		ws_error_map.put(-1, "The parameter partenaire has not been set up or it is empty");
		ws_error_map.put(-2, "The parameter partenaire does not exist");
		ws_error_map.put(-11, "The parameter xml has not been set up or it is empty");
		ws_error_map.put(-13, "The parameter products_size_reference has not been set up or it is empty");
		ws_error_map.put(-15, "XML syntax error, verify your XML file");
		ws_error_map.put(-18, "The stock is the same as database and it has not been updated");
		ws_error_map.put(-20, "Unable to update stock. Size is no longer valid for the product, the stock for this product and this size is 0.");
		ws_error_map.put(-31, "Size_reference does not exist");
		ws_error_map.put(-428, "Your account has been deactivated. You will no longer have access to our online services.");
		ws_error_map.put(-429, "You have made too many online requests during this 1-hour time period.");
	}

	
	private final Integer error;
	public Integer getError() 
	{
		return error;
	}
	public  String getErrorDescription()
	{
		return ws_error_map.get(error);
	}

	
	private List<Product> products;
	
	public List<Product> getProducts() 
	{
		return products;
	}
	
	public ImportProductLightResponse(Document doc)
	{
		try 
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			
			NodeList errors = (NodeList)xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
			
			Element errorEl = (Element) errors.item(0);
			
			error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());			
			
			// Products sit under an extra catalogue element here, unlike the other response types.
			NodeList productElList = (NodeList)xPath.compile("//root/catalogue/products/product").evaluate(doc, XPathConstants.NODESET);
			
			List<Product> _products = new ArrayList<Product>();
			
			for ( int i=0 ; i < productElList.getLength() ; i++ )
			{
			  Element productEl = (Element)productElList.item(i);
			
			  // Every product element is parsed and none is filtered, so one malformed product
			  // makes the whole constructor fail.
			  _products.add(Product.buildProduct(xPath, productEl));
			 
			}
			
			products = Collections.unmodifiableList(_products); 
		} catch (XPathExpressionException e) 
		{
			throw new RuntimeException(e);
		} 
	}
	public boolean isWsError()
	{
		return !error.equals(1);
	}
}
