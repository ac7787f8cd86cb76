package com.veldeza.company.ws.api.export;

import com.veldeza.common.model.db.master.Company;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Builds the SELECT of an export and the named parameters it binds, from the export config C.
 */
public interface ExportQueryBuilder<C> {

	String buildSelectSql(Company comp, C cfg);

	/**
	 * Must bind every named parameter that the SQL from buildSelectSql uses.
	 */
	MapSqlParameterSource buildSqlParameters(C cfg);
}
