/*
 * Turns an export-products XML response into read-only Java objects. The constructor reads the
 * top-level error code first. It then builds a Product for each product element that has a
 * reference_partenaire child. Each Product reads its fields through SpartooXmlUtils and its sizes
 * through Size.build. One XPath instance, created in the constructor, is passed down to every
 * nested parser. getErrorDescription and isWsError interpret the stored code against a fixed
 * table, where 1 means success.
 */
package com.veldeza.marketplace.spartoo;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExportProductResponse
{
	public static class Size
	{
		private final String size_name;
		private final Integer size_quantity; 

		private final String size_reference;
		private final String ean;
		
		public Size(String size_name, Integer size_quantity, String size_reference, String ean)
		{
			this.size_name = size_name;
			this.size_quantity = size_quantity;
			this.size_reference = size_reference;
			this.ean = ean;
		}
		
		/**
		 * Builds one Size per size_list/size element under productEl, evaluated relative to that
		 * product rather than the whole document. It returns an unmodifiable list, which is empty
		 * when the product has no sizes.
		 */
		public static List<Size> build(XPath xPath, Element productEl) throws XPathExpressionException
		{
			  NodeList sizeList = (NodeList)xPath.compile("size_list/size").evaluate(productEl, XPathConstants.NODESET);
			  List<Size> result = new ArrayList<Size>();
			  
			  for ( int i = 0 ; i < sizeList.getLength() ; i++ )
			  {
				  Element sizeEl = (Element)sizeList.item(i);
				  
				  String size_name = SpartooXmlUtils.getString(sizeEl, xPath, "size_name");
				  // The quantity comes from product_stock_quantity, not from an element named
				  // after the field.
				  int size_quantity = SpartooXmlUtils.getInt(sizeEl, xPath, "product_stock_quantity");
				  String size_reference = SpartooXmlUtils.getString(sizeEl, xPath, "size_reference");
				  String ean = SpartooXmlUtils.getString(sizeEl, xPath, "ean");

				  result.add(new Size(size_name, size_quantity, size_reference, ean));
			  }
			  
			  return Collections.unmodifiableList(result);
		}

		public String getSize_name() { return size_name;}
		public Integer getSize_quantity() {return size_quantity;}
		public String getSize_reference() {return size_reference;}
		public String getEan() {return ean;}
		
	}
	
	public static class Product
	{
		private final String sku;
		private final String product_url;
		private final String product_name;
		private final String brand;
		private final String product_sex;
		private final Double product_price;
		private final Integer product_quantity;
		private final Integer color_id;
		private final String product_description;
		private final String product_color;
		private final List<Size> size_list;
		private final List<String> photos;

		
		/**
		 * String fields go through getString, so a missing element yields "" rather than null.
		 * Numeric fields go through getInt and getDouble, which yield null when the element is
		 * missing or blank. The sku is read from reference_partenaire and the brand from
		 * manufacturers_name.
		 */
		public Product(XPath xPath, Element el) throws DOMException, XPathExpressionException
		{
			sku = SpartooXmlUtils.getString(el, xPath, "reference_partenaire");
			
			product_url = SpartooXmlUtils.getString(el, xPath, "product_url");
			
			product_name = SpartooXmlUtils.getString(el, xPath, "product_name");
			
			brand = SpartooXmlUtils.getString(el, xPath, "manufacturers_name");
			
			product_sex = SpartooXmlUtils.getString(el, xPath, "product_sex");
			product_price = SpartooXmlUtils.getDouble(el, xPath, "product_price");
			product_quantity = SpartooXmlUtils.getInt(el, xPath, "product_quantity");
			color_id = SpartooXmlUtils.getInt(el, xPath, "color_id");
			
			product_description = SpartooXmlUtils.getString(el, xPath, "product_description");
			
			product_color = SpartooXmlUtils.getString(el, xPath, "product_color");
			
			size_list = ExportProductResponse.Size.build(xPath, el); 
			
			List<String> _photos = new ArrayList<String>();
			
			// photos are exposed as photos/url1 .. photos/url8
			for ( int i = 1 ; i <= 8 ; i++ )
			{
				String url = SpartooXmlUtils.getString(el, xPath, "photos/url" + i);
				
				// getString returns "" for an absent slot, so only filled slots are kept, in order
				// and without gaps. For example, if only url1 and url3 are set, the list is [url1,
				// url3].
				if ( !Strings.isNullOrEmpty(url) )
				{
					_photos.add(url);
					
				}
			}
			
			photos = Collections.unmodifiableList(_photos);
		}
		
		public String getBrand() 
		{
			return brand;
		}

		public Integer getColor_id() 
		{
			return color_id;
		}

		public List<String> getPhotos() 
		{
			return photos;
		}

		public String getProduct_color() 
		{
			return product_color;
		}


		public String getProduct_description() 
		{
			return product_description;
		}

		public String getProduct_name() 
		{
			return product_name;
		}

		public Double getProduct_price() 
		{
			return product_price;
		}

		public Integer getProduct_quantity() 
		{
			return product_quantity;
		}

		public String getProduct_sex() 
		{
			return product_sex;
		}

		public String getProduct_url() 
		{
			return product_url;
		}

		public List<Size> getSize_list() 
		{
			return size_list;
		}

		public String getSku() 
		{
			return sku;
		}

		
	}
	
	/**
	 * Top-level result code read from the first //root/errors element. It is assigned only in the
	 * constructor.
	 */
	private Integer error;
	
	public Integer getError() 
	{
		return error;
	}
	/**
	 * Reads the text of the first //root/errors element as an integer before parsing any products.
	 * If that element is missing or empty, the constructor fails. An XPathExpressionException is
	 * rethrown unchecked, so callers see no checked exception.
	 */
	public ExportProductResponse(Document doc)
	{
		try 
		{

			XPath xPath = XPathFactory.newInstance().newXPath();
			
			NodeList errors = (NodeList)xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
			
			Element errorEl = (Element) errors.item(0);
			
			error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());			
			
			NodeList productElList = (NodeList)xPath.compile("//root/products/product").evaluate(doc, XPathConstants.NODESET);
			List<Product> _products = new ArrayList<ExportProductResponse.Product>();
			  for ( int i=0 ; i < productElList.getLength() ; i++ )
			  {
				  Element productEl = (Element)productElList.item(i);
				  // Product elements without a reference_partenaire child are skipped, so the
				  // product list can be shorter than the number of product elements.
				  Element ref = (Element) xPath.compile("reference_partenaire").evaluate(productEl, XPathConstants.NODE);
				  
				  if ( ref != null )
				  {
					  _products.add(new Product(xPath, productEl));
				  }
			  }
			  
			  products = Collections.unmodifiableList(_products);
     
			
		} catch (XPathExpressionException e) 
		{
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * Immutable table from code to text. Any code not listed makes getErrorDescription return
	 * null.
	 */
	private static final Map<Integer, String> ws_error_map = Map.of(
			
			1,"No error with parameters"
			, -1,"The parameter partenaire has not been set up or it is empty"
			, -2,"The parameter partenaire does not exist"
			, -428, "Your account has been deactivated. You will no longer have access to our online services."
			, -429, "You have made too many online requests during this 1-hour time period."

			);	 
	
	public String getErrorDescription()
	{
		return ws_error_map.get(error);
	}

	
	private List<Product> products;
	
	public List<Product> getProducts() 
	{
		return products;
	}

	/**
	 * Code 1 is the only success value. Every other code, including ones missing from the table,
	 * counts as a web-service error.
	 */
	public boolean isWsError()
	{
		return !error.equals(1);
	}
	
}
