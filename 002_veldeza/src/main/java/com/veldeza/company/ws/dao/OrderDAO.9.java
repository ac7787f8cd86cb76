package com.veldeza.company.ws.dao;
import com.google.common.base.Preconditions;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.company.Order_head;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OrderDAO {
	
	private static final Logger logger = LoggerFactory.getLogger(OrderDAO.class.getName());

	@Autowired
	@Qualifier("sr_company_baseDao")
	private CompanyBaseDao companyBaseDAO;
	
	// Merges records sharing the same field value and year, adding per-marketplace columns
	private List<Map<String,Object>> normalizeMarkeplaceData(List<Map<String,Object>> data, String field, int maxItem) {
		Map<String,Integer> map = new HashMap<String,Integer>();
		List<Map<String,Object>> out = new ArrayList<Map<String,Object>>();
		List<String> ms = new ArrayList<String>();
		for(int i=0; i<data.size(); i++) {
			Map<String,Object> rec = data.get(i);
			// Records are merged on the field value plus groupyear. For example, "shoes|2023" and
			// "shoes|2024" stay separate rows.
			String id = rec.get(field)+"|"+rec.get("groupyear"); 
			Integer index = map.get(id);
			Map<String,Object> orec = null;
			if(index!=null) {//update
				orec = out.get(index);
				// Later records with the same key are summed into the first one. count and rows
				// must be Long and revenue, cost and profit_loss Double, or the casts fail;
				// missing money fields count as 0.
				orec.put("count", (Long)orec.get("count")+(Long)rec.get("count"));
				orec.put("rows", (Long)orec.get("rows")+(Long)rec.get("rows"));
				orec.put("revenue", (Double)orec.getOrDefault("revenue", (double)0)+(Double)rec.getOrDefault("revenue", (double)0));
				orec.put("cost", (Double)orec.getOrDefault("cost", (double)0)+(Double)rec.getOrDefault("cost", (double)0));
				orec.put("profit_loss", (Double)orec.getOrDefault("profit_loss", (double)0)+(Double)rec.getOrDefault("profit_loss", (double)0));
			} else {
				rec.remove("ids");
				rec.remove("id");
				rec.remove("catalog");
				rec.remove("catalog_id");
				rec.remove("id");
				// The first record of each key is reused as the output row, so the caller's map is
				// changed in place and loses its id and catalog entries.
				orec = rec;
				// Remember the record's position in out so later records with the same key can
				// find it.
				map.put(id, out.size());
				out.add(orec);
			}
			List<String> marketplaces = null;
			if(orec.get("marketplaces")!=null) {
				marketplaces = (List<String>)orec.get("marketplaces");
			} else {
				marketplaces = new ArrayList<String>();
				orec.put("marketplaces", marketplaces);
			}
			// Every record must carry a non-null marketplace, since toString is called on it.
			if(!marketplaces.contains(rec.get("marketplace").toString())) {
				marketplaces.add(rec.get("marketplace").toString());				
			}
			if(!ms.contains(rec.get("marketplace").toString())) {
				ms.add(rec.get("marketplace").toString());				
			}
			// These columns are put, not added, so if one key has two records for the same
			// marketplace, the last one wins.
			orec.put(rec.get("marketplace")+"_count", rec.get("count"));
			orec.put(rec.get("marketplace")+"_rows", rec.get("rows"));
			orec.put(rec.get("marketplace")+"_revenue", rec.getOrDefault("revenue", (double)0));
			orec.put(rec.get("marketplace")+"_profit_loss", rec.getOrDefault("profit_loss", (double)0));

		}
		// Rows that never saw a marketplace found elsewhere get zeroed columns for it, so every
		// row has the same set of keys. These zeros are Integer, not Long or Double.
		for(Map<String,Object> element : out) {
			for(String marketplace : ms) {
				if(element.get(marketplace+"_count")==null) {
					element.put(marketplace+"_count", 0);
					element.put(marketplace+"_rows", 0);
					element.put(marketplace+"_revenue", 0);
					element.put(marketplace+"_profit_loss", 0);
				}
			}
		}
		return out;
	}

	public List<Order_head> getOrders (List<String> projections, List<Long> ids, Boolean excludeBilled) throws BaseException {
		List<Order_head> orders = null;
		try {
			List<String> conditions = new ArrayList<String>();
			MapSqlParameterSource args = new MapSqlParameterSource();
			conditions.add("order_head.id IN (:ids)");
			args.addValue("ids", ids);
			if(excludeBilled!=null) {
				conditions.add("order_head.billed = (:billed)");
				// When excludeBilled is TRUE, only billed = 1 rows are kept. When it is FALSE,
				// only billed = 0 rows are kept. When it is null, there is no billed filter at
				// all.
				args.addValue("billed", Boolean.TRUE.compareTo(excludeBilled)==0 ? 1 : 0);
			}
			// Reset the shared DAO's pagination to a fresh default before querying.
			companyBaseDAO.setPagination(new Pagination());
			String query = "SELECT ";
			if(CollectionUtils.isEmpty(projections)) {
				query += " order_head.*";
			} else {
				String separator = "";
				for(String projection :projections) {
					// A bare column name is qualified with order_head. A name that already has a
					// dot is used as given.
					if(projection.indexOf(".")==-1) {
						query += separator + "order_head." + projection;
					} else {
						query += separator + projection;
					}
					separator = ", ";
				}
			}
			query += " FROM order_head";
			query += " WHERE " + String.join(" AND ", conditions);
			logger.debug("getOrders QUERY: {} [{}]", query, args.getValues());
			orders = companyBaseDAO.getQueryItems(query, Order_head.class, args);
		} catch (BaseException e) {
			throw new BaseException("GETORDERS_ERROR", "sr_company_ws.error.orders"
					, e.getOriginalMessage(), e.getException());
		} catch (Exception e) {
			throw new BaseException("GETORDERS_ERROR", "sr_company_ws.error.orders"
					, e.getLocalizedMessage(), e);
		} 
		return orders;		
	}

	public long update(List<Order_head> ohs, List<String> filters) throws Exception  {
		return companyBaseDAO.retryUpdateItems(ohs, Order_head.class, filters);
	}

	public boolean existOrderLinkedToCourier(Company_courier courier) {
		Integer res = companyBaseDAO.getQueryIntegerItem(
				String.join(" ", "select exists (select 1 from order_head where courier = :courier)")
				,new MapSqlParameterSource("courier", courier.getId())
		);
		// SELECT EXISTS yields 0 or 1.
		return res.intValue() > 0;
	}
	
	@Transactional(readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public Integer updateRowFields(List<Long> orderHeadIds, MapSqlParameterSource values, Pagination pagination) throws BaseException {
		// This check runs outside the try, so a read-only transaction surfaces as
		// IllegalStateException rather than a BaseException.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> fields = new ArrayList<String>();
			String update = "UPDATE order_row ";
			
			// modified is always refreshed, even when values is empty.
			fields.add("modified=now()");
			values.getValues().keySet().forEach(key->{
				// Each key in values serves as both the column name and its bound parameter name.
				fields.add(key+"=:"+key);
				args.addValue(key, values.getValue(key));
			});
			update += " SET "+String.join(", ", fields);
			// Row updates select by their parent order_head id. The ids are written into the
			// statement as numbers.
			update += " WHERE order_head in ("+ orderHeadIds.stream().map(Object::toString).collect(Collectors.joining(","))+ ")";
			return companyBaseDAO.retryUpdateQuery(update, args);
		} catch( Exception e) {
			throw new BaseException("ORDER_ROWS_UPDATE_FIELDS_ERROR", "sr_company_ws.error.orders",
					e.getLocalizedMessage(), e);
		}
	}

	@Transactional(readOnly=false, transactionManager = "sr_master_txManager", propagation=Propagation.REQUIRED)
	public Integer updateHeadFields(List<Long> orderHeadIds, MapSqlParameterSource values, Pagination pagination) throws BaseException {
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			List<String> fields = new ArrayList<String>();
			String update = "UPDATE order_head ";
			
			fields.add("modified=now()");
			values.getValues().keySet().forEach(key->{
				fields.add(key+"=:"+key);
				args.addValue(key, values.getValue(key));
			});
			update += " SET "+String.join(", ", fields);
			// The head ids are written into the statement as numbers, not bound as parameters.
			update += " WHERE id in ("+ orderHeadIds.stream().map(Object::toString).collect(Collectors.joining(","))+ ")";
			return companyBaseDAO.retryUpdateQuery(update, args);
		} catch( Exception e) {
			throw new BaseException("ORDER_HEAD_UPDATE_FIELDS_ERROR", "sr_company_ws.error.orders",
					e.getLocalizedMessage(), e);
		}
	}


}
