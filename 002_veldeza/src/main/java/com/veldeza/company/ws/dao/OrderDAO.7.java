package com.veldeza.company.ws.dao;

import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Billing;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Courier;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.db.master.Loc_rate;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class OrderDAO {

	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_ro;

	@Autowired
	private SessionManager session;

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	@Autowired
	private WebCommonUtils commonUtils;

	public int deleteByShops(List<Long> shopIds) throws BaseException {
		
		try {
			
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", shopIds);
			
			String query = "DELETE FROM order_head";
			query += " WHERE shop IN (:ids)";
			
			logger.debug("Delete orders By Shop ids QUERY: {} [{}]", query, args.getValues());
			
			return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
			
		} catch (Exception e) {
			
			throw new BaseException("DELETE_ORDERS_BY_SHOP_IDS_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			
		}
		
	}

	public int deleteNonSROrders(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("delete h ", null, from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().update(query, args);
	}

	public int getNonSROrdersCount(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("select count(1) ", null, from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().queryForInteger(query, args);
	}

	public List<Map<String, Object>> getNonSROrders(Date from, Date to) {
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = getNonSROrdersQuery("select h.id, h.code, h.code_number, s.name as shop_name,\n\th.marketplace_code, h.channel_code, h.date_order, h.status,\n\th.price, h.currency\n",
				"left join shop s on s.id = h.shop", from, to, args);
		return companyBaseDAO.getNamedJdbcTemplate().query(query, args, new ColumnMapRowMapper());
	}

	// Builds the query over visible orders with no SRO rows, optionally bounded by order date
	private static String getNonSROrdersQuery(String query, String joins, Date from, Date to, MapSqlParameterSource args) {
		
		if (from != null && to != null) {
			Assert.isTrue(from.before(to), "Start date must precede end date");
		}
		
		String baseQuery = query
				+ "from order_head h %s where not exists (\n\tselect 1 from order_row where order_head = h.id and\n\t\tjson_value(product_info, '$.is_sro') is not null and json_value(product_info, '$.is_sro') != 'false'\n) and h.hidden != 1\n"
				.formatted(StringUtils.defaultIfBlank(joins, ""));
		
		if (from != null) {
			baseQuery += " and h.date_order >= :start_date ";
			args.addValue("start_date", from);
		}
		
		if (to != null) {
			baseQuery += " and h.date_order <= :end_date ";
			args.addValue("end_date", to);
		}
		
		return baseQuery;
		
	}

	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public MetaDataBundle getExportOrders(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		final Locale locale = new Locale("en_US"); 
		return this.getExportOrdersWithLocale(profile, pagination, projections, locale, false);
	}

	private MetaDataBundle getExportOrdersWithLocale(ExportProfile profile, Pagination pagination, List<String> projections, Locale locale, boolean grouped) throws BaseException {
		
		MetaDataBundle res = new MetaDataBundle();
		List<Map<String,Object>> orders = null;
		
		final Company company = session.getCompany();
		
		try {
			
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = '" + locale.toString() + "'", new MapSqlParameterSource());
					
			// Multiple orders query
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);	
			args.addValue("channel_payment", "channel_payment");
			
			String timezone = commonUtils.mapTimezone(session.getAttribute("timezone", String.class));
			args.addValue("tz", timezone);
			
			companyBaseDAO.setPagination(pagination);
			
			String query = "SELECT " + (grouped ? " distinct " : "");
			if (projections != null && !projections.isEmpty()) {
				
				query += String.join(",", projections);
		        
			} else {
				
				query += " order_head.*";
				
			}
			
			// Init loc_country copy
			if (query.contains("loc_country") ) {

				List<Loc_country> countryList = masterBaseDao_ro.getItems(Loc_country.class);
				
				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE loc_country  (" +
				"    iso_alpha_2\tvarchar(2)," +
				"    iso_alpha_3\tvarchar(3)," +
				"    name\tvarchar(255)," +
				"    INDEX iso_alpha_2 (iso_alpha_2)," +
				"    INDEX iso_alpha_3 (iso_alpha_3)," +
				"    INDEX name (name)" +
				")" +
				" ", args);
				
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("iso_alpha_2", c.getIso_alpha_2());
					_args.addValue("iso_alpha_3", c.getIso_alpha_3());
					_args.addValue("name", c.getName());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into loc_country (iso_alpha_2, iso_alpha_3, name) values (" +
					"   :iso_alpha_2, :iso_alpha_3, :name" +
					"  )" +
					" ", _args);
				});
				
			}
			
			// Init Courier copy
			if (query.contains("getCourierSettingValue2") ||
					query.contains("getCourierWeightClass2")) {

				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE courier  (" +
				"    id bigint(20) unsigned," +
				"    code\tvarchar(50)," +
				"    INDEX id (id)," +
				"    INDEX code (code)" +
				" )" +
				" ", args);
				
				List<Courier> countryList = masterBaseDao_ro.getItems(Courier.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("id", c.getId());
					_args.addValue("code", c.getCode());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into courier (id, code) values (" +
					"   :id, :code" +
					"  )" +
					" ", _args);
				});
				
			}			

			// Init Billing copy
			if (query.contains("getBillingSettingValue2")) {

				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE billing  (" +
				"    id bigint(20) unsigned," +
				"    code\tvarchar(50)," +
				"    INDEX id (id)," +
				"    INDEX code (code)" +
				" )" +
				" ", args);
				
				List<Billing> countryList = masterBaseDao_ro.getItems(Billing.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("id", c.getId());
					_args.addValue("code", c.getCode());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into billing (id, code) values (" +
					"   :id, :code" +
					"  )" +
					" ", _args);
				});
				
			}

			// Init loc_rate copy
			if (query.contains("currencyConversion2") ) {

				companyBaseDAO.getNamedJdbcTemplate().update(" CREATE OR REPLACE TEMPORARY TABLE loc_rate  (" +
				"    rate decimal(13,6)," +
				"    currency_in\tvarchar(10)," +
				"    currency_out\tvarchar(10)," +
				"    INDEX currency_in (currency_in)," +
				"    INDEX currency_out (currency_out)" +
				" )" +
				" ", args);
				
				List<Loc_rate> countryList = masterBaseDao_ro.getItems(Loc_rate.class);
				countryList.forEach(c -> {
					MapSqlParameterSource _args = new MapSqlParameterSource();
					_args.addValue("rate", c.getRate());
					_args.addValue("currency_in", c.getCurrency_in());
					_args.addValue("currency_out", c.getCurrency_out());
					companyBaseDAO.getNamedJdbcTemplate().update(" insert into loc_rate (rate, currency_in, currency_out) values (" +
					"   :rate, :currency_in, :currency_out" +
					"  )" +
					" ", _args);
				});
				
			}

			final SrMasterJoinDaoHelper srMasterJoinDaoHelper = new SrMasterJoinDaoHelper(masterBaseDao_ro);
			final SrMasterJoinDaoHelper.TableJoiner<Credential> credentialJoin = srMasterJoinDaoHelper.getCredentialJoinByShop(companyBaseDAO, "post_sales");
			final SrMasterJoinDaoHelper.TableJoiner<Channel> channelJoin = srMasterJoinDaoHelper.getChannelJoinByShop(companyBaseDAO, "post_sales");
			
			if (credentialJoin.getIds().isEmpty()) {
				
				res.setData(Collections.emptyList());
				res.setMeta(Collections.emptyList());
				
				return res; 
				
			}
			
			
			query += " FROM order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += "    INNER JOIN ( " + credentialJoin.unionBuilder()
			  .with("id", EntityBase::getId)
			  .with("merchant_id", Credential::getMerchant_id)
			  .with("email", Credential::getEmail)
			  .generate() + " ) as credential ON credential.id = shop.credential ";
			query += "    INNER JOIN ( " + channelJoin.unionBuilder()
			  .with("id", Channel::getId)
			  .with("country", Channel::getCountry)
			  .with("name", Channel::getName)
			  .generate() + " ) as channel ON channel.id = shop.channel";

			query += " LEFT OUTER JOIN order_row ON order_row.order_head = order_head.id";
			query += " LEFT JOIN company_courier ON company_courier.id = order_head.courier";

			query += " LEFT OUTER JOIN company_supplier ON company_supplier.id = order_row.supplier";

			List<String> conditions = new ArrayList<>();
			conditions.add("shop.used_for = :used_for");
			conditions.add("order_head.hidden = :hidden");
			
			if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals("")) {
				
				args.addValue("search", "%" + pagination.getQuery() + "%");

				String search = " CONCAT_WS(' ', order_head.marketplace_code";
				search += ", order_head.supplier_code";
				search += ", order_head.buyer_user_id";
				search += ", order_head.buyer_email";
				search += ", order_head.buyer_name";
				search += ", order_head.buyer_vat";
				search += ", order_head.buyer_fiscal_code";
				search += ", order_head.buyer_address1";
				search += ", order_head.buyer_address2";
				search += ", order_head.buyer_name_dd";
				search += ", order_head.buyer_address1_dd";
				search += ", order_head.buyer_address2_dd";
				search += ", order_head.code";
				search += ", order_head.code_number";
				search += ") LIKE :search";
				
				conditions.add(search);
				
			}
			
			this.normalizeFilters(pagination.getFilter());
			
			String composed = commonUtils.addQueryFilters(pagination, args, new ArrayList<>(), "order_head");
			logger.trace("composed: {}", composed);
			
			if (!composed.equals("")) {
				
				conditions.add(composed);
				
			}
			
			query += " WHERE " + String.join(" AND ", conditions);

			if (grouped) {
				
				query += " GROUP BY order_head.id";
				
			}	
			
			List<String> fields = commonUtils.getColumnsName("order_head");
			if (pagination.getSort() != null && pagination.getSort().size() > 0) {
				
				List<Order> _toRemove = new ArrayList<Order>();
				if (projections != null && !projections.isEmpty()) {
					
					for (Order o : pagination.getSort()) {
						if (!fields.contains(o.getProperty())) _toRemove.add(o);
					}
					
				} else {
					
					for (Order o : pagination.getSort()) {
						if (!fields.contains(o.getProperty())) _toRemove.add(o);
					}
					
				}
				if (_toRemove.size() > 0) { pagination.getSort().removeAll(_toRemove); }
				
			}
			
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ", "order_head");
			query += companyBaseDAO.getQueryLimit();
			
			query = query.replace("sr_master.", "");
			
			logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());
			
			final List<SQLColumn> columns = new ArrayList<>();
			orders = companyBaseDAO.getNamedJdbcTemplate().query(query, args,
				new RowMapper<Map<String,Object>>() {
					
					private boolean notificaitonSent = false;
					
					@Override
					public Map<String,Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
						
						Map<String,Object> order = null;
						try {
						
							order = new HashMap<>();
							
							ResultSetMetaData rsmd = rs.getMetaData();
				            int columnCount = rsmd.getColumnCount();
				            
				            for (int i = 1; i <= columnCount; i++ ) {
				            	
				            	ExportProfileField field = null;
				            	if (profile != null && profile.getFields() != null && i-1 < profile.getFields().size()) field = profile.getFields().get(i-1);
				            	
				            	if (rowNum == 0) {

									SQLColumn column = new SQLColumn();
									column.setName(rsmd.getColumnLabel(i));
									column.setAutoIncrement(rsmd.isAutoIncrement(i));
									
									if (field != null && 
										field.getLength() != null && field.getLength() > 0 && 
										!StringUtils.isBlank(field.getPaddingChar()) &&
										!rsmd.getColumnTypeName(i).equals("DATE") &&
										!rsmd.getColumnTypeName(i).equals("DATETIME")
									) {
										
										column.setType("VARCHAR");
										
									} else {
										
										column.setType(rsmd.getColumnTypeName(i));
										
									}
									
									column.setTypeCode(rsmd.getColumnType(i));
									columns.add(column);
								}
				            	
				            	if (!rsmd.getColumnTypeName(i).equals("DATE") && !rsmd.getColumnTypeName(i).equals("DATETIME")) {
				            		
									String value = rs.getString(i);
									
									if (field != null) {
										
										if (NumberUtils.isNumber(value) && profile.getDecimalSeparator() != null) value = value.replaceAll("\\.", profile.getDecimalSeparator());
										value = commonUtils.exportFieldTransform(field, value);
										
									}
									order.put(rsmd.getColumnLabel(i), value);
				            		
				            	} else {
				            		
				            		order.put(rsmd.getColumnLabel(i), rs.getObject(i));
				            		
				            	}
				            	
				            }
			            
						} catch (Exception e) {
							
							if (!this.notificaitonSent) {
								
								this.notificaitonSent = true;
								
								String message = "Unable to get Map Row for Profile " + profile.getKey() + " for Order Export: " + e.getLocalizedMessage();
								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
								
								logger.error("getExportOrdersWithLocale: error mapping order", e);
								
							}
							
						}
						
						
			            return order;						
					}
			    	
			    });
			
			
			res.setMeta(columns);
			res.setData(orders);

			// Restore default Locale
			companyBaseDAO.getNamedJdbcTemplate().update("SET lc_time_names = 'en_US'", new MapSqlParameterSource());
			
		} catch (Exception dae) {
			
			logger.warn("Error during getExportOrdersWithLocale", dae); 
			
			throw new BaseException("ORDER_EXPORT_ERROR", "sr_company_ws.error.orders", dae.getLocalizedMessage(), dae);
			
		} finally {
			
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".loc_country " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".loc_country", re);
				
			}

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".courier " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".courier", re);
				
			}
			
			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".billing " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".billing", re);
				
			}

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				companyBaseDAO.getNamedJdbcTemplate().update("DROP TEMPORARY TABLE IF EXISTS sr_company_" + company.getId() + ".loc_rate " , args); 
				
			} catch(RuntimeException re) {
				
				logger.error("Error dropping temporary table sr_company_" + company.getId() + ".loc_rate", re);
				
			}
			
		}
	
		return res;
	
	}

	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public MetaDataBundle getExportOrdersGrouped(ExportProfile profile, Pagination pagination, List<String> projections) throws BaseException {
		final Locale locale = new Locale("en_US"); 
		return this.getExportOrdersWithLocale(profile, pagination, projections, locale, true);
	}

	public Order_head getLastDownloadedShopOrder(Long shopId) {
		
		Order_head order = null;
		
		try { 
			
			Company company = session.getCompany();

			try {
				
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("company", company.getId());
				args.addValue("shop", shopId);
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0); 
				
				String query = "SELECT ";

			    query += " order_head.*";
			    
				query += " FROM order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
	
				List<String> conditions = new ArrayList<>();
				conditions.add("shop.id = :shop");
				conditions.add("shop.used_for = :used_for");
				conditions.add("order_head.hidden = :hidden");
				
				query += " WHERE " + String.join(" AND ", conditions);

				query += " GROUP BY order_head.id";

				query += companyBaseDAO.getQueryOrder(" ORDER BY order_head.id DESC ");
				query += " LIMIT 1";
				
				logger.debug("Order get List QUERY: {} [{}]", query, args.getValues());
				
				List<Order_head> orders = companyBaseDAO.getQueryItems(query, Order_head.class, args);
				if (orders != null && orders.size() > 0) order = orders.get(0); else order = null;
				
			} catch (DataAccessException dae) {
				
				order = null;
				logger.error("Unable to get Company " + company.getId() + " Last Order", dae);
				
			} catch (BaseException e) {
				
				order = null;
				logger.error("Unable to get Company " + company.getId() + " Last Order", e);
				
			}
			
		} catch (Exception e) {
			
			order = null;
			logger.error("Unable to get Company Last Order", e);
			
		}
		
		return order;
		
	}

	/**
	 * Return the order row matching the parameter id
	 * @param id
	 * @param projections
	 * @return the order row, or null if it can't be read
	 */
	public Order_row getOrderRow(Long id, List<String> projections) {
		
		Order_row row = null;
		
		try {

			final Company company = session.getCompany();
			
			try {
				
				// Calculate item query
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("id", id);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0); 
				
				String query = "SELECT ";
		        
				if (projections != null && !projections.isEmpty()) {
					
					String separator = "";
					for (String projection : projections) {
						
						query += separator + "order_row." + projection;
						separator = ", "; 
						
					}
					
				} else {
					
					query += " order_row.*";
					
				}
				
				query += " FROM order_row ";
				
				List<String> conditions = new ArrayList<>();
				conditions.add("order_row.id = :id");
				
				query += " WHERE " + String.join(" AND ", conditions);
		
				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
				query += companyBaseDAO.getQueryLimit();
				
				logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
				
				row = companyBaseDAO.getQueryItem(query, Order_row.class, args);

			} catch (DataAccessException dae) {
				
				row = null;
				logger.error("Unable to get Company " + company.getId() + " Order " + id, dae);
				
			}
			
		} catch (Exception e) {
			
			row = null;
			logger.error("Unable to get Company Order " + id, e);
			
		}
		
		return row;
	
	}
	
}
