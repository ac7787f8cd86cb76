/*
 * Wraps the JSON driver data of a Shipping_info record so callers read and write it through the
 * Property enum instead of raw key strings. Each accessor turns the constant into its key and
 * delegates to DriverInfoWithHistory, which owns the data node and the om mapper. The constructor
 * registers a Shipping_info serializer on that mapper. update writes the whole data node back into
 * the record as a JSON string.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Shipping_info;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShippingInfoDriverInfo extends DriverInfoWithHistory<Shipping_info>{
  private final static Logger logger = LoggerFactory.getLogger(ShippingInfoDriverInfo.class);
  
  /**
   * Keys are stored exactly as written, with mixed casing such as lastStatusDate and
   * SHIPMENT_CONFIRM_NUMBER, so changing a key string would hide values already saved under the
   * old one.
   */
  public static enum Property {
     TRACKING_URL("tracking_url"), 
     QAPLA_TRACKING_DATE("qapla_tracking_date"), 
     QAPLA_TRACKING("qapla_tracking"), 
     LAST_STATUS_DATE("lastStatusDate"), 
     LAST_STATUS("lastStatus"), 
     DRIVER_NAME("driver_name"), 
     CREATE_LABEL_REQUEST("create_label_request"), 
     CREATE_LABEL_DATE("create_label_date"), 
     CREATE_LABEL_RESPONSE("create_label_response"), 
     SHIPMENT_CONFIRM_DATE("shipment_confirm_date"), 
     SHIPMENT_CONFIRM_MANIFEST("shipmentconfirm_manifest"), 
     SHIPMENT_CONFIRM_NUMBER("SHIPMENT_CONFIRM_NUMBER"), 
     SHIPMENT_DELETE_DATE("shipment_delete_date"), 
     LABEL_DELETE_DATE("label_delete_date"), 
     SHIPMENT_CONFIRM_REQUEST("shipment_confirm_request"), 
     SHIPMENT_CONFIRM_RESPONSE("shipment_confirm_response"), 
     SHIPMENT_PICKUP_REQUEST("shipment_pickup_request"), 
     SHIPMENT_PICKUP_RESPONSE("shipment_pickup_response"), 
     SHIPMENT_DELETE_CONFIRM_REQUEST("shipment_delete_confirm_request"), 
     SHIPMENT_DELETE_CONFIRM_RESPONSE("shipment_delete_confirm_request"), 
     SHIPMENT_DELETE_REQUEST("shipment_delete_request"), 
     SHIPMENT_DELETE_RESPONSE("shipment_delete_response"), 
     SHIPMENT_PICKUP_DATE("shipment_pickup_date"), 
     SHIPMENT_PICKUP_NUMBER("SHIPMENT_pickup_NUMBER"), 
     REFERENCE("reference"),
     GET_TRACKING_RESPONSE("get_tracking_response"),     
     GET_TRACKING_DATE("get_tracking_date"),
     CLEAN_UP_DATE("clean_up_date");
    
    private String key;
    
    private Property(String key){
      this.key = key;
    }
    
    public String getKey(){
      return key;
    }
  }
  
  /**
   * Passes the record's driver_info straight to the ObjectNode constructor; the record itself is
   * not kept.
   */
  public ShippingInfoDriverInfo(Shipping_info shippingInfo){
    this(shippingInfo.getDriver_info());
  }
  
  public ShippingInfoDriverInfo(ObjectNode driverInfo){
    super(driverInfo);
    
    // From here on, any Shipping_info written through om goes through
    // ShippingInfoHistorySerializer.
    SimpleModule module = new SimpleModule();
    module.addSerializer(Shipping_info.class, new ShippingInfoHistorySerializer());
    om.registerModule(module);
    
  }

  public <T> T getProperty(Property prop, T value) {
    return super.getProperty(prop.getKey(), value);
  }

  public <T> void setProperty(Property prop, T value) {
    super.setProperty(prop.getKey(), value);
  }

  public boolean hasProperty(Property prop) {
    return super.hasNonNull(prop.getKey());
  }

  public void removeProperty(Property prop) {
    super.data.remove(prop.getKey());
  }
  
  /**
   * Serialises the current data and stores the text in info's driver_info; on any failure it logs
   * the id and data and leaves info unchanged instead of throwing.
   */
  public void update(Shipping_info info){
    try {
      info.setDriver_info(om.writeValueAsString(data));
    } catch (Exception ex){
      logger.error("Unable to update Shipping_info.driver_info {}: {} ", info.getId(), this.data);
    }
  }
}
