/*
 * Looks up and stores partner link rows for several target kinds, with PartnerTargetEnum supplying
 * each kind's link table, the entity table it references and the row class. getItems joins the
 * link table to partner and entity rows and keeps only partners whose JSON setting lists the
 * target, while upsertItem and delete write through the shared MasterRWBaseDao.
 */
package com.veldeza.master.ws.dao;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.enums.PartnerTargetEnum;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.master.Entity_partner;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.Arrays;
import java.util.Date;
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
public class EntityPartnerDAO {
	private final static Logger logger = LoggerFactory.getLogger(EntityPartnerDAO.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	@Autowired
	private WebCommonUtils commonUtils;

	public List<? extends Entity_partner> getItems(String target, String code, Pagination pagination, List<String> projections) throws Exception{
		try {
			final String dbName = "sr_master";

			masterBaseDAO.setPagination(pagination);
			MapSqlParameterSource args = new MapSqlParameterSource();
			
			// Quoting the target makes it a JSON string literal for JSON_CONTAINS; a target named
			// A is bound as "A".
			args.addValue("target", "\"" + target + "\"");
			args.addValue("code", code);
			
			// valueOf throws IllegalArgumentException for a name outside the enum; neither catch
			// handles it, so it leaves through throws Exception.
			PartnerTargetEnum t = PartnerTargetEnum.valueOf(target);
			String targetTable = dbName+"."+t.getTable();
			String entityTable = dbName+"."+t.getJoinTable();
			Class<? extends Entity_partner> resultClass = t.getClazz();

			String query = "SELECT ";
	
			// Null or empty projections select all link-table columns; otherwise each name is
			// quoted and prefixed with the t alias.
			if(CollectionUtils.isEmpty(projections)){
				query += "t.*";
			} else {
				query += projections.stream().map(p -> "t."+quoteIdentifier(p)).collect(Collectors.joining(","));
			}
			
			query += " FROM " + targetTable + " t";
			query += " join " + dbName + ".partner p on p.id = t.partner";
			query += " join " + entityTable + " e on e.id=t.reference";
			// Settings that are not valid JSON are replaced by '{}', so json_extract never reads
			// invalid JSON and such partners never match.
			query += " WHERE JSON_CONTAINS(case when json_valid(p.setting) then json_extract(p.setting, '$.target') else '{}' end, :target, '$')";
			query += " AND e.code = :code";
			
			logger.debug("Entity_partner get List QUERY: {} [{}]", query, args.getValues());
	
			return masterBaseDAO.getQueryItems(query, resultClass, args);
		} catch (DataAccessException e) {
			logger.error("Unable to get entity partners {}", target, e);
			// Both failure types return null rather than an empty list, so callers must check for
			// null.
			return null;				
		} catch (BaseException e) {
			logger.warn("Unable to get entity partners {}", target, e.getOriginalMessage());
			return null;
		} 
	}

	private static String quoteIdentifier(String name){
		return Arrays.stream(name.split("\\.", -1))
				.map(part -> "*".equals(part) ? part : "`" + part.replace("`", "``") + "`")
				.collect(Collectors.joining("."));
	}

	public <T extends Entity_partner> void upsertItem(PartnerTargetEnum target, T entity) throws Exception {
		Date now = new Date();
		// A null or zero id means a new row: created and modified get the same timestamp before
		// the insert; otherwise only modified is refreshed before the update.
		if (entity.getId() == null || entity.getId() == 0) {
			entity.setCreated(now);
			entity.setModified(now);
			masterBaseDAO.insertItem(entity);
		} else {
			entity.setModified(now);
			masterBaseDAO.updateItem(entity.getId(), entity);
		}
	}

	/**
	 * The target only picks the row class, so the id is deleted from that class's table.
	 */
	public boolean delete(PartnerTargetEnum target, Long id) throws Exception {
		return masterBaseDAO.deleteItem(id, target.getClazz());
	}

}
