/*
 * Holds a session row: an account id, a session id string, an expiry date, and two JSON documents,
 * data and account_data, with key-value helpers over data. Both JSON fields are transient, so
 * writeObject stores them after the default fields as two JSON strings, data first. readObject
 * reads them back in that order and rejects anything that is not a JSON object. The getters and
 * setters turn null, blank or unparsable input into an empty object.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.db.session.SessionTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session implements Serializable, SessionTable, WithIdAndModified{

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(Server.class);
	
    private Long id = null;
    private Long account = 0l;
    private transient JsonNode data =null;
    private String session_id = "";
    private transient JsonNode account_data = null;
    private Date expires = null;    
    private Date created = null;
    private Date modified = null;

    public Session() {
        
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public JsonNode getData() {
        // Lazily creates an empty object, so callers and writeObject never see null.
        if(data== null) data= JsonNodeFactory.instance.objectNode();
        return data;
    }
  
	public void setData(String inData){
            // Blank means null, empty or whitespace only, per StringUtils.isBlank; each of these
            // gives an empty object without parsing.
            if(StringUtils.isBlank(inData)){
                data = JsonNodeFactory.instance.objectNode();
                return;
            };

            ObjectMapper mapper = new ObjectMapper();
            try {
                // The key-value helpers and readObject need a JSON object here, but readTree
                // accepts any value, so "[1]" would store an array node that their cast and check
                // reject.
                data = mapper.readTree(inData);
            } catch (IOException e) {
                logger.error("error during serialization of ["+inData+"]",e);
                // The failure is logged with the raw input, and the previous data is replaced by
                // an empty object.
                data = mapper.createObjectNode();
            }
    }
    

    public String getSession_id() {
        return session_id;
    }


    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public JsonNode getAccount_data() {
        if(account_data== null) account_data= JsonNodeFactory.instance.objectNode();
        return account_data;
    }

    public void setAccount_data(String inAccount_data) {
        if(StringUtils.isBlank(inAccount_data)){
            account_data= JsonNodeFactory.instance.objectNode();
            return;
        };

        ObjectMapper mapper = new ObjectMapper();
        try {
            account_data = mapper.readTree(inAccount_data);
        } catch (IOException e) {
            logger.error("error during serialization of ["+inAccount_data+"]",e);
            account_data = mapper.createObjectNode();
        }
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }


    @Override
    public Date getModified() {
        return modified;
    }

    @Override
    public void setModified(Date modified) {
        this.modified = modified;
    }
    
    public void updateAttribute(String key,Object value) {
    	
        // Works on the live node from getData, so the change is what writeObject later serializes;
        // an existing key is overwritten.
        ObjectNode _data = (ObjectNode)getData();
        ObjectMapper mapper = new ObjectMapper();
        _data.set(key,mapper.convertValue(value,JsonNode.class));
    }
    @SuppressWarnings("unchecked")
    public <T> T retrieveAttribute(String key,Class<T> typeKey) {
        ObjectNode _data = (ObjectNode)getData();
        JsonNode attribute = _data.get(key);
        // A missing key gives null; a present one is converted, e.g. data {"n":5} with
        // Integer.class gives 5.
        if(attribute == null) return null;
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(attribute,typeKey);
    }
    /**
     * 
     * @param out the stream to write the object to
     * @throws IOException Includes any I/O exceptions that may occur
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
         out.defaultWriteObject();
         ObjectMapper mapper = new ObjectMapper();
         // writeUTF limits each encoded string to 65535 bytes, so larger JSON fails with
         // UTFDataFormatException.
         out.writeUTF(mapper.writeValueAsString(getData()));
         out.writeUTF(mapper.writeValueAsString(getAccount_data()));
    }

    /** 
	 *
	 * @param in the stream to read data from in order to restore the object
	 * @throws IOException if I/O errors occur 
	 * @throws ClassNotFoundException If the class for an object being restored cannot be found.
	 */
    @SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
         in.defaultReadObject();
         ObjectMapper mapper = new ObjectMapper();
         //verify the integrity of the data read here
         JsonNode node = mapper.readTree(in.readUTF());
         if (node.isObject()) {
             data = node;
         } else {
             throw new IOException("malformed name field detected");
         }
         
         JsonNode accountNode = mapper.readTree(in.readUTF());
         if (accountNode.isObject()) {
        	 account_data = accountNode;
         } else {
             throw new IOException("malformed name field detected");
         }
         
    }
    
}
