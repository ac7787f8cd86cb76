/*
 * Converts order-related message text into JSON arrays with one line object per input line, plus a
 * code where one applies. Supplier messages are searched for a SUPPLIER_ERROR_ token and status
 * messages for a MARKETPLACE_ERROR_ token; map messages get no token search. When no line yields a
 * code, createMessageContentEnhanced falls back to tagging the first meaningful line with its own
 * text.
 */
package com.veldeza.company.ws.translation;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.company.ws.view.OrderView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OrderSupplierMessageContentEnhancer {
	
	/**
	 * Matches any line and returns it unchanged, so it serves as the fallback code.
	 */
	private List<StringEnhancer> commons = Arrays.asList(			
			
			new MatchRegexpAndAddSelf( ".*" )
			
	);
	
	/**
	 * Uses find: '[SUPPLIER_ERROR_TIMEOUT] late' yields 'SUPPLIER_ERROR_TIMEOUT' because the class
	 * stops at ']'; with no bracket, the code runs to the end of the line.
	 */
	private StringEnhancer enhancerOrderSupplier = new MatchSupplierDriverErrorCode( "SUPPLIER_ERROR_[^\\]]+" );
	private StringEnhancer enhancerOrder = new MatchSupplierDriverErrorCode( "MARKETPLACE_ERROR_[^\\]]+" );
	
	
	public void enhance( Map<String,Object> lv ) {
		
		// instanceof is also false for a missing or null value, so no JSON key is written in that
		// case.
		if ( ! ( lv.get("message_content") instanceof String ) ) {
			return;
		}
		String m = (String)lv.get("message_content") ;
		if( Strings.isNullOrEmpty( m ) ) {
			return;
		}
		
		ArrayNode arrayNode = createMessageContentEnhanced( m );
		
		lv.put("message_content_json", arrayNode);
	}
	
	private ArrayNode createMessageContentEnhanced( String m ) {
		return createMessageContentEnhanced( m, null );
	}
	
	/**
	 * A null list skips token matching, leaving only the fallback.
	 */
	private ArrayNode createMessageContentEnhanced( String m, List<StringEnhancer> listOfEnhancer ) {
		
		String[] lines = m.split("\\r?\\n");
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

		// Shared across all lines: one matched line anywhere cancels the fallback for the whole
		// message.
		boolean matched = false ;
		
		for( int i = 0; i < lines.length; i++) {
			String l = lines[i];
			
			ObjectNode logLine = JsonNodeFactory.instance.objectNode();
			logLine.put( "line", l );
			arrayNode.add( logLine );
			
			if ( CollectionUtils.isNotEmpty( listOfEnhancer ) ) {
				for ( StringEnhancer se : listOfEnhancer ) {
					if ( se.match( l ) ) {
						logLine.put( "code", se.getCode(l) );
						matched = true;
						break;
					}
				}
			}
		}
		
		// fallback: the first non-blank line that is not a separator becomes its own code
		if ( ! matched ) {
			for( int i = 0; i < arrayNode.size(); i++) {
				ObjectNode logLine = (ObjectNode)arrayNode.get(i);
				String l = logLine.get( "line" ).asText();
				// Blank lines and lines starting with '--- ' are never used as the fallback code.
				if ( l.isBlank() || l.startsWith("--- ") ) {
					continue;
				}
				
		        for ( StringEnhancer stringEnhancer : commons ) {
		        	if ( stringEnhancer.match( l ) ) {
		        		logLine.put( "code", stringEnhancer.getCode(l) );
		        		matched = true;
		        		break;
		        	}
		        }
		        
		        if ( matched ) {
		        	break ;
		        }
			}
		}        

		return arrayNode;
	}
	
	/**
	 * Unlike createMessageContentEnhanced, this has no fallback, and a null or empty list returns
	 * an empty array even for non-empty text.
	 */
	private ArrayNode createStringEnhanced( String m, List<StringEnhancer> listOfEnhancer ) {
		
		String[] lines = m.split("\\r?\\n");
		ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();

		if ( CollectionUtils.isNotEmpty( listOfEnhancer ) ) {
			for( int i = 0; i < lines.length; i++) {
				String l = lines[i];
				
				ObjectNode logLine = JsonNodeFactory.instance.objectNode();
				logLine.put( "line", l );
				arrayNode.add( logLine );
				
				for ( StringEnhancer se : listOfEnhancer ) {
					if ( se.match( l ) ) {
						logLine.put( "code", se.getCode(l) );
						break;
					}
				}
			}
		}

		return arrayNode;
	}

	public void enhance( OrderView ov ) {
		
		String supplierMessage = ov.getSupplierMessage();
		// A blank supplier message leaves supplierMessageJson unset.
		if ( StringUtils.isNotBlank( supplierMessage ) ) {
			
			ArrayNode arrayNode = createMessageContentEnhanced( supplierMessage, Arrays.asList( this.enhancerOrderSupplier ) );
			ov.setSupplierMessageJson( arrayNode );
		}
		
		// Always set, even when the status message is blank; a null status message gives an empty
		// array.
		String statusMessage = ov.getStatus_message();
		ov.setStatus_message_enhanced( statusMessage == null ? JsonNodeFactory.instance.arrayNode() : createStringEnhanced( statusMessage, Arrays.asList( this.enhancerOrder ) ) );
	}
}
