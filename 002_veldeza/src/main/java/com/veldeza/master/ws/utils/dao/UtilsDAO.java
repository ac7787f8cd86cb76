/*
 * Serves lookup lists, mostly rows of "code" and "name", for selectors, plus the translation list
 * and the subscription profiles. The data comes from the sr_master schema and from tables that
 * queries name without a schema prefix. getCodes(String) takes the company from the session and
 * passes it to getCodes(Company, String). That method switches on the requested code, builds SQL
 * for the case, sometimes narrows it with parameters of the current HTTP request, and runs it on
 * one or both DAOs. Before querying, each lookup method except getCountryCallingCodes and
 * getSubscriptionProfiles sets a Pagination object on the injected DAO beans, so that setting
 * stays on those shared beans. The code lookups log their failures and return null, while
 * getTranslations rethrows them as BaseException.
 */
package com.veldeza.master.ws.utils.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Translation;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dto.ServiceProfileView;
import com.veldeza.master.ws.dto.SubscriptionProfileView;
import com.veldeza.supplier.b2bhub.B2bhubDriver;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose read methods each run in a read-only transaction on the sr_master_txManager
 * transaction manager.
 */
@Component
public class UtilsDAO{

	private static final Logger logger = LoggerFactory.getLogger(UtilsDAO.class.getName());
	
	/**
	 * Runs the queries whose tables carry no sr_master prefix, such as shop, product, listing,
	 * catalog_category and company_value_map.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	protected CompanyBaseDao companyBaseDAO;
	
	/**
	 * Read-only DAO for every sr_master-qualified query and for the Translation items; its
	 * pagination is overwritten before each lookup.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;
	
	/**
	 * Used only for isAdmin(), which decides which catalog templates the catalog_type lookup
	 * returns.
	 */
	@Autowired
	private WebCommonUtils commonUtils;

	/**
	 * Supplies the current company for the one-argument getCodes and the HttpServletRequest whose
	 * parameters filter several lookups.
	 */
	@Autowired
	private SessionManager session;
	
	/**
	 * get the list of translations available
	 * @return
	 * @throws BaseException
	 */
	@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
	public List<Translation> getTranslations() throws BaseException {
		
		List<Translation> translations = new ArrayList<Translation>();
		
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			// Limits the items to translations whose object_context is sr_company_client; getItems
			// receives this as a named argument.
			args.addValue("object_context", "sr_company_client");
			
			//pagination
			Pagination pagination = new Pagination();
			// Start and limit are both -1, the values every lookup in this class sets; they are
			// stored on the shared DAO, so they apply to the getItems call below.
			pagination.setStart((long) -1);		
			pagination.setLimit(-1);
		
			masterBaseDao_ro.setPagination(pagination);
			
			translations = masterBaseDao_ro.getItems(Translation.class, args);
			
		}
		catch(BaseException e) {
			// A BaseException passes through unchanged so that its own code is kept; any other
			// failure is wrapped below under TRANSLATION_ERROR with the cause attached.
			throw e;
		}
		catch(Exception e) {
			throw new BaseException("TRANSLATION_ERROR", "sr_company_ws.error.generic", e);
		}
		
		return translations;
		
	}

	/**
	 * All behaviour lives in the two-argument overload, including the null result on failure; this
	 * form only resolves the company from the session.
	 */
	public List<Map<String, Object>> getCodes(String code) {
		
		return getCodes(session.getCompany(), code);
	}

	/**
	 * Handles only "country" and needs no company; any other code logs a warning and yields an
	 * empty list, and any exception yields null.
	 */
	@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
	public List<Map<String, Object>> getMasterCodes(String code) {
		
		try {
			
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();		
				String id = code.replace("_code", "");
				
				//pagination
				Pagination pagination = new Pagination();			
				pagination.setLimit(-1);
				pagination.setStart((long) -1);
				
				// The same Pagination instance goes to both DAOs, as in the two-argument getCodes,
				// even though only the master DAO is queried here.
				companyBaseDAO.setPagination(pagination);
				masterBaseDao_ro.setPagination(pagination);
				
				Map<String, Object> empty = new HashMap<String, Object>();
				empty.put("code", "");
				empty.put("name", "-");
				
				HttpServletRequest request = session.getRequest();
				
				String query;
				
				switch(code) {				
					
					case "country":
						// Countries use the ISO alpha-3 value as code and are sorted by display
						// name, not by code.
						query = "SELECT sr_master.loc_country.iso_alpha_3 AS code, sr_master.loc_country.name AS name";
						query += " FROM sr_master.loc_country";
						query += " ORDER BY sr_master.loc_country.name ASC";
						
						List<Map<String, Object>> codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;
						
					default:
						logger.warn("Unable to get Codes for " + code);
						return new ArrayList<Map<String, Object>>();						
				}
				
			}
			catch(Exception e) {
				logger.warn("Unable to get codes " + code, e);
				return null;
			}
		
		} catch(Exception e) {
			logger.error("Unable to get Company Codes", e);
			return null;
		}
	}
	
	/**
	 * Dispatches on code. It returns the rows of one query, a merge of several, or a fixed list.
	 * An empty list comes back for unknown codes or missing required request parameters, and null
	 * comes back after any exception, including a NumberFormatException from a non-numeric id
	 * parameter. Most cases return inside the switch. Only order_supplier and supplier_code break
	 * out to the generic sr_master query at the end. company must be non-null for the cases that
	 * read its id or demo flag.
	 */
	@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
	public List<Map<String, Object>> getCodes(Company company, String code) {
		try {
			
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();		
				// Derives a table or object-type name from the code by removing every "_code":
				// "shipping_code" becomes "shipping", "courier_code" becomes "courier", and
				// "company_supplier" stays unchanged.
				String id = code.replace("_code", "");
				
				//pagination
				Pagination pagination = new Pagination();			
				pagination.setLimit(-1);
				pagination.setStart((long) -1);
				
				companyBaseDAO.setPagination(pagination);
				masterBaseDao_ro.setPagination(pagination);
				
				// Placeholder row with an empty code; only the courier_code case inserts it into
				// its result.
				Map<String, Object> empty = new HashMap<String, Object>();
				empty.put("code", "");
				empty.put("name", "-");
				
				
				// Request parameters such as marketplace, catalog, shop and profile are read from
				// this request in the cases that need them.
				HttpServletRequest request = session.getRequest();
				
				List<Map<String, Object>> codes;
				
				String query;
				
				switch(code) {				
					
					// Here id is "company_supplier", so the query reads that table through the
					// company DAO. It keeps only active suppliers, returns the row id as code and
					// the supplier's own code as supplier_code, and orders by that code.
					case "company_supplier":

						args.addValue("company_supplier_status", Company_supplier.STATUS.active.toString());
						query = "SELECT id as code, name, code as supplier_code ";
						query += " FROM " + id;
						query += " where status = :company_supplier_status";
						query += " ORDER BY " + id + ".code ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
						return codes;
						
				// Builds the list in two parts. It first finds the channels of active post_sales
				// shops. For those channels it reads the master channel_<id> codes, where the
				// company holds a valid credential for the marketplace named by the request
				// parameter. It then always appends the company's own codes from company_value_map
				// for object_type id.
				case "shipping_code":
				case "payment_code":
					case "insurance_code":
						
						String marketplace = request.getParameter("marketplace");
						
						// All the parameters are bound once and shared by the three queries;
						// NamedParameterJdbcTemplate ignores values that a query does not
						// reference.
						args.addValue("company", company.getId());
						args.addValue("shop_status", "active");
						args.addValue("used_for", "post_sales");
						args.addValue("credential_status", "valid");
						args.addValue("object_type", id);
						args.addValue("marketplace", marketplace);
						
						codes = new ArrayList<Map<String, Object>>();
						
												
						
						query = "SELECT shop.channel ";
						query += " FROM shop ";
						query += " WHERE shop.`status` = :shop_status ";
						query += "  AND shop.used_for = :used_for ";							
						
						logger.debug("getChannel for code {} for company {} with query {}: [{}]", code, company.getId(), query, args);
						
						List<Long> listChannels = companyBaseDAO.getNamedJdbcTemplate().queryForLongList(query, args);
						
						// The master query runs only when at least one channel was found, because
						// an empty list would expand to an empty IN (), which MySQL rejects.
						if(listChannels.size() >0) {
							args.addValue("listChannels", listChannels);
							//get for supplier
							query = "SELECT sr_master.channel_&object_type&.channel_code AS code, sr_master.channel_&object_type&.name AS name ";
							query += " FROM sr_master.channel_&object_type& ";				
							query += " INNER JOIN sr_master.channel ON sr_master.channel.id = sr_master.channel_&object_type&.channel "; 
							query += " INNER JOIN sr_master.marketplace ON sr_master.marketplace.id = sr_master.channel.marketplace "; 
							query += " INNER JOIN sr_master.credential ON sr_master.credential.marketplace = sr_master.channel.marketplace ";
							query += " WHERE sr_master.credential.`status` = :credential_status ";
							query += "  AND sr_master.credential.company = :company ";
							query += "  AND sr_master.marketplace.code = :marketplace ";					
							query += "  AND sr_master.channel_&object_type&.channel in (:listChannels) ";

							// Substitutes the table suffix, so payment_code queries
							// sr_master.channel_payment joined to channel, marketplace and
							// credential.
							query = query.replace("&object_type&", id);

							logger.debug("getCodes for {} and marketplace {} from sr_master.channel_{} with query {}: [{}]", code, marketplace, id, query, args);
							
							codes.addAll(masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query,  args));
						}
						
						//get for company custom
						query = " SELECT company_value_map.code AS code, company_value_map.code AS name ";
						query += " FROM company_value_map ";
						query += " WHERE company_value_map.object_type = :object_type ";
						logger.debug("getCodes for {} and marketplace {} from company_value_map with query {}: [{}]", code,  marketplace, query, args);
						codes.addAll(companyBaseDAO.getNamedJdbcTemplate().queryForList(query,  args));	
						
						return codes;
						
				// Redirects the generic query after the switch to sr_master.supplier instead of a
				// table named order_supplier.
				case "order_supplier":
					id = "supplier";
					break;
				// For this code id is already "supplier", so it reads the same sr_master.supplier
				// table as order_supplier.
				case "supplier_code":
					// read by the generic query after the switch
					break;
				case "courier_code":
						
						// For courier_code this reads sr_master.courier, ordered by code.
						query = "SELECT sr_master." + id + ".code AS code, sr_master." + id + ".name AS name";
						query += " FROM sr_master." + id;
						query += " ORDER BY sr_master." + id + ".code ASC";					
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						//put empty as first element, to allow reseting choosen options
						codes.add(0,empty);
						return codes;					

					// Joins data across the two DAOs in memory. The first query reads master
					// channels, filtered by marketplace code only when the marketplace parameter
					// is present; "WHERE 1 = 1" lets that AND be appended. The second query reads
					// the shops on those channels, and each shop row is then enriched with its
					// channel's channel_code and marketplace_code.
					case "shop":
						
						String shopMarketplace = request.getParameter("marketplace");
						
						args.addValue("marketplace", shopMarketplace);
						
						query = " SELECT sr_master.channel.id as id,"
								+ "   sr_master.channel.channel_code AS channel_code, "
								+ "   sr_master.marketplace.code as marketplace_code "
								+ " FROM sr_master.channel "
								+ " INNER JOIN sr_master.marketplace ON sr_master.marketplace.id = sr_master.channel.marketplace "
								+ " WHERE 1 = 1  "
								+ (shopMarketplace != null ? " AND sr_master.marketplace.code = :marketplace " : "");
						
						List<Map<String, Object>> result = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						
						// Indexes channels by id for the per-shop lookup below; Collectors.toMap
						// throws IllegalStateException on a repeated id, which would end in the
						// null result. The cast expects the driver to return ids as BigInteger.
						Map<BigInteger, Map<String, Object>> mapResult =   result.stream().collect(Collectors.toMap(r -> (BigInteger) r.get("id"), Function.identity()));
						
						// No channels means no shops can match, and an empty list for the IN
						// clause would be invalid SQL, so the method returns early.
						if (mapResult.isEmpty()) {
							return new ArrayList<Map<String, Object>>();
						}
											
						List<BigInteger> channelList = new ArrayList<BigInteger>(mapResult.keySet());
						
						args.addValue("channelList", channelList);
						
						query = " SELECT shop.id AS code,"
								+ " shop.name AS name, "
								+ " shop.setting AS setting, "
								+ " shop.channel as channel "
								+ " FROM shop WHERE 1 = 1 "
								+ "    AND shop.channel in (:channelList) "
								+ " ORDER BY shop.name ASC "; 		
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
						
						codes.forEach(row -> {
							
							// Removes the raw channel id from the output row and uses it as the
							// key; it must be the same BigInteger type as the map keys for
							// containsKey to match.
							BigInteger channelFromShop = (BigInteger) row.remove("channel");
							
							if(mapResult.containsKey(channelFromShop)) {
								Map<String, Object> master_info = mapResult.get(channelFromShop);
								row.put("channel_code", master_info.get("channel_code"));
								row.put("marketplace_code", master_info.get("marketplace_code"));								
							}
							else {
								// The keys are still added with null values so that every row has
								// the same fields.
								row.put("channel_code", null);
								row.put("marketplace_code", null);
							}
							
						});
						
						return codes;	
						
					case "currency":
						// Currencies are keyed and sorted by their code.
						query = "SELECT sr_master.loc_currency.code AS code, sr_master.loc_currency.name AS name";
						query += " FROM sr_master.loc_currency";
						query += " ORDER BY sr_master.loc_currency.code ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;					

					case "country":
						query = "SELECT sr_master.loc_country.iso_alpha_3 AS code, sr_master.loc_country.name AS name";
						query += " FROM sr_master.loc_country";
						query += " ORDER BY sr_master.loc_country.name ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;	
						
					case "catalog_type":
						// Selects catalog templates in three steps. Non-admins see only showcase
						// templates, admins see every type except 'none', and demo companies are
						// further limited to allow_demo templates. GROUP BY catalog_type keeps one
						// row per type. Admins then also get the B2BHUB_CUSTOM template relabelled
						// as catalog_type "b2bhub".
						String _catalog_type = "SELECT adult_content, allow_demo, catalog_type, category, code, currency, definition, lang, metric, requirements, showcase, supplier, vat_included, vat_perc FROM sr_master.catalog_template ct";
						String catalog_type = _catalog_type;
						
						if(!commonUtils.isAdmin()) {
							catalog_type += " WHERE showcase = 1";
						}
						else {
							catalog_type += " WHERE catalog_type<>" + "'none'";
						}
						
						// The bare AND is valid because one of the two branches above always adds
						// a WHERE clause.
						if(company.getDemo() == 1) {
							catalog_type += " AND allow_demo = 1";
						}
						
						catalog_type += " GROUP BY catalog_type";
						catalog_type += " ORDER BY id ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(catalog_type, args);
						
						if(commonUtils.isAdmin()) {
							// Uses the unfiltered base query; queryForMap throws unless exactly
							// one template has this code, and that exception ends in the null
							// result.
							Map<String, Object> b2bhub = masterBaseDao_ro.getNamedJdbcTemplate().queryForMap(_catalog_type + " where ct.code = :code", new MapSqlParameterSource("code", "B2BHUB_CUSTOM"));
							b2bhub.put("catalog_type", "b2bhub");
							codes.add(b2bhub);
						}
						
						return codes;	
					
					case "channel_code":

						// Lists the channels of the requested marketplace, provided the company
						// holds a valid credential for it; a missing marketplace parameter binds
						// null, which matches no marketplace code.
						String ccMarketplace = request.getParameter("marketplace");
						
						args.addValue("company", company.getId());
						args.addValue("credential_status", "valid");
						args.addValue("marketplace", ccMarketplace);
						
						query = "SELECT sr_master.channel.name, sr_master.channel.channel_code AS code";
						query += " FROM sr_master.channel";
						query += " INNER JOIN sr_master.marketplace ON sr_master.marketplace.id = sr_master.channel.marketplace";
						query += " INNER JOIN sr_master.credential ON sr_master.credential.marketplace = sr_master.channel.marketplace";
						query += " WHERE sr_master.credential.`status` = :credential_status AND sr_master.credential.company = :company AND sr_master.marketplace.code = :marketplace";
						
						logger.debug("Order get " + code + " QUERY: " + query + " [" + args.getValues() + "]");
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;	
																	
					case "marketplace_code":
						
						// Lists the marketplaces for which the company has a valid credential,
						// with a row for each such credential.
						args.addValue("company", company.getId());
						args.addValue("credential_status", "valid");
						
						query = "SELECT sr_master.marketplace.code AS code, sr_master.marketplace.name AS name";
						query += " FROM sr_master.marketplace";
						query += " INNER JOIN sr_master.credential ON sr_master.credential.marketplace = sr_master.marketplace.id";
						query += " WHERE sr_master.credential.`status` = :credential_status AND sr_master.credential.company = :company";
						
						logger.debug("Order get " + code + " QUERY: " + query + " [" + args.getValues() + "]");
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;
						
					case "account":
						// Lists the company's credentials. The label is the email, or the
						// merchant_id when the email is empty, and the result key is spelled
						// "markeplace" as written.
						args.addValue("company", company.getId());
						
						query = "SELECT DISTINCT IF (sr_master.credential.email <> '', sr_master.credential.email, sr_master.credential.merchant_id) AS name";
						query += ", credential.id AS code, marketplace.name AS markeplace";
						query += " FROM sr_master.credential";
						query += " INNER JOIN sr_master.marketplace ON marketplace.id = credential.marketplace";
						query += " WHERE credential.company = :company";
						query += " ORDER BY sr_master.credential.email, sr_master.credential.merchant_id ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;				
					
					case "courier_box_type" :
						
						// Reads the distinct courier_info JSON strings from orders of active
						// post_sales shops and collects their courier_box_type values. DISTINCT
						// applies to the whole JSON string, so the same box type can appear more
						// than once.
						codes = new ArrayList<Map<String, Object>>();
						
						args.addValue("company", company.getId());
						args.addValue("shop_status", "active");
						args.addValue("used_for", "post_sales");
						
						query = "SELECT DISTINCT courier_info";							
						query += " FROM order_head";
						query += " INNER JOIN shop ON shop.id = order_head.shop";
						query += " WHERE courier_info <> '' AND courier_info IS NOT NULL";							
						query += " AND shop.status = :shop_status";
						query += " AND shop.used_for = :used_for";
						
						List<Map<String, Object>> output = companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);							
						
						for(Map<String, Object> map : output) {
							
							String courier_box_type = map.get("courier_info").toString();
							
							if(courier_box_type == null || courier_box_type.equals("") ) {
								courier_box_type = "{}";
							}
							
							ObjectMapper mapper = new ObjectMapper();
							JsonNode actualObj;
							
							try {

								// A courier_info such as {"courier_box_type":"S"} yields a row
								// with code "S". Text that cannot be parsed throws IOException and
								// is skipped without aborting the list.
								actualObj = mapper.readTree(courier_box_type);

								// get returns null when the field is absent, so objects without
								// courier_box_type add nothing.
								JsonNode cbt = actualObj.get("courier_box_type");
								
								if(cbt != null) {
									Map<String, Object> courier_code = new HashMap<String, Object>();
									courier_code.put("code", cbt.asText());
									codes.add(courier_code);
								}

							} catch (IOException e) {
								actualObj = null;
							}
							
						}												
						
						return codes;
						
					case "catalog_category1":
						
						// Category levels cascade. Level 1 needs the catalog parameter, level 2
						// also needs catalog_category1, and level 3 also needs catalog_category2;
						// a missing parameter returns an empty list.
						String catalog1 = request.getParameter("catalog");
						
						if(catalog1 == null) {
							return new ArrayList<Map<String, Object>>();
						}
						
						Long catalog = Long.parseLong(catalog1);										
						args.addValue("catalog", catalog);
						
						// The binary collation makes DISTINCT and the ordering case- and
						// accent-sensitive, so "Shoes" and "shoes" come back as separate codes.
						String queryCat1 = "SELECT DISTINCT category1 COLLATE utf8mb3_bin as code";
						queryCat1 += " FROM catalog_category";
						queryCat1 += " WHERE catalog_category.catalog = :catalog";
						queryCat1 += " ORDER BY catalog_category.category1 ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryCat1, args);
						
						return codes;
						
					case "catalog_category2":
						
						// Narrows the category2 values to those under the chosen catalog and
						// category1.
						String catalog2 = request.getParameter("catalog");
						String cat12 = request.getParameter("catalog_category1");
						
						if(catalog2 == null || cat12 == null) {
							return new ArrayList<Map<String, Object>>();
						}
						
						catalog = Long.parseLong(catalog2);										
						args.addValue("catalog", catalog);
						args.addValue("catalog_category1", cat12);
						
						queryCat1 = "SELECT DISTINCT category2 COLLATE utf8mb3_bin as code";
						queryCat1 += " FROM catalog_category";
						queryCat1 += " WHERE catalog_category.catalog = :catalog";
						queryCat1 += " AND catalog_category.category1 = :catalog_category1";
						queryCat1 += " ORDER BY catalog_category.category2 ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryCat1, args);
						
						return codes;
						
					case "catalog_category3":
						
						// Narrows the category3 values to those under the chosen catalog,
						// category1 and category2.
						String catalog3 = request.getParameter("catalog");
						String cat13 = request.getParameter("catalog_category1");
						String cat23 = request.getParameter("catalog_category2");
						
						if(catalog3 == null || cat13 == null || cat23 == null) {
							return new ArrayList<Map<String, Object>>();
						}
						
						catalog = Long.parseLong(catalog3);										
						args.addValue("catalog", catalog);
						args.addValue("catalog_category1", cat13);
						args.addValue("catalog_category2", cat23);
						
						queryCat1 = "SELECT DISTINCT category3 COLLATE utf8mb3_bin as code";
						queryCat1 += " FROM catalog_category";
						queryCat1 += " WHERE catalog_category.catalog = :catalog";
						queryCat1 += " AND catalog_category.category1 = :catalog_category1";
						queryCat1 += " AND catalog_category.category2 = :catalog_category2";
						queryCat1 += " ORDER BY catalog_category.category3 ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryCat1, args);
						
						return codes;		
						
					case "shop_category":
						
						// The level parameter picks the column. With level 1 only shop_catalog
						// filters the rows, level 2 adds shop_category1, and level 3 adds
						// shop_category1 and shop_category2; for example, level=2 selects DISTINCT
						// shop_category2.
						String shop_catalog_id = request.getParameter("shop_catalog");
						String level = request.getParameter("level");
						String shop_category1 = request.getParameter("shop_category1");
						String shop_category2 = request.getParameter("shop_category2");
						
						// level becomes part of a column name, so only digits are accepted
						if(shop_catalog_id == null || level == null || !level.matches("\\d+")) {
							return new ArrayList<Map<String, Object>>();
						}
						
						Long shop_catalog = Long.parseLong(shop_catalog_id);										
						// Both parent category values are bound even when null, since the level
						// decides whether the query references them.
						args.addValue("shop_catalog", shop_catalog);						
						args.addValue("shop_category1", shop_category1);
						args.addValue("shop_category2", shop_category2);
						
						queryCat1 = "SELECT DISTINCT shop_category" + level + " as code";
						queryCat1 += " FROM shop_category_map";
						queryCat1 += " WHERE shop_catalog = :shop_catalog";
						if(level.equals("2") || level.equals("3")) {
							queryCat1 += " AND shop_category1 = :shop_category1";
							
						}
						if(level.equals("3")) {
							queryCat1 += " AND shop_category2 = :shop_category2";	
						}
						queryCat1 += " ORDER BY code ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryCat1, args);
						
						return codes;	
						
					case "brand":
						
						String queryBrand = "SELECT DISTINCT brand as code";
						queryBrand += " FROM product";
						queryBrand += " ORDER BY brand ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryBrand, args);
						
						return codes;

					case "condition_code":
						// Fixed list of condition codes; "none" is added first, ahead of "new", so
						// the list order differs from the variable numbering.
						codes = new ArrayList<Map<String, Object>>();

						Map<String, Object> c1 = new HashMap<String, Object>();
						c1.put("code", "new");
						Map<String, Object> c2 = new HashMap<String, Object>();
						c2.put("code", "none");
						Map<String, Object> c3 = new HashMap<String, Object>();
						c3.put("code", "refurbished_manufacturer");
						Map<String, Object> c4 = new HashMap<String, Object>();
						c4.put("code", "refurbished_seller");
						Map<String, Object> c5 = new HashMap<String, Object>();
						c5.put("code", "used");
						Map<String, Object> c6 = new HashMap<String, Object>();
						c6.put("code", "like_new");
						Map<String, Object> c7 = new HashMap<String, Object>();
						c7.put("code", "used_fairly_good");
						Map<String, Object> c8 = new HashMap<String, Object>();
						c8.put("code", "used_good");
						Map<String, Object> c9 = new HashMap<String, Object>();
						c9.put("code", "used_very_good");

						codes.add(c2);
						codes.add(c1);
						codes.add(c3);
						codes.add(c4);
						codes.add(c5);
						codes.add(c6);
						codes.add(c7);
						codes.add(c8);
						codes.add(c9);
						
						return codes;
						
					case "import_action":
						
						// Fixed list of import actions, returned in this order: none, insert,
						// update, deplete, delete.
						codes = new ArrayList<Map<String, Object>>();
						
						Map<String, Object> ia1 = new HashMap<String, Object>();
						ia1.put("code", "none");
						codes.add(ia1);
						
						Map<String, Object> ia2 = new HashMap<String, Object>();
						ia2.put("code", "insert");
						codes.add(ia2);
						
						Map<String, Object> ia3 = new HashMap<String, Object>();
						ia3.put("code", "update");
						codes.add(ia3);
						
						Map<String, Object> ia4 = new HashMap<String, Object>();
						ia4.put("code", "deplete");
						codes.add(ia4);
						
						Map<String, Object> ia5 = new HashMap<String, Object>();
						ia5.put("code", "delete");
						codes.add(ia5);
						
						return codes;	
						
					case "channel_template":

						// The shop parameter is required, and a missing or non-numeric value
						// throws and yields null. The channel of that shop selects the master
						// templates, which are also filtered by the context parameter.
						Long shop = Long.parseLong(request.getParameter("shop"));
						String context = request.getParameter("context");										

						args.addValue("shop", shop);
						args.addValue("context", context);
						
						query = "SELECT channel FROM shop WHERE id = :shop";
						
						List<Long> channels = companyBaseDAO.getNamedJdbcTemplate().queryForLongList(query, args);
						
						// An unknown shop id gives no channel and so an empty result.
						if(channels.isEmpty() ) {
							return new ArrayList<Map<String, Object>>();
						}
						
						args.addValue("channelList", channels);
						
						query = " SELECT *"
								+ " FROM sr_master.channel_template"
								+ " WHERE channel = (:channelList) "
								+ "   AND context = :context"
								+ " ORDER BY name ASC ";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
						return codes;

					case "message_code":
						
						// Both shop and catalog are required numeric parameters; the result is the
						// distinct listing message codes for that pair.
						Long listingShop = Long.parseLong(request.getParameter("shop"));
						catalog = Long.parseLong(request.getParameter("catalog"));
						args.addValue("shop", listingShop);
						args.addValue("catalog", catalog);
						
						String queryMessageCode = "SELECT DISTINCT message_code AS code";
						queryMessageCode += " FROM listing";
						queryMessageCode += " WHERE shop = :shop AND catalog = :catalog";
						queryMessageCode += " ORDER BY message_code ASC";
						
						codes = companyBaseDAO.getNamedJdbcTemplate().queryForList(queryMessageCode, args);
						
						return codes;	
						
					case "service":
						// Lists the active services with their pricing columns, ordered by name.
						args.addValue("status", "active");

						String serviceQuery = "SELECT DISTINCT id AS code, name, description, automatic_renew, price_variable_rule, discount, price, price_fixed_due";
						serviceQuery += " FROM sr_master.sr_service";
						serviceQuery += " WHERE status = :status";
						serviceQuery += " ORDER BY name ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(serviceQuery, args);
						
						return codes;	
						
					case "partner":
						// Each optional request filter adds one condition, and the conditions are
						// joined with AND. With profile=5 and sr_service=7 the SQL gains the
						// partner_profile join and "WHERE pp.profile = :profile AND sp.reference =
						// :sr_service"; with neither parameter, every service-partner pair is
						// listed.
						List<String> conditions = new ArrayList<String>();
						
						serviceQuery = "SELECT DISTINCT p.id AS code, p.name as name, sp.discount as discount, sp.price, sp.code as partner_code";
						serviceQuery += " FROM sr_master.sr_service_partner sp ";
						serviceQuery += " JOIN sr_master.partner p ON sp.partner = p.id";

						String value = request.getParameter("profile");
						if(StringUtils.isNotBlank(value)) {
							// The partner_profile join is added only when it is filtered on.
							serviceQuery += " JOIN sr_master.partner_profile pp ON pp.partner = p.id";
							Long profile = Long.parseLong(value);
							args.addValue("profile", profile);
							conditions.add("pp.profile = :profile");
						}

						value = request.getParameter("sr_service");

						if(StringUtils.isNotBlank(value)) {
							Long sr_service = Long.parseLong(value);
							args.addValue("sr_service", sr_service);
							conditions.add("sp.reference = :sr_service");
						}
						
						if(conditions.size() > 0) {
							serviceQuery += " WHERE " + String.join(" AND ", conditions);
						}
						serviceQuery += " ORDER BY name ASC";
						
						codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(serviceQuery, args);
						
						return codes;	

					case "b2bhub":
						// Calls no database; each element of the driver's catalog structure is
						// turned into a Map by Jackson's convertValue, so the keys follow that
						// object's properties.
						ObjectMapper oMapper = new ObjectMapper();
						B2bhubDriver b2bhubDriver = new B2bhubDriver();
						List<Map<String, Object>> b2bhubCatalogStructure = b2bhubDriver.getB2bhubCatalogStructure().stream().map(s -> {
							// convert the object to a Map<String, Object> using Jackson
							Map<String, Object> x = oMapper.convertValue(s, Map.class);
							return x;
						}).collect(Collectors.toList());
						return b2bhubCatalogStructure;
						
					default:
						logger.warn("Unable to get Codes for " + code);
						return new ArrayList<Map<String, Object>>();						
				}
				
				// Reached only through break, for order_supplier and supplier_code, which both
				// read sr_master.supplier here.
				query = "SELECT sr_master." + id + ".code AS code, sr_master." + id + ".name AS name";
				query += " FROM sr_master." + id;
				query += " ORDER BY sr_master." + id + ".code ASC";
				
				codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
				return codes;
				
			}
			catch(Exception e) {
				// If company is null, company.getId() in this log call throws, and the outer catch
				// then logs and returns null instead.
				logger.warn("Unable to get Company " + company.getId() + " Codes for " + code, e);
				return null;
			}
		} catch(Exception e) {
			logger.error("Unable to get Company Codes", e);
			return null;
		}
	}

	/**
	 * Lists countries that have a calling code. The name is built as "<country> (<calling code>)";
	 * for example, a country "Alpha" with calling code "+1" gets "Alpha (+1)". Returns null if the
	 * query fails.
	 */
	@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
	public List<Map<String, Object>> getCountryCallingCodes() {						
		
		List<Map<String, Object>> codes = null;
		
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			Map<String, Object> empty = new HashMap<String, Object>();
			empty.put("code", "");
			empty.put("name", "-");
			
			String query;
			
			query = "SELECT sr_master.loc_country.calling_code AS code, concat(sr_master.loc_country.name,' (', sr_master.loc_country.calling_code,')') AS name";
			query += " FROM sr_master.loc_country where calling_code<>''";
			query += " ORDER BY sr_master.loc_country.name ASC";
															
			codes = masterBaseDao_ro.getNamedJdbcTemplate().queryForList(query, args);
			
		}
		catch(Exception e) {
			codes = null;
			logger.error("Unable to get country calling codes", e);
		}
		
		return codes;
		
	}

	/**
	 * Groups active subscription profiles by code, each with its services and their prices. The
	 * price comes from $.price in the service-profile setting JSON, or 0 when the setting is
	 * invalid JSON or has no price. Returns null if the query fails.
	 */
	@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
	public Map<String, SubscriptionProfileView> getSubscriptionProfiles() {						
		
		Map<String, SubscriptionProfileView> profiles = null;
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();							
			
			// Columns are read by position: 1 profile code, 2 description, 3 service code, 4
			// price, 5 profile id. The inner joins leave out profiles that have no service.
			String query = "SELECT DISTINCT p.code, p.description, s.code,  CASE WHEN JSON_VALID(sp.setting) and json_contains_path(sp.setting, 'one','$.price') THEN JSON_EXTRACT(sp.setting, '$.price') ELSE 0 END as price  , p.id from sr_master.subscription_profile p join sr_master.sr_service_profile sp on sp.profile = p.id join sr_master.sr_service s on s.id = sp.sr_service where p.active = 1 ORDER BY p.code ASC";
			
			// The lambda walks the ResultSet itself, so it acts as a ResultSetExtractor and
			// returns the whole map.
			profiles = masterBaseDao_ro.getNamedJdbcTemplate().query(query, args, (row) -> {

				Map<String, SubscriptionProfileView> res = new HashMap<>();
				while (row.next()) {
					String profileCode = row.getNString(1);
					// The first row of a profile creates its view, and every row adds one service.
					// Rows (BASIC, svcA) and (BASIC, svcB) give one BASIC entry with two services.
					if(!res.containsKey(profileCode)) {
						res.put(profileCode, new SubscriptionProfileView());
						res.get(profileCode).setCode(profileCode);
						res.get(profileCode).setDescription(row.getNString(2));
						res.get(profileCode).setId(row.getLong(5));
						res.get(profileCode).setServices(new ArrayList<ServiceProfileView>());
					}
					ServiceProfileView service = new ServiceProfileView();
					service.setServiceCode(row.getNString(3));
					service.setPrice(row.getDouble(4));
					res.get(profileCode).getServices().add(service);
				}
				return res;
			});
			
		}
		catch(Exception e) {
			// On failure profiles stays null, and null is returned.
			logger.error("Unable to get subscription profiles", e);
		}
		
		return profiles;
		
	}

}
