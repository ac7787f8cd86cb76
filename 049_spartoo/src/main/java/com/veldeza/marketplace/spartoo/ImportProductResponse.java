/*
 * Parses the response to a full product import into one Product per //root/products/product
 * element. Each Product holds the partner reference, a status and action pair, and a list of
 * detailed errors, each with an id, description and level. The constructor first reads the
 * top-level code, which isWsError and getErrorDescription interpret through a fixed table.
 * Per-product success is judged separately by Product.isOk.
 */
package com.veldeza.marketplace.spartoo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportProductResponse
{
	public static class Product
	{
		private final String sku;
		private final String status;
		private final String action;
		
		private final List<Error> errors;
		
		/**
		 * A non-static inner class, so every Error is bound to an enclosing Product. It is created
		 * inside that Product's constructor.
		 */
		public class Error
		{
			private final int id;
			private final String description;
			private final String level;
			
			public Error(int id, String description, String level)
			{
				this.id = id;
				this.description = description;
				this.level = level;
			}

			public int getId() {return id;}
			public String getDescription() {return description;}
			public String getLevel() {return level;}
		}
		
		/**
		 * reference_partenaire, status and action must each exist with text, or the constructor
		 * throws. errors/error may be absent, which gives an empty list.
		 */
		public Product(XPath xPath, Element productEl) throws XPathExpressionException
		{
			sku = ((Element)xPath.compile("reference_partenaire").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			
			status = ((Element)xPath.compile("status").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			
			action = ((Element)xPath.compile("action").evaluate(productEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
			
			NodeList errorsNodeList = (NodeList)xPath.compile("errors/error").evaluate(productEl, XPathConstants.NODESET);
			
			List<Error> _errors = new ArrayList<ImportProductResponse.Product.Error>();
			
			for ( int i=0 ; i< errorsNodeList.getLength() ; i++ )
			{
				Node errorEl = errorsNodeList.item(i);
				
				// Parsed with Integer.valueOf, so a non-numeric id throws NumberFormatException.
				int id = Integer.valueOf(((Element)xPath.compile("id").evaluate(errorEl, XPathConstants.NODE)).getFirstChild().getNodeValue()); 
				String description = ((Element)xPath.compile("description").evaluate(errorEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
				
				String level = ((Element)xPath.compile("level").evaluate(errorEl, XPathConstants.NODE)).getFirstChild().getNodeValue();
				
				_errors.add(new Error(id, description, level));
			}
			
			errors = Collections.unmodifiableList(_errors);
		}

		public String getSku() { return sku;}
		public String getStatus() { return status;}
		public String getAction() { return action;}
		public List<Error> getErrors() { return errors;}
		
		/**
		 * Requires status to be exactly "OK", case-sensitive, and action to be created or updated.
		 * For example, OK with any other action returns false. The errors list is not consulted.
		 */
		public boolean isOk()
		{
			return "OK".equals(status) && Set.of("created" , "updated").contains(action);
		}
	}
	
	
	/**
	 * Immutable code-to-text table. An unlisted code makes getErrorDescription return null.
	 */
	private static final Map<Integer, String> ws_error_map = Map.of(
			1,"No error with parameters"
			, -1,"The parameter partenaire has not been set up or it is empty"
			, -2,"The parameter partenaire does not exist"
			, -11,"The parameter xml has not been set up or it is empty"
			, -15,"XML syntax error, verify your XML file"
			, -428, "Your account has been deactivated. You will no longer have access to our online services."
			, -429, "You have made too many online requests during this 1-hour time period."

	);	
	
	
	private final Integer error;
	public Integer getError() 
	{
		return error;
	}
	public String getErrorDescription()
	{
		return ws_error_map.get(error);
	}

	private List<Product> products;
	public List<Product> getProducts() 
	{
		return products;
	}
	
	public ImportProductResponse(Document doc)
	{
		try 
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			
			NodeList errors = (NodeList)xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
			
			Element errorEl = (Element) errors.item(0);
			
			// Taken from the first //root/errors element. The constructor fails if that element is
			// missing or empty.
			error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());
			
			NodeList productElList = (NodeList)xPath.compile("//root/products/product").evaluate(doc, XPathConstants.NODESET);
			
			List<Product> _products = new ArrayList<Product>();
			
			for ( int i=0 ; i < productElList.getLength() ; i++ )
			{
				Element productEl = (Element)productElList.item(i);
				
				// Unlike the export response, products are not filtered on reference_partenaire,
				// so each product element must carry all required fields.
				_products.add(new Product(xPath, productEl));
			}
			
			products = Collections.unmodifiableList(_products);
			
			
		} catch (XPathExpressionException e) 
		{
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Only code 1 counts as success.
	 */
	public boolean isWsError()
	{
		return !error.equals(1);
	}
}
