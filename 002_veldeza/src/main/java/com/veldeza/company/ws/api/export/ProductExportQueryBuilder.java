/*
 * Builds the product export query and its named parameters from one export config. The SELECT
 * statement lists the configured fields from the company schema's product table. An optional
 * catalog filter binds `:catalog`, and an optional published filter uses a correlated subquery on
 * active listings. buildSelectSql and buildSqlParameters each test `catalogId()`, so they must be
 * given the same config for the placeholder and the parameter to match.
 */
package com.veldeza.company.ws.api.export;

import com.veldeza.common.model.db.master.Company;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ProductExportQueryBuilder implements ExportQueryBuilder<ProductExportConfig> {
	@Override
	public String buildSelectSql(Company comp, ProductExportConfig cfg) {
		List<String> join = new ArrayList<>();
		List<String> cond = new ArrayList<>();
		where:
		{
			//extra filters as criteria
			if (cfg.catalogId().isPresent()) cond.add("catalog=:catalog");


			// When true, this keeps products that have at least one listing with active = 1. When
			// false, it keeps only products with none. When the option is empty, no condition is
			// added and both kinds of product are exported.
			if (cfg.published().isPresent()) {
				if (cfg.published().get())
					cond.add("exists (select 1 from " + comp.getDb_sr_company() + ".listing ll where ll.product = product.id and ll.active = 1) ");
				else
					cond.add("not exists (select 1 from " + comp.getDb_sr_company() + ".listing ll where ll.product = product.id and ll.active = 1) ");
			}
		}

		String cnd = "";
		// The WHERE clause always starts with "1 = 1", so every condition is prefixed with " and
		// ". With no filters it ends as "where 1 = 1". With a catalog filter only, it reads "where
		// 1 = 1  and catalog=:catalog".
		if (cond.size() > 0) {
			cnd = " and " + String.join(" and ", cond);
		}

		return "select distinct " +
			String.join(",", cfg.fields()) +
			" from " +
			comp.getDb_sr_company() + ".product " +
			join.stream().collect(Collectors.joining(" ")) +
			" " +
			" where 1 = 1 " + cnd;
	}

	@Override
	public MapSqlParameterSource buildSqlParameters(ProductExportConfig cfg) {
		MapSqlParameterSource p = new MapSqlParameterSource();
		// The key "catalog" must match the `:catalog` placeholder added by buildSelectSql under
		// the same `isPresent` test.
		if (cfg.catalogId().isPresent()) p.addValue("catalog", cfg.catalogId().get());

		return p;
	}
}
