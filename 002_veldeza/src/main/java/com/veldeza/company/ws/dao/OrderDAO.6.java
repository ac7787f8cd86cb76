package com.veldeza.company.ws.dao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.controller.QueryParams;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extract all info from company ORDERS
 * Orders info includes, orders and order messages.
 */
@Component
public class OrderDAO
{
	private final static Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;

	/**
	 * Guards a caller-supplied name before it is pasted into SQL as a column: passes only if the
	 * name is a bean property of type. Null and "class" always throw, even though every bean
	 * exposes "class".
	 */
	private static void checkProperty(Class<?> type, String name) throws BaseException, IntrospectionException
	{
		if (name != null && !"class".equals(name))
		{
			for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors())
			{
				if (pd.getName().equals(name))
				{
					return;
				}
			}
		}
		HashMap<String, Object> map = new HashMap<>();
		map.put("field", name);
		throw new BaseException("FIELD_NOT_RECOGNIZED {field}", "sr_company_ws.error.generic", null, map);
	}

	/**
	 * Rows of one order with supplier name and head-level money fields, paged and filtered by the
	 * given pagination. Returns null instead of throwing on any runtime error.
	 */
	public List<Map<String, Object>> getOrderRows(Long id, Pagination pagination)
	{
		try
		{
			Company company = session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("id", id);
			args.addValue("company", company.getId());
			args.addValue("used_for", "post_sales");
			args.addValue("hidden", 0);
			// Start and limit of -1 are set on the caller's object before it is handed to the base
			// DAO, so this listing is never paged whatever the caller asked for.
			pagination.setStart(-1L);
			pagination.setLimit(-1);
			companyBaseDAO.setPagination(pagination);

			String query = "SELECT ";
			// The supplier name falls back to its code when the name is empty; a missing supplier
			// yields null from the left join.
			query += " order_row.*, IF (company_supplier.name <> '', company_supplier.name, company_supplier.code) as supplier_name";
			query += ", order_head.marketplace_code";
			query += ", order_head.currency";
			query += ", order_head.force_profit_loss_calculation";
			query += ", order_head.paypal_fee";
			query += ", order_row.quantity AS rquantity";
			query += ", order_row.price AS rprice";
			query += ", order_row.price_cost AS rprice_cost";
			query += ", order_row.refund_price AS rrefund_price";
			query += ", order_row.cod_price AS rcod_price";
			query += ", order_row.price_discount_markup  AS rprice_discount_markup";
			query += ", order_row.vat_perc  AS rvat_perc";
			// A row with no supplier record reports 'none' rather than null, so callers can
			// compare the status as a string.
			query += ", IF(order_row_supplier.status is null, 'none', order_row_supplier.status) AS supplierStatus";
			// Zero or negative shipping and fee amounts come back as null, so a missing value and
			// a zero value look the same to callers.
			query += ", IF(order_row.shipping_price > 0, order_row.shipping_price, null) AS rshipping_price";
			query += ", IF(order_row.shipping_cost > 0, order_row.shipping_cost, null) AS rshipping_cost";
			query += ", IF(order_row.marketplace_fee > 0, order_row.marketplace_fee, null) AS rmarketplace_fee";
			query += " FROM order_row";
			query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
			query += " INNER JOIN shop ON shop.id = order_head.shop";
			query += " LEFT JOIN company_supplier ON company_supplier.id = order_row.supplier";
			query += " LEFT JOIN order_row_supplier ON order_row.order_row_supplier = order_row_supplier.id";
			List<String> whereClause = new ArrayList<>();
			whereClause.add("order_head.id = :id");
			whereClause.add("shop.used_for = :used_for");
			whereClause.add("order_head.hidden = :hidden");

			// The search pattern is bound only for a non-empty query; the filter helper is
			// expected to reference :search only in that case.
			if (pagination.getQuery() != null && !pagination.getQuery().equals(""))
			{
				args.addValue("search", "%" + pagination.getQuery() + "%");
			}

			normalizeFilters(pagination.getFilter());
			String addWhere = commonUtils.addQueryFilters(pagination, args);
			if (!addWhere.equals(""))
			{
				whereClause.add(addWhere);
			}

			// The first three conditions are always present, so the joined WHERE is never empty.
			query += " WHERE " + String.join(" AND ", whereClause);
			query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id DESC ");
			query += companyBaseDAO.getQueryLimit();

			logger.debug("Orders get Company Order QUERY: {} [{}]", query, args.getValues());
			try
			{
				return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
			}
			catch (RuntimeException re)
			{
				// Some driver errors are transient: run the query once more, else rethrow the original error
				if (re.getMessage() == null)
				{
					throw re;
				}
				// Only messages with this marker or with IndexOutOfBoundsException get a single
				// retry. If the retry fails, the first exception is rethrown so the log shows the
				// first cause.
				if (re.getMessage().contains("Bad format for BigDecimal"))
				{
					logger.warn("We got a 'Bad format for BigDecimal' that seem a bug on jdbc side that can fix itself.... so we retry the query ", re);
					try
					{
						return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
					}
					catch (Exception e)
					{
						logger.warn("The retry failed so we rethrow the original exception");
						throw re;
					}
				}
				if (!re.getMessage().contains("IndexOutOfBoundsException"))
				{
					throw re;
				}
				logger.warn("We got a 'IndexOutOfBoundsException' that seem a bug on jdbc side that can fix itself.... so we retry the query ", re);
				try
				{
					return companyBaseDAO.getNamedJdbcTemplate().queryForList(query, args);
				}
				catch (Exception e)
				{
					logger.warn("The retry failed so we rethrow the original exception");
					throw re;
				}
			}
		}
		catch (RuntimeException e)
		{
			logger.error("Unable to get Company Order {}", id, e);
			return null;
		}
	}

	/**
	 * Messages for an order code, newest first. A null or empty fields list selects every column.
	 * Each named field must be a Shop_message property, otherwise nothing is returned. Any failure
	 * gives null.
	 */
	public List<Shop_message> getOrderMessages(String code, List<String> fields)
	{
		List<Shop_message> orders;
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				args.addValue("hidden", 0);
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				String query = "SELECT ";

				// Manage field projections
				if (fields != null && !fields.isEmpty())
				{
					String cs = "";
					for (String c : fields)
					{
						checkProperty(Shop_message.class, c);
						query += cs + "shop_message." + c;
						cs = ", ";
					}
				}
				else
				{
					query += " shop_message.*";
				}
				query += " FROM shop_message";
				query += " INNER JOIN shop ON shop.id = shop_message.shop";
				List<String> whereClause = new ArrayList<>();
				whereClause.add("shop_message.order_code = :code");
				whereClause.add("shop.used_for = :used_for");
				
				// The company and hidden arguments are bound but the WHERE does not reference
				// them.
				query += " WHERE " + String.join(" AND ", whereClause);
				query += companyBaseDAO.getQueryOrder(" ORDER BY shop_message.message_date DESC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Orders get Company Order Messages QUERY: {} [{}]", query, args.getValues());
				orders = companyBaseDAO.getQueryItems(query, Shop_message.class, args);
			}
			catch (DataAccessException e)
			{
				orders = null;
				logger.error("Unable to get Company {} Order Messages {}", company.getId(), code, e);
			} catch (BaseException e)
			{
				orders = null;
				logger.error("Unable to get Company {} Order Messages {}", company.getId(), code, e);
			}
		}
		catch (Exception e)
		{
			orders = null;
			logger.error("Unable to get Company Order Messages {}", code, e);
		}
		return orders;
	}

	/**
	 * Adds or removes one tag in the ';'-separated order_head.tags of each listed order. The tag
	 * is bound with a trailing ';' and used as a regular expression, so a tag with regex
	 * metacharacters matches more than itself.
	 */
	public boolean upsertTag(String tag, List<Long> ids, Boolean remove) throws BaseException
	{
		try
		{
			session.getCompany();
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("ids", ids);
			args.addValue("tag", tag + ";");
			String query = "UPDATE order_head";
			// remove is unboxed, so a null value throws and surfaces as TAG_UPDATE_ERROR.
			if (remove)
			{
				query += " SET order_head.tags = TRIM(LEADING ';' from REGEXP_REPLACE(order_head.tags, :tag, '')), order_head.modified = now(5) ";
			}
			else
			{
				// Any existing copy is stripped first, then appended once, so adding twice never
				// duplicates. Example: tags "a;" plus tag "b" gives "a;b;". Empty tags give ";b;",
				// and the leading ';' is then trimmed to "b;".
				query += " SET order_head.tags = TRIM(LEADING ';' from CONCAT(REGEXP_REPLACE(order_head.tags, :tag, ''), IF(order_head.tags = '', CONCAT(';', :tag), :tag))), order_head.modified = now(5) ";
			}
			query += " WHERE order_head.id IN (:ids) ";
			logger.debug("Order update Tags QUERY: {} [{}]", query, args.getValues());
			// Zero matched rows, for example an empty or unknown id list, counts as a failure.
			if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
			{
				throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders");
			}
			return true;
		}
		catch (DataAccessException e)
		{
			logger.warn("Unable to update Order {} Tags {}", ids.toArray(), tag, e);
			throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		} catch (BaseException e)
		{
			logger.warn("Unable to update \tOrder {} Tags {}", ids.toArray(), tag, e);
			throw e;
		} catch (Exception e)
		{
			logger.warn("Unable to update Order {} Tags {}", ids.toArray(), tag, e);
			throw new BaseException("TAG_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Rows of the order with this code, oldest first, with optional column projection checked as
	 * in getOrderMessages. Any failure gives null.
	 */
	public List<Order_row> getOrderByCode(String code, List<String> fields)
	{
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				String query = "SELECT ";

				// Manage field projections
				if (fields != null && !fields.isEmpty())
				{
					String cs = "";
					for (String c : fields)
					{
						checkProperty(Order_row.class, c);
						query += cs + "order_row." + c;
						cs = ", ";
					}
				}
				else
				{
					query += " order_row.*";
				}
				query += " FROM order_row";
				query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
				List<String> whereClause = new ArrayList<>();
				whereClause.add("order_head.code = :code");
				whereClause.add("shop.used_for = :used_for");

				if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals(""))
				{
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}

				String addWhere = commonUtils.addQueryFilters(pagination, args);
				if (!addWhere.equals(""))
				{
					whereClause.add(addWhere);
				}

				query += " WHERE " + String.join(" AND ", whereClause);
				
				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id ASC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Order get Product List QUERY: {} [{}]", query, args.getValues());
				List<Order_row> channels = companyBaseDAO.getQueryItems(query, Order_row.class, args);
				return channels;
			}
			catch (DataAccessException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return null;
			} catch (BaseException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return null;
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get Company Order by code {}", code, e);
			return null;
		}
	}

	/**
	 * The answer depends only on whether the query result is non-null, not on how many rows came
	 * back, so an empty result still reports true. Errors report false.
	 */
	public Boolean shopOrderExists(String code, Shop shop)
	{
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				args.addValue("code", code);
				args.addValue("shop", shop.getId());
				args.addValue("company", company.getId());
				args.addValue("used_for", "post_sales");
				Pagination pagination = new Pagination();
				pagination.setStart(-1L);
				pagination.setLimit(-1);
				companyBaseDAO.setPagination(pagination);

				String query = "SELECT order_head.ID ";
				query += " FROM order_row";
				query += " INNER JOIN order_head ON order_head.id = order_row.order_head";
				query += " INNER JOIN shop ON shop.id = order_head.shop";
				List<String> whereClause = new ArrayList<>();
				whereClause.add("order_head.code = :code");
				whereClause.add("order_head.shop = :shop");
				whereClause.add("shop.used_for = :used_for");

				if (pagination != null && pagination.getQuery() != null && !pagination.getQuery().equals(""))
				{
					args.addValue("search", "%" + pagination.getQuery() + "%");
				}

				String addWhere = commonUtils.addQueryFilters(pagination, args);
				if (!addWhere.equals(""))
				{
					whereClause.add(addWhere);
				}

				query += " WHERE " + String.join(" AND ", whereClause);

				query += companyBaseDAO.getQueryOrder(" ORDER BY order_row.id ASC ");
				query += companyBaseDAO.getQueryLimit();

				logger.debug("Order get Product List QUERY: {} [{}]", query, args.getValues());
				List<Order_row> channels = companyBaseDAO.getQueryItems(query, Order_row.class, args);
				return channels != null;
			}
			catch (DataAccessException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return false;
			} catch (BaseException e)
			{
				logger.error("Unable to get Company {} Order by code {}", company.getId(), code, e);
				return false;
			}
		}
		catch (Exception e)
		{
			logger.error("Unable to get Company Order by code {}", code, e);
			return false;
		}
	}

	/**
	 * Updates only the properties named in p on an existing order. With a null id nothing is
	 * written and the order is returned unchanged.
	 */
	public Order_head upsertOrder(Order_head order, List<String> p) throws BaseException
	{
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				if (order.getId() != null)
				{
					args.addValue("id", order.getId());

					List<String> fields = new ArrayList<>();
					// Use introspection to manage update on bean
					BeanInfo info;
					info = Introspector.getBeanInfo(order.getClass());

					// Runs before the property values are read, so any changes it makes to the
					// bean are what gets written.
					companyBaseDAO.needPrePersistElaboration(order);
					List<PropertyDescriptor> fieldDescriptors = Arrays.asList(info.getPropertyDescriptors());
					for (String fieldName : p)
					{
						PropertyDescriptor field = fieldDescriptors.stream().filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
						if (field != null)
						{
							Object value = field.getReadMethod().invoke(order);
							// JSON node values are stored as their JSON text.
							if (value instanceof JsonNode || value instanceof ObjectNode || value instanceof ArrayNode)
							{
								value = ((JsonNode)value).toString();
							}
							args.addValue(fieldName, value);
							fields.add(fieldName + " = :" + fieldName);
						}
						else
						{
							HashMap<String, Object> map = new HashMap<>();
							map.put("field", fieldName);
							throw new BaseException("FIELD_NOT_RECOGNIZED {field}",
									"sr_company_ws.error.generic", null, map);
						}
					}

					String query = " UPDATE order_head ";

					query += " SET " + String.join(",", fields);
					query += "  WHERE order_head.id = :id";

					logger.debug("Update Order QUERY: {} [{}]", query, args.getValues());
					// Zero updated rows means the id does not exist and is reported as
					// ORDER_NOT_UPDATED. An empty p produces a bare SET and fails as a SQL error.
					if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
					{
						throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders");
					}
				}
				return order;
			}
			catch (DataAccessException e)
			{
				logger.warn("Unable to update Company " + company.getId() + " Order " + order.getId(), e);
				throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			}
		} catch (BaseException e)
		{
			logger.warn("Unable to update Company Order " + order.getId(), e);
			throw e;
		} catch (Exception e)
		{
			logger.warn("Unable to update Company Order " + order.getId(), e);
			throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Runs in the company transaction and rolls back on any exception, checked ones included. A
	 * row without an id is rejected rather than inserted.
	 */
	@Transactional(value = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Order_row upsertOrderRow(Order_row orderRow, List<String> p) throws BaseException
	{
		try
		{
			if (orderRow.getId() == null)
			{
				throw new IllegalArgumentException();
			}
			else
			{
				companyBaseDAO.updateItemWithNulls(orderRow, p);
				return orderRow;
			}
		}
		catch (BaseException e)
		{
			logger.warn("Unable to update Company Order Row " + orderRow.getId(), e);
			throw new BaseException("ORDER_ROW_UPDATE_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e);
		} catch (Exception e)
		{
			logger.warn("Unable to update Company Order Row " + orderRow.getId(), e);
			throw new BaseException("ORDER_ROW_UPDATE_ERROR", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Total weight is the sum of weight times quantity over the order's rows. Example: 2 rows, 1.5
	 * kg×2 and 0.5 kg×1, give 3.5. Failures, a missing order or a total of 0 or less all return
	 * defaultValue.
	 */
	public Double getOrderWeight(Long orderId, Double defaultValue)
	{
		Double ret = 0.0;
		try
		{
			OrderView order = getOrder(orderId);
			if (order != null)
			{
				Pagination pagination = new Pagination();
				pagination.setLimit(-1);
				pagination.setStart(-1L);
				List<String> projections = new ArrayList<>();
				projections.add("quantity");
				projections.add("weight");
				List<Order_row> rows = getOrderRows(orderId, pagination, projections);
				for (Order_row row: rows)
				{
					ret += (row.getWeight() * row.getQuantity()); 
				}
			}
			else
			{
				logger.warn("Order {} not found", orderId);
			}
		} catch (Exception e)
		{
			logger.error("Unable to update Order Weight for id " + orderId, e);
		}
		if (ret > 0)
		{
			return ret;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Applies the same column values to every listed order that belongs to a post_sales shop. An
	 * empty id list writes nothing and returns true. Each key must be an Order_head property,
	 * because keys become column names.
	 */
	public boolean upsertOrders(List<Long> ids, HashMap<String, Object> updates) throws BaseException
	{
		boolean ret = true;
		try
		{
			Company company = session.getCompany();
			try
			{
				MapSqlParameterSource args = new MapSqlParameterSource();
				if (ids.size() > 0)
				{
					args.addValue("ids", ids);
					args.addValue("company", company.getId());
					args.addValue("used_for", "post_sales");
					
					String query = "UPDATE order_head";
					query += " INNER JOIN shop ON shop.id = order_head.shop";
					List<String> upds = new ArrayList<>();
					for (String key : updates.keySet())
					{
						checkProperty(Order_head.class, key);
						args.addValue(key, updates.get(key));
						upds.add("order_head." + key + " = :" + key);
					}

					query += " SET " + String.join(",", upds);

					List<String> whereClause = new ArrayList<>();
					whereClause.add("order_head.id IN (:ids)");
					whereClause.add("shop.used_for = :used_for");
					
					query += " WHERE " + String.join(" AND ", whereClause);

					logger.debug("Update Order QUERY: {} [{}]", query, args.getValues());
					// An empty updates map yields a bare SET and fails in SQL. No matching rows
					// throws ORDERS_NOT_UPDATED.
					if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) <= 0)
					{
						throw new BaseException("ORDERS_NOT_UPDATED", "sr_company_ws.error.orders");
					}
				}
			}
			catch (DataAccessException e)
			{
				ret = false;
				logger.warn("Unable to update Company " + company.getId() + " Orders ", e);
				throw new BaseException("ORDERS_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
			}
		} catch (BaseException e)
		{
			ret = false;
			throw e;
		} catch (Exception e)
		{
			ret = false;
			// Non-database failures lose their cause here, since the exception is not chained.
			throw new BaseException("ORDER_NOT_UPDATED", "sr_company_ws.error.orders", e.getLocalizedMessage());
		}

		return ret;
	}

	public Order_head insert(Order_head order)
	{
		return (Order_head)companyBaseDAO.insertItem(order, Order_head.class);
	}

	public Order_row insert(Order_row orderRow) throws BaseException
	{
		try
		{
			return (Order_row) companyBaseDAO.insertItem(orderRow, Order_row.class);
		} catch (BaseException e)
		{
			throw new BaseException("ORDER_ROW_INSERT_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		} catch (Exception e)
		{
			throw new BaseException("ORDER_ROW_INSERT_ERROR", "sr_company_ws.error.orders",e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Deletes by id, narrowed to the marketplace only when one is given. Returns whether any row
	 * went.
	 */
	public boolean deleteByParams(QueryParams params)
	{
		boolean res = false;
		MapSqlParameterSource args = new MapSqlParameterSource();
		String query = "DELETE FROM order_head";
		args.addValue("id", params.getId());
		query += " WHERE id = :id";
		
		if(!StringUtils.isBlank(params.getMarketplace()))
		{
			args.addValue("marketplace", params.getMarketplace());
			query += " AND marketplace_code = :marketplace";
		}
		
		if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) > 0)
		{
			res = true;
		}
		return res;
	}
	

	/**
	 * Only orders whose marketplace_code is "Custom" can be removed here.
	 */
	public boolean delete(Long id)
	{
		boolean res = false;

		MapSqlParameterSource args = new MapSqlParameterSource();
		args.addValue("id", id);
		args.addValue("marketplace", "Custom");
		String query = "DELETE FROM order_head";
		query += " WHERE id = :id";
		query += " AND marketplace_code = :marketplace";
		if (companyBaseDAO.getNamedJdbcTemplate().update(query, args) > 0)
		{
			res = true;
		}
		return res;
	}

	/**
	 * orderId is not used; the row is deleted by its own id alone.
	 */
	public boolean deleteRow(Long orderId, Order_row orderRow) throws BaseException
	{
		try
		{
			companyBaseDAO.deleteItem(orderRow.getId(), Order_row.class);
			return true;
		}
		catch (BaseException e)
		{
			throw new BaseException("ORDER_ROW_DELETE_ERROR", "sr_company_ws.error.orders", e.getOriginalMessage(), e.getException());
		}  catch (Exception e)
		{
			throw new BaseException("ORDER_ROW_DELETE_ERROR", "sr_company_ws.error.orders",e.getLocalizedMessage(), e);
		}

	}

}
