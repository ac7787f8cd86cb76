/*
 * Typed view over the JSON extra_info of a Payment. The constructor takes the payment's node, or
 * an empty object when it is null, into a private ObjectNode. Callers read and write entries
 * through the Property keys, and the overloaded getters fall back to the caller's default when a
 * key is absent or reading throws. Changes stay in this wrapper until update writes the node back
 * to the payment as a JSON string, so a caller must call update before persisting.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.master.Payment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Wraps a JsonNode to get a friendly way to query and write properties
 *
 */
public class PaymentExtraInfo {

	private static final Logger logger = LoggerFactory.getLogger(PaymentExtraInfo.class); 

    // List of known properties used in extra_info
    public enum Property {
    		
            /**
             * Each constant carries the literal JSON key it reads and writes; every accessor goes
             * through getKey, so a new stored property needs a new constant here.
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
            closedWithNoTransactionDate("closed_with_no_transaction_date"),
    		ordersBilled("orders_billed"),
    		totalOrders("total_orders"),
            totalOrdersOverall("total_orders_overall"),
            planType("plan_type"),
            numInstallment("num_installment"),
            billing_start_date("billing_start_date"),
            billing_end_date("billing_end_date"),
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
     * Working node for every read and write. It is replaced only in the constructor and never
     * written anywhere except by update.
     */
    private ObjectNode extraInfo; 
    
    private ObjectMapper om = new ObjectMapper();
    
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so one wrapper should not be
     * shared across threads. It formats in the JVM default time zone.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public PaymentExtraInfo(Payment payment) {
    	 this(payment.getExtra_info());
    } 
    
    public PaymentExtraInfo(JsonNode extraInfo) {
    	if (extraInfo==null) { // use an empty node
    		this.extraInfo = om.createObjectNode();
    	} else { // use provided node
    		// The provided node must be convertible to an ObjectNode; convertValue throws
    		// IllegalArgumentException otherwise.
    		this.extraInfo = om.convertValue(extraInfo, ObjectNode.class);
    	}
	}

    /**
     * A present key is always converted, so {"vat_perc":"22"} gives 22.0 and {"vat_perc":null} or
     * non-numeric text gives 0.0, not the default. Only an absent key or an exception returns
     * value.
     */
    public Double getProperty(Property prop, Double value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as double
            return extraInfo.get(prop.getKey()).asDouble();
        } catch (Exception e) {
        	return value;
        }
    }
    
    /**
     * asInt truncates, so a stored 2.9 reads as 2; non-numeric text reads as 0 rather than the
     * default.
     */
    public Integer getProperty(Property prop, Integer value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as Integer
            return extraInfo.get(prop.getKey()).asInt();
        } catch (Exception e) {
        	return value;
        }
    }

    /**
     * asBoolean reads true, "true" or any non-zero number as true; everything else present reads
     * as false.
     */
    public Boolean getProperty(Property prop, Boolean value) {
    	try {
    		if (!extraInfo.has(prop.getKey())) return value;
            // parse the property as Boolean
            return extraInfo.get(prop.getKey()).asBoolean();
        } catch (Exception e) {
        	return value;
        }
    }

    /**
     * Numbers come back as their text, e.g. 22 as "22"; an object value comes back as "".
     */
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
		// A null date makes format throw, so the key is not written.
		extraInfo.put(prop.getKey(), sdf.format(value));
    }

    public void setProperty(Property prop, Integer value) {
    	extraInfo.put(prop.getKey(), value);
    }

    public void setProperty(Property prop, Long value) {
    	extraInfo.put(prop.getKey(), value);
    }

    public void setProperty(Property prop, Boolean value) {
    	extraInfo.put(prop.getKey(), value);
    }
    
    

	/**
	 * Also true when the key holds JSON null.
	 */
	public Boolean hasProperty(Property prop) {
		return extraInfo.has(prop.getKey()); 
	}

	public void setProperty(Property prop, JsonNode jsonNode) {
        extraInfo.set(prop.getKey(), jsonNode);
	}
	
    /**
     * The default is returned unless both the outer key and subProperty exist. For example,
     * {"payment_intent":{"id":"x"}} with "id" gives "x".
     */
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
     * On failure the error is logged and the payment keeps its previous extra_info, so the caller
     * gets no signal.
     */
    public void update(Payment payment) {
    	try {
			payment.setExtra_info(om.writeValueAsString(extraInfo));
		} catch (Exception ex) {
			logger.error("Unable to update payment extra_info {}: {} ", payment.getId(), extraInfo);
		}
    }
    
}
