/*
 * Helpers that evaluate a relative XPath against an element and return the first match's text as a
 * String, Integer or Double. A missing element gives "" for strings and null for numbers.
 */
package com.veldeza.marketplace.spartoo;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SpartooXmlUtils
{

	/**
	 * A single child's value is returned as is, without trimming. With several children, each
	 * value is trimmed before joining. For example, children " a " and "b" give "ab".
	 */
	public static String getString(Element el, XPath xPath, String key) throws XPathExpressionException 
	{
		Element element = (Element)xPath.compile(key).evaluate(el, XPathConstants.NODE);
		if ( element == null ) return "";
		if ( element.getChildNodes().getLength() == 0 ) return "";
		if ( element.getChildNodes().getLength() == 1 ) return element.getFirstChild().getNodeValue();
		// several child nodes: join their trimmed values
		String res = "";
		for ( int i = 0 ; i < element.getChildNodes().getLength() ; i++ )
		{
			Node child = element.getChildNodes().item(i);
			res += child.getNodeValue().toString().trim(); 
		}
		
		return res;
	}

	/**
	 * Checks for the element and its first child, then reuses getString, which evaluates the XPath
	 * a second time. Blank text gives null. Text that is not an integer throws
	 * NumberFormatException.
	 */
	public static Integer getInt(Element el, XPath xPath, String key) throws XPathExpressionException
	{
		Element element = (Element)xPath.compile(key).evaluate(el, XPathConstants.NODE);
		
		if ( element == null ) return null;
		
		if ( element.getFirstChild() == null ) return null;
		
		String stringValue = getString(el, xPath, key);
		
		if ( stringValue.isBlank() ) return null;
		
		return Integer.valueOf(stringValue);
	}	
	
	
	/**
	 * Same steps as getInt, but parses with Double.valueOf. Blank text gives null and unparsable
	 * text throws NumberFormatException.
	 */
	public static Double getDouble(Element el, XPath xPath, String key) throws XPathExpressionException
	{
		Element element = (Element)xPath.compile(key).evaluate(el, XPathConstants.NODE);
		
		if ( element == null ) return null;
		
		if ( element.getFirstChild() == null ) return null;
		
		String stringValue = getString(el, xPath, key);
		
		if ( stringValue.isBlank() ) return null;
		
		return Double.valueOf(stringValue);
	}	
	
}
