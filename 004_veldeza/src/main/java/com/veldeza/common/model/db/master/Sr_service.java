package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.WithIdAndModified;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Row of the service master table; fields start at non-null defaults (0, "" or "none") so a fresh
 * instance can be read without null checks, except setting, created and modified.
 */
public class Sr_service implements MasterTable, WithIdAndModified {
 
	private Long    id = 0L;
	private String name = "";
	private String description = "";
	/**
	 * Expected to hold one of the PRICE_VARIABLE_RULE constants; the setter accepts any string.
	 */
	private String price_variable_rule = "none";
	private Double discount = 0.0;
	/**
	 * Plain integer count; the unit is not fixed here and is separate from billing_period.
	 */
	private Integer period          = 0; 
	private Integer period_demo     = 0;
	private Integer demo_price_fixed_due   = 0;
	private Integer demo_price_variable_due = 0;
	private Integer price_fixed_due = 0;
	private Integer price_variable_due = 0;
	private Integer automatic_renew = 0;
	private String service_type = "";
	private String code = "";
	/**
	 * Expected to hold one of the STATUS constants; the setter accepts any string.
	 */
	private String status = "none";
	private Double price = 0.0;
	/**
	 * Stays null until setSetting is called, and setSetting itself can leave it null when the text
	 * does not parse.
	 */
	private JsonNode setting = null;
	private Date created = null;
	private Date modified = null;
	
	/**
	 * possible value of Sr_service.price_variable_rule 
	 *
	 */
	public static final class PRICE_VARIABLE_RULE{
		
		public static final String NONE = "none";
		public static final String TOTAL_ORDER_PRICE =  "total_order_price";
		public static final String TOTAL_ORDER_PRICE_CATALOG =  "total_order_price_catalog";
	}
	
	
	/**
	 * possible value of Sr_service.status 
	 *
	 */
	public static final class STATUS{
		
		public static final String NONE = "none";
		public static final String ACTIVE =  "active";
		public static final String DISABLED =  "disabled";
	}
	
	/**
	 * Catalogue of known service codes; getCode() gives the stored string, which equals the
	 * constant name except for BASE, whose code is "sr_base_01". Match stored codes with
	 * getCode(), not name().
	 */
	public enum CODE{
		BASE("sr_base_01"),
		ASSISTENZA_LISTINI("ASSISTENZA_LISTINI"),
		AMZ_PRIME_150("AMZ_PRIME_150"),
		PC_VIRTUAL_01("PC_VIRTUAL_01"),
		FTP_SERVICE_LVL1("FTP_SERVICE_LVL1"),
		ECOMMERCE_OPTIMIZATION("ECOMMERCE_OPTIMIZATION"),
		CATALOG_INTEGRATION("CATALOG_INTEGRATION"),
		ECOMMERCE_EXTRA_FEATURES("ECOMMERCE_EXTRA_FEATURES"),
		HOSTING_IMAGE_SSL("HOSTING_IMAGE_SSL"),
	  	EXTRA_SERVER_FEE("EXTRA_SERVER_FEE"),
	  	REFUND_GENERIC("REFUND_GENERIC"),
	  	B2BHUB_Tech("B2BHUB_Tech"),
	  	B2BHUB_Reverse("B2BHUB_Reverse"),
	  	B2BHUB_Special("B2BHUB_Special"),
	  	B2BHUB_Fashion("B2BHUB_Fashion"),
	  	B2BHUB_CANONE_FISSO("B2BHUB_CANONE_FISSO"),
	  	B2BHUB_CANONE_VARIABILE("B2BHUB_CANONE_VARIABILE"),
	  	ECOMMERCE_SITO_ACCONTO("ECOMMERCE_SITO_ACCONTO"),
	  	ECOMMERCE_SITO_RATA01("ECOMMERCE_SITO_RATA01"),
	  	ECOMMERCE_SITO_SALDO("ECOMMERCE_SITO_SALDO"),
	  	LAVORAZIONI_EXTRA("LAVORAZIONI_EXTRA"),
	  	ECOMMERCE_SITO_RATA02("ECOMMERCE_SITO_RATA02"),
	  	ECOMMERCE_SITO_RATA03("ECOMMERCE_SITO_RATA03"),
	  	ECOMMERCE_SITO_RATA04("ECOMMERCE_SITO_RATA04"),
	  	ECOMMERCE_SITO_RATA05("ECOMMERCE_SITO_RATA05"),
	  	ECOMMERCE_SITO_RATA06("ECOMMERCE_SITO_RATA06"),
	  	ECOMMERCE_SITO_RATA07("ECOMMERCE_SITO_RATA07"),
	  	ECOMMERCE_SITO_RATA08("ECOMMERCE_SITO_RATA08"),
	  	ECOMMERCE_SITO_RATA09("ECOMMERCE_SITO_RATA09"),
	  	ECOMMERCE_SITO_RATA10("ECOMMERCE_SITO_RATA10"),
	  	ECOMMERCE_SITO_RATA11("ECOMMERCE_SITO_RATA11"),
	  	ECOMMERCE_SITO_RATA12("ECOMMERCE_SITO_RATA12"),
	  	DISCOUNT_GENERIC("DISCOUNT_GENERIC"),
	  	sr_test_only("sr_test_only"),
	  	sr_conguaglio("sr_conguaglio"),
	  	DEDICATED_SERVER("DEDICATED_SERVER"),
	  	CATALOG_TRANSLATION("CATALOG_TRANSLATION"),
	  	B2BHUB_CANONE_FISSO_GROSSISTA("B2BHUB_CANONE_FISSO_GROSSISTA"),
	  	B2BHUB_CANONE_VARIABILE_GROSSISTA("B2BHUB_CANONE_VARIABILE_GROSSISTA"),
	  	B2BHUB_PROMO("B2BHUB_PROMO"),
	  	B2BHUB_Estero("B2BHUB_Estero"),
	  	ECOMMERCE_EXTRA("ECOMMERCE_EXTRA"),
	  	B2BHUB_Ecommerce("B2BHUB_Ecommerce"),
	  	B2HUB_SEXXXY("B2HUB_SEXXXY"),
	  	B2BHUB_FISSO_STARTUP_3M_ATTIVAZIONE("B2BHUB_FISSO_STARTUP_3M_ATTIVAZIONE"),
	  	B2BHUB_FISSO_STARTUP_3M("B2BHUB_FISSO_STARTUP_3M"),
	  	B2BHUB_FISSO_PRO_6M_ATTIVAZIONE("B2BHUB_FISSO_PRO_6M_ATTIVAZIONE"),
	  	B2BHUB_FISSO_PRO_6M("B2BHUB_FISSO_PRO_6M"),
	  	B2BHUB_FISSO_ADVANCE_6M_ATTIVAZIONE("B2BHUB_FISSO_ADVANCE_6M_ATTIVAZIONE"),
	  	B2BHUB_FISSO_ADVANCE_6M("B2BHUB_FISSO_ADVANCE_6M"),
	  	B2BHUB_PHARMA("B2BHUB_PHARMA"),
	  	B2BHUB_Food("B2BHUB_Food"),
	  	B2BHUB_Food_Grossista("B2BHUB_Food_Grossista"),
	  	SR_CANONE_ANNUALE("SR_CANONE_ANNUALE"),
	  	SR_CANONE_ANNUALE_BASE("SR_CANONE_ANNUALE_BASE"),
	  	B2BHUB_ANNUALE("B2BHUB_ANNUALE"),
	  	ECOMMERCE_ANNUALE("ECOMMERCE_ANNUALE"),
	  	ECOMMERCE_SERVER_ANNUALE("ECOMMERCE_SERVER_ANNUALE"),
	  	B2BHUB_ANNUALE_GROSSISTA("B2BHUB_ANNUALE_GROSSISTA");


	  	private final String code;
	  	
	  	private CODE(String command) {
	  		this.code = command;
	  	}
	  	
		public String getCode() {
			return code;
		}
	  	
	}
	
	/**
	 * Fixed-size lists from Arrays.asList: add or remove throws UnsupportedOperationException, but
	 * set() changes the shared static list for every caller of the retrieve methods.
	 */
	private final static List<CODE> servicesBase= Arrays.asList(
			CODE.BASE, CODE.SR_CANONE_ANNUALE, CODE.SR_CANONE_ANNUALE_BASE);
	
	/**
	 * Both entries are also in servicesBase, so a code can belong to more than one group.
	 */
	private final static List<CODE> servicesBundle= Arrays.asList(
			CODE.SR_CANONE_ANNUALE, CODE.SR_CANONE_ANNUALE_BASE);
	
	private final static List<CODE> servicesB2BHub= Arrays.asList(
			CODE.B2BHUB_Tech, CODE.B2BHUB_Special, CODE.B2BHUB_Food, CODE.B2HUB_SEXXXY, CODE.B2BHUB_Reverse, CODE.B2BHUB_PROMO, CODE.B2BHUB_PHARMA, CODE.B2BHUB_Fashion, CODE.B2BHUB_Estero, CODE.B2BHUB_Ecommerce, CODE.B2BHUB_ANNUALE);
	
	private final static List<CODE> servicesECommerce= Arrays.asList(
			CODE.ECOMMERCE_OPTIMIZATION, CODE.ECOMMERCE_ANNUALE);
	
	
	/**
	 * Each constant carries its length in months, for example quarterly gives 3; none gives 0, so
	 * arithmetic on it yields no period.
	 */
	public enum BILLING_PERIOD{
		none(0),
		monthly(1),
		quarterly(3),
		biannually(6);
		
		
		private final Integer lenght;
		
		private BILLING_PERIOD(Integer lenght) {
	  		this.lenght = lenght;
		}
	  	
		public Integer getLenght() {
			return lenght;
		}
	  	
	}

	private BILLING_PERIOD billing_period = BILLING_PERIOD.none;

	/**
	 * Integer flags for the prepaid field: 0 is postpaid, 1 is prepaid. The field is Integer, so
	 * any other value can still be stored.
	 */
	public static final class PAYMENT_SYSTEM{
		public final static Integer postpaid = 0;
		public final static Integer prepaid  = 1;
	}	
	
	private Integer prepaid = PAYMENT_SYSTEM.postpaid;

	/**
	 * Get value of {@link #id }
	 *
	 * @return value of {@link #id }
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Set Value for {@link #id }
	 *
	 * @param value to be set
	 */
	@Override
	public void setId(Long id) {
		this.id = id;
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
	 * Get value of {@link #description }
	 *
	 * @return value of {@link #description }
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set Value for {@link #description }
	 *
	 * @param value to be set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Get value of {@link #price_variable_rule }
	 *
	 * @return value of {@link #price_variable_rule }
	 */
	public String getPrice_variable_rule() {
		return price_variable_rule;
	}

	/**
	 * Set Value for {@link #price_variable_rule }
	 *
	 * @param value to be set
	 */
	
	public void setPrice_variable_rule(String price_variable_rule) {
		if (price_variable_rule == null){
			this.price_variable_rule = null;
		}else{
			// Interning lets a stored value share one instance with the literal constants; compare
			// with equals regardless, since the field can also be null.
			this.price_variable_rule = price_variable_rule.intern();
		}
	}

	/**
	 * Get value of {@link #discount }
	 *
	 * @return value of {@link #discount }
	 */
	public Double getDiscount() {
		return discount;
	}

	/**
	 * Set Value for {@link #discount }
	 *
	 * @param value to be set
	 */
	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	/**
	 * Get value of {@link #period }
	 *
	 * @return value of {@link #period }
	 */
	public Integer getPeriod() {
		return period;
	}

	/**
	 * Set Value for {@link #period }
	 *
	 * @param value to be set
	 */
	public void setPeriod(Integer period) {
		this.period = period;
	}

	/**
	 * Get value of {@link #period_demo }
	 *
	 * @return value of {@link #period_demo }
	 */
	public Integer getPeriod_demo() {
		return period_demo;
	}

	/**
	 * Set Value for {@link #period_demo }
	 *
	 * @param value to be set
	 */
	public void setPeriod_demo(Integer period_demo) {
		this.period_demo = period_demo;
	}
	
	/**
	 * Get value of {@link #demo_price_fixed_due }
	 *
	 * @return value of {@link #demo_price_fixed_due }
	 */
	public Integer getDemo_price_fixed_due() {
		return demo_price_fixed_due;
	}

	/**
	 * Set Value for {@link #demo_price_fixed_due }
	 *
	 * @param value to be set
	 */
	public void setDemo_price_fixed_due(Integer demo_price_fixed_due) {
		this.demo_price_fixed_due = demo_price_fixed_due;
	}
	
	/**
	 * Get value of {@link #demo_price_variable_due }
	 *
	 * @return value of {@link #demo_price_variable_due }
	 */
	public Integer getDemo_price_variable_due() {
		return demo_price_variable_due;
	}

	/**
	 * Set Value for {@link #demo_price_variable_due }
	 *
	 * @param value to be set
	 */
	public void setDemo_price_variable_due(Integer demo_price_variable_due) {
		this.demo_price_variable_due = demo_price_variable_due;
	}
	
	/**
	 * Get value of {@link #price_fixed_due }
	 *
	 * @return value of {@link #price_fixed_due }
	 */
	public Integer getPrice_fixed_due() {
		return price_fixed_due;
	}

	/**
	 * Set Value for {@link #price_fixed_due }
	 *
	 * @param value to be set
	 */
	public void setPrice_fixed_due(Integer price_fixed_due) {
		this.price_fixed_due = price_fixed_due;
	}
	
	/**
	 * Get value of {@link #price_variable_due }
	 *
	 * @return value of {@link #price_variable_due }
	 */
	public Integer getPrice_variable_due() {
		return price_variable_due;
	}

	/**
	 * Set Value for {@link #price_variable_due }
	 *
	 * @param value to be set
	 */
	public void setPrice_variable_due(Integer price_variable_due) {
		this.price_variable_due = price_variable_due;
	}

	/**
	 * Get value of {@link #automatic_renew }
	 *
	 * @return value of {@link #automatic_renew }
	 */
	public Integer getAutomatic_renew() {
		return automatic_renew;
	}

	/**
	 * Set Value for {@link #automatic_renew }
	 *
	 * @param value to be set
	 */
	public void setAutomatic_renew(Integer automatic_renew) {
		this.automatic_renew = automatic_renew;
	}

	/**
	 * Get value of {@link #service_type }
	 *
	 * @return value of {@link #service_type }
	 */
	public String getService_type() {
		return service_type;
	}

	/**
	 * Set Value for {@link #service_type }
	 *
	 * @param value to be set
	 */
	public void setService_type(String service_type) {
		this.service_type = service_type;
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
	 * Get value of {@link #status }
	 *
	 * @return value of {@link #status }
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Set Value for {@link #status }
	 *
	 * @param value to be set
	 */
	public void setStatus(String status) {
		if (status == null){
			this.status = null;
		}else{
			// Same interning as price_variable_rule; null is kept as null.
			this.status = status.intern();
		}
	}

	/**
	 * Get value of {@link #price }
	 *
	 * @return value of {@link #price }
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * Set Value for {@link #price }
	 *
	 * @param value to be set
	 */
	public void setPrice(Double price) {
		this.price = price;
	}

	/**
	 * Get value of {@link #setting }
	 *
	 * @return value of {@link #setting }
	 */
	public JsonNode getSetting() {
		return setting;
	}

	/**
	 * Set Value for {@link #setting }
	 *
	 * @param value to be set
	 */
	public void setSetting(String setting) {
		// Null or empty input is treated as an empty JSON object, so the stored node is {} rather
		// than null.
		if (setting == null || setting.equals("")){
			setting = "{}";
		}
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = null;
		try {
			actualObj = mapper.readTree(setting);
		} catch (IOException e) {}
		
		this.setting = actualObj;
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
	@Override
	public Date getModified() {
		return modified;
	}

	/**
	 * Set Value for {@link #modified }
	 *
	 * @param value to be set
	 */
	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	/**
	 * Get value of {@link #billing_period }
	 *
	 * @return value of {@link #billing_period }
	 */
	public BILLING_PERIOD getBilling_period() {
		return billing_period;
	}

	/**
	 * Set Value for {@link #billing_period }
	 *
	 * @param value to be set
	 */
	public void setBilling_period(BILLING_PERIOD billing_period) {
		this.billing_period = billing_period;
	}

	
	/**
	 * Get value of {@link #prepaid }
	 *
	 * @return value of {@link #prepaid }
	 */
	public Integer getPrepaid() {
		return prepaid;
	}

	/**
	 * Set Value for {@link #prepaid }
	 *
	 * @param value to be set
	 */
	public void setPrepaid(Integer prepaid) {
		this.prepaid = prepaid;
	}
	
	 /**
	  * Returns the shared static list directly, not a copy.
	  */
	 public static List<CODE> retrieveServicesBase(){
		return servicesBase;
	 }
	 
	 public static List<CODE> retrieveServicesBundle(){
			return servicesBundle;
	 }
	 
	 public static List<CODE> retrieveServicesB2BHub(){
			return servicesB2BHub;
	}
	 
	 public static List<CODE> retrieveServicesECommerce(){
			return servicesECommerce;
	}
}
