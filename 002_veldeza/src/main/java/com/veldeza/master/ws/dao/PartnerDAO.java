/*
 * Creates, reads and updates partner rows in the sr_master database through the injected master
 * base DAO. createItem builds a partner whose settings target a single PartnerTargetEnum value and
 * inserts it. The read methods log failures and return null instead of throwing. updateFields
 * builds an UPDATE from the given column values and pagination filters, and wraps any failure in a
 * BaseException.
 */
package com.veldeza.master.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Partner;
import com.veldeza.common.model.json.PartnerSetting;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;

@Repository
public class PartnerDAO {
	private final static Logger logger = LoggerFactory.getLogger(PartnerDAO.class.getName());
	
	@Autowired
    @Qualifier("sr_master_baseDao")
    private MasterRWBaseDao masterBaseDAO;
	@Autowired
	private WebCommonUtils commonUtils;
	
	/**
	 * created and modified share one timestamp, and the settings are attached through
	 * _settingAsPOJO before the insert. The partner returned by insertItem is returned, and
	 * exceptions propagate to the caller.
	 */
	public Partner createItem(String name, PartnerTargetEnum target) throws Exception {
		Date now = new Date();
        Partner partner = new Partner();

        partner.setName(name);
        partner.setCreated(now);
        partner.setModified(now);
        final PartnerSetting setting = new PartnerSetting();
        setting.setTarget(new HashSet<>(Arrays.asList(target)));
        partner._settingAsPOJO(setting);
        
        partner = masterBaseDAO.insertItem(partner);
        return partner;
	}
	
	/**
	 * Returns partners with all columns, or with only the given columns, each quoted and prefixed
	 * with the p alias, so [name] gives SELECT p.`name`. No WHERE clause is built. Pagination is
	 * passed to the base DAO before the query, and null is returned on failure.
	 */
	@SuppressWarnings({ "unchecked" })
	public List<Partner> getItems(Pagination pagination, List<String> projections) throws Exception {		
		try {
	        String dbName = "sr_master";
	        masterBaseDAO.setPagination(pagination);
	        
	        MapSqlParameterSource args = new MapSqlParameterSource();
	        String query = "SELECT "; 
	        
	        if(CollectionUtils.isEmpty(projections)) {
	        	query+= "p.*";	        	
	        } else {
	        	query += projections.stream().map(p -> "p."+ quoteIdentifier(p)).collect(Collectors.joining(","));
	        }

	        query+= " FROM " + dbName + ".partner p";
	        logger.debug("Partner get List QUERY: {} [{}]", query, args.getValues());
	        return masterBaseDAO.getQueryItems(query, Partner.class, args);
	        
        } catch (DataAccessException d) {
            logger.error("Unable to get partners", d);
		} catch (BaseException e) {
			logger.warn("Unable to get partners", e.getOriginalMessage());
        }        
        return null;
	}
	
	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}
	
	/**
	 * Returns null when the lookup throws; both exception types are logged at error level with the
	 * id.
	 */
	public Partner getItem(Long id) {		
		Partner res = null;
		try {
			res = masterBaseDAO.getItem(id, Partner.class);
        } catch (DataAccessException d) {
            logger.error("error get Partner " + id,  d);
        } catch (BaseException e) {
        	logger.error("error get Partner " + id,  e);
        }
        return res;
	}
	
	/**
	 * Looks up a partner by exact name and returns null when the query throws.
	 */
	public Partner getItemByName(String name) {		
		try {
			String dbName = "sr_master";
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("name", name);
			return masterBaseDAO.getQueryItem("select * from " + dbName + ".partner"
					+ " where name = :name", Partner.class, args);
			
        } catch (DataAccessException | BaseException e) {
            logger.error("unable to get partner getItemByName for name ["+name+"]", e);
        }        
        return null;
	}
	
	/**
	 * Each key in values becomes key=:key after modified=now(), so a map holding status gives SET
	 * modified=now(), status=:status. The WHERE part comes only from the pagination filters. The
	 * read-only check runs outside the try, so its IllegalStateException is not wrapped. Any
	 * exception inside the try is rethrown as BaseException with code PARTNER_UPDATE_FIELDS_ERROR.
	 */
	public void updateFields(MapSqlParameterSource values, Pagination pagination) throws BaseException {
		// Must not run inside a read-only transaction.
		Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
	
	    try {
	      MapSqlParameterSource args = new MapSqlParameterSource();
	      List<String> fields = new ArrayList<>();
	      String update = "UPDATE sr_master.partner ";
	      fields.add("modified=now()");
	      values
	          .getValues()
	          .keySet()
	          .forEach(
	              key -> {
	                	fields.add(key + "=:" + key);
	                	args.addValue(key, values.getValue(key));
	          });
	      update += (" SET " + String.join(", ", fields));
	      String conditions = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>());
	      update += (" WHERE " + conditions);
	      masterBaseDAO.retryUpdateQuery(update, args);
	    } catch (Exception e) {
	      throw new BaseException("PARTNER_UPDATE_FIELDS_ERROR", "sr_company_ws.error.partner", e.getLocalizedMessage(), e);
	    }
	  }
	
	  /**
	   * Delegates to updateItem using the partner's own id and passes filters through unchanged.
	   */
	  public Partner update(Partner partner, List<String> filters) throws Exception{
		  return masterBaseDAO.updateItem(partner.getId(), partner, Partner.class, filters);
		}
}
