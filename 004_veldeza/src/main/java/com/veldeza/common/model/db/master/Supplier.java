package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.json.SupplierSetting;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Supplier master row. Setting is held as a POJO and exposed as an ObjectNode copy; this class
 * does not implement Serializable, so transient only matters to subclasses that do.
 */
public class Supplier implements MasterTable{

	/**
	 * Known supplier codes; the code field is a plain String and is not checked against this enum.
	 */
	public enum Code {
		B2BIRES,
		PIXMANIA,
		TERMINALVIDEO,
		CUSTOM,
		ESPRINET,
		BIGBUY,
		BRANDSDISTRIBUTION,
		SHOPRICOMINCIODATRE,
		POWERTECHSTORE,
		GRIFFATI,
		MEDIATOY,
		WWT,
		EDSGROUP,
		RMG,
		ANTONACCI,
		TONERSHOPPING,
		BTSWHOLESALER,
		BEAUTYFORT,
		BIMAGO,
		ARIETE,
		LEDLUX,
		MEDEAMUSICA,
		B2BPRICY,
		KIDSDISTRIBUTION,
		STOCKFIRMATI,
		NAUTIMARKET,
		AMAZON,
		SCABOO,
		NOVAENGEL,
		CASSANOVA,
		DIMO,
		TBTRADE,
		DROPSHIPTRADERS,
		ITALJAPAN,
		VIDAXL,
		LIFE365,
		ESSEEFFE,
		COSTWAY,
		MADTEC,
		ZOODROP,
		COMETA,
		POWERGAME,
		ICINTRACOM,
		RUNNERTECHSTORE,
		CLOUDMARKT,
		ABACOINTERNATIONAL,
		NEWMEDIASHOP,
		MEGASUR,
		DEPAU,
		FKSHOP,
		FORNITURAIDRAULICA,
		ERREGAME,
		OROLOGISTOCK,
		LEDITALIA,
		POWERSUPPLY,
		EXSAL,
		BRUNNER,
		SPECTRUM_INTERNATIONAL,
		SIDAMAGRUP,
		CONCORDESPA,
		FERCAR,
		ESSESHOP,
		LOGICOM,
		NEXTHS,
		SGSPA,
		EPRICE,
		COMPUTERGROSS,
		BREVI,
		LAMPA,
		DREAMLOVE,
		DATAMATIC,
		SUPPLIES24,
		SHOPTY,
		ZELIATECH;
	}

	
	private Long id = 0L;
	private String code = "";
	private String name = "";
	private String email = "";
	private String phone = "";
	private String country = "";
	/**
	 * Defaults to 0 rather than null when no marketplace is set.
	 */
	private Long marketplace = 0L;
	private Date created = null;
	private Date modified = null;
	private transient SupplierSetting setting;

	/**
	 * Get value of {@link #id }
	 *
	 * @return value of {@link #id }
	 */
	public Long getId() {
		return id;
	}

	/**
	 * Set Value for {@link #id }
	 *
	 * @param value to be set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Get value of {@link #code }
	 *
	 * @return value of {@link #code }
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Set Value for {@link #code }
	 *
	 * @param value to be set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Get value of {@link #name }
	 *
	 * @return value of {@link #name }
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set Value for {@link #name }
	 *
	 * @param value to be set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get value of {@link #email }
	 *
	 * @return value of {@link #email }
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Set Value for {@link #email }
	 *
	 * @param value to be set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Get value of {@link #phone }
	 *
	 * @return value of {@link #phone }
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * Set Value for {@link #phone }
	 *
	 * @param value to be set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}


	/**
	 * Get value of {@link #country }
	 *
	 * @return value of {@link #country }
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Set Value for {@link #country }
	 *
	 * @param value to be set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Get value of {@link #marketplace }
	 *
	 * @return value of {@link #marketplace }
	 */
	public Long getMarketplace() {
		return marketplace;
	}

	/**
	 * Set Value for {@link #marketplace }
	 *
	 * @param value to be set
	 */
	public void setMarketplace(Long marketplace) {
		this.marketplace = marketplace;
	}

	/**
	 * Get value of {@link #created }
	 *
	 * @return value of {@link #created }
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * Set Value for {@link #created }
	 *
	 * @param value to be set
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Get value of {@link #modified }
	 *
	 * @return value of {@link #modified }
	 */
	public Date getModified() {
		return modified;
	}

	/**
	 * Set Value for {@link #modified }
	 *
	 * @param value to be set
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}

	
	
	/**
	 * Get Object Value for {@link #setting }
	 *
	 * @return ObjectNode or create new one
	 */
	public ObjectNode getSetting() {
		if (setting == null){
			setting = new SupplierSetting();
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return  mapper.convertValue(setting,ObjectNode.class);
		} catch (Exception ex) {
			return mapper.createObjectNode();
		}
	}

	/**
	  * transform inSetting (JSON string) in the Object Value for {@link #setting }
	 * @param inSetting
	 */
	public void setSetting(String inSetting) {
		// Blank or whitespace-only text gives a default setting.
		if (StringUtils.isBlank(inSetting)){
			setting= new SupplierSetting();
			return;
		}	
		// parse inSetting into the setting object
		ObjectMapper mapper = new ObjectMapper();
		try {
			setting=mapper.readValue(inSetting, SupplierSetting.class);
		} catch (IOException e) {
			// Malformed JSON is replaced by defaults without any error being reported.
			setting=new SupplierSetting();
		}
	}
	
	/**
	 * Initialize setting if missing and get reference to it
	 */
	public SupplierSetting _settingAsPOJO() {
		if (setting == null){
			setting = new SupplierSetting();
		}
		return setting;
	}
	
	/**
	 * Set new Setting as Object
	 * 
	 */
	public void _settingAsPOJO(SupplierSetting setting) {
		this.setting = setting;
	}
}
