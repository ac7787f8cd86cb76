/*
 * Reads the response to an order or return status update. The only outcome kept is the top-level
 * error code, which defaults to 1 when the response has no //root/errors element. A static table
 * maps the order-specific codes to text for getErrorDescription. isWsError treats any code other
 * than 1 as a failure.
 */
package com.veldeza.marketplace.spartoo;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateOrderResponse
{
	
	/**
	 * A missing errors element counts as success (code 1). If the element is present, its text
	 * must be an integer, or the constructor throws.
	 */
	public UpdateOrderResponse(Document doc)
	{
		try
		{
			XPath xPath = XPathFactory.newInstance().newXPath();
			
			NodeList errors = (NodeList)xPath.compile("//root/errors").evaluate(doc, XPathConstants.NODESET);
		    
			if ( errors.getLength() == 0 )
			{
				error = 1;
			}
			else
			{
				Element errorEl = (Element) errors.item(0);
				error = Integer.valueOf(errorEl.getFirstChild().getNodeValue());
			}
			
		}
		catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * LinkedHashMap keeps codes in insertion order. This class only ever looks them up by key.
	 */
	private static final Map<Integer, String> ws_error_map = new LinkedHashMap<Integer, String>();
	
	static 
	{
		ws_error_map.put(1, "No error with parameters");
		ws_error_map.put(-1, "The parameter partenaire has not been set up or it is empty");
		ws_error_map.put(-2, "The parameter partenaire does not exist");
		ws_error_map.put(-5, "The rID/oID parameter or the status parameter is missing");
		ws_error_map.put(-6, "The order or return were not found, verify the OID / RID parameter or the partner parameter.");
		ws_error_map.put(-8, "Tracking number data entry error");
		ws_error_map.put(-9, "The new status is identical to the current status");
		ws_error_map.put(-10, "The new status does not exist");
		ws_error_map.put(-17, "Crossdock order: parcel number required");
		ws_error_map.put(-19, "Problem with the chronology of the order: The status 2 only applies if the order is in status 11. The status 3 only applies if the order is in status 2. The status 41 only applies if the order is not in status 3");
		ws_error_map.put(-26, "The order has a return and therefore cannot be declared a lost parcel / NPAI");
		ws_error_map.put(-27, "The order has already been cancelled");
		ws_error_map.put(-28, "Order not found");
		ws_error_map.put(-29, "Unknown error (loss / NPAI)");
		ws_error_map.put(-30, "The order is too old to go on status 3. Contact Marketplace department.");
		ws_error_map.put(-428, "Your account has been deactivated. You will no longer have access to our online services.");
		ws_error_map.put(-429, "You have made too many online requests during this 1-hour time period.");

			
	}
	

	
	
	/**
	 * Set only by the constructor and never null after it returns.
	 */
	private Integer error;
	
	public Integer getError() 
	{
		return error;
	}

	/**
	 * Any code other than 1 fails, including -9 (status unchanged). The light import response
	 * instead exempts its unchanged-stock code -18 at size level.
	 */
	public boolean isWsError()
	{
		return !error.equals(1);
	}
	/**
	 * Returns null for any code not in the table.
	 */
	public String getErrorDescription()
	{
		return ws_error_map.get(error);
	}
	
	

}
