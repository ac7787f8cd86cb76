/*
 * Typed view over the JSON extra_info of a Payment_transaction, built like the Payment wrapper. A
 * null node becomes an empty ObjectNode. Reads go through Property keys and fall back to a caller
 * default when a key is absent or reading fails, and writes go into the same node. clean discards
 * every entry at once, and getNestedNode returns a raw sub-node where getNestedProperty returns
 * text. Nothing reaches the transaction until update serializes the node into it.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.master.Payment_transaction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Wraps a JsonNode to get a friendly way to query and write properties
 *
 */
public class PaymentTransactionExtraInfo {

	private static final Logger logger = LoggerFactory.getLogger(PaymentTransactionExtraInfo.class); 

    // List of known properties used in extra_info
    public enum Property {
    		
            /**
             * Keys are literal and case-sensitive, so paymentID ("paymentID") and paymentId
             * ("payment_id") address two separate entries, as do paypalError's hyphenated key and
             * the snake_case ones.
             */
            errorCode("error_code"),
            errorMessage("error_message"),
            srPerc("sr_perc"),
            partnerPerc("partner_perc"),
            vatPerc("vat_perc"),
            totalSrNoVat("total_sr_novat"),
            totalPartnerNoVat("total_partner_novat"),
            appliedDiscountPerc("applied_discount_perc"),
            minPriceForDiscount("min_price_for_discount"),
            detailReportUrl("detail_report_url"),
            paymentIntent("payment_intent"),
            paymentStatus("payment_status"),
            idempotencyKey("idempotency_key"),
            transactionId("transaction_id"),
            paymentID("paymentID"),
            shopID("shopID"),
            tranID("tranID"),
            paymentFee("payment_fee"),
            paypalPerc("paypal_perc"),
            paypalFixed("paypal_fixed"),
            amount("amount"),
            paymentToken("payment_token"),
            paymentId("payment_id"),
            paypalError("paypal-error"),
            payerId("payer_id"),
            manualRegistration("manual_registration"),
            lastPaymentStatusDate("last_payment_status_date"),
            ;
            
    		private String key;
			private Property(String key) {
				this.key = key;
			} 
			public String getKey() {
				return key;
			}

    }

    /**
     * Single store for all reads and writes; clean swaps in a new object, so any node obtained
     * earlier through getNestedNode no longer belongs to this wrapper.
     */
    private ObjectNode extraInfo; 
    
    private ObjectMapper om = new ObjectMapper();
    
    /**
     * Not thread-safe, and it formats dates in the JVM default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public PaymentTransactionExtraInfo(Payment_transaction payment) {
    	 this(payment.getExtra_info());
    } 
    
    public PaymentTransactionExtraInfo(JsonNode extraInfo) {

    	if (extraInfo==null) { // use an empty node
    		this.extraInfo = om.createObjectNode();
    	} else { // use provided node
    		// Throws IllegalArgumentException when the node cannot be converted to an ObjectNode.
    		this.extraInfo = om.convertValue(extraInfo, ObjectNode.class);
    	}
	}
    
    public void clean() {

    		// Later reads return their defaults until new values are set, and update after this
    		// writes "{}".
    		this.extraInfo = om.createObjectNode();
	}

    public Double getProperty(Property prop, Double value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as double
            return extraInfo.get(prop.getKey()).asDouble();
        } catch (Exception e) {
        	return value;
        }
    }

    public Boolean getProperty(Property prop, Boolean value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as Boolean
            return extraInfo.get(prop.getKey()).asBoolean();
        } catch (Exception e) {
        	return value;
        }
    }

    public String getProperty(Property prop, String value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as string
            return extraInfo.get(prop.getKey()).asText(); 
        } catch (Exception e) {
        	return value;
        }
    }
    
    public void setProperty(Property prop, Double value) {
    	extraInfo.put(prop.getKey(), value);
    }
    
    public void setProperty(Property prop, String value) {
    	extraInfo.put(prop.getKey(), value);
    }
    
    public void setProperty(Property prop, Date value) {
		// A null date throws from format before anything is stored.
		extraInfo.put(prop.getKey(), sdf.format(value));
    }

    public void setProperty(Property prop, Integer value) {
    	extraInfo.put(prop.getKey(), value);
    }
    public void setProperty(Property prop, Boolean value) {
    	extraInfo.put(prop.getKey(), value);
    }
    

	public Boolean hasProperty(Property prop) {
		// True even when the stored value is JSON null.
		return extraInfo.has(prop.getKey()); 
	}

	public void setProperty(Property prop, JsonNode jsonNode) {
        extraInfo.set(prop.getKey(), jsonNode);
	}
	
    public String getNestedProperty(Property prop, String subProperty, String value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
    		if (!extraInfo.get(prop.getKey()).has(subProperty)) return value;
    		// parse the property as string
            return extraInfo.get(prop.getKey()).get(subProperty).asText(); 
        } catch (Exception e) {
        	return value;
        }
    }

    /**
     * Returns null when the outer key or subProperty is absent, so callers must check for null.
     * The node is returned as stored, without conversion to text.
     */
    public JsonNode getNestedNode(Property prop, String subProperty) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return null;
    		if (!extraInfo.get(prop.getKey()).has(subProperty)) return null;
    		// return the raw nested node
        	return extraInfo.get(prop.getKey()).get(subProperty); 
        } catch (Exception e) {
        	return null;
        }
    }

    /**
     * A serialization failure is only logged; the transaction keeps its earlier extra_info.
     */
    public void update(Payment_transaction payment) {
    	try {
			payment.setExtra_info(om.writeValueAsString(extraInfo));
		} catch (Exception ex) {
			logger.error("Unable to update payment_transaction extra_info {}: {} ", payment.getId(), extraInfo);
		}
    }
    
}
