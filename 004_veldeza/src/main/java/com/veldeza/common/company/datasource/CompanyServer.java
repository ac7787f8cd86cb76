/*
 * Value key for a company's database server id and optional tenant schema; equality and hash use
 * both parts, so it works as a map key.
 */
package com.veldeza.common.company.datasource;

import com.veldeza.common.model.db.master.Company;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The database server and schema (tenant) holding a company's data, bound to the current thread
 * for CompanyDatasource.
 */
public class CompanyServer {

	private final Long serverId;
	private final Optional<String> tenantName;

	public CompanyServer(Company company) {
		// Takes the server id and schema name from the company's fields.
		this(company.getServer_sr_company(), company.getDb_sr_company());
	}

	public CompanyServer(Long serverId, String tenantName) {
		this.serverId = serverId;
		// Null and blank names both become an empty Optional, so CompanyServer(5, " ") equals
		// CompanyServer(5, null).
		this.tenantName = StringUtils.isBlank(tenantName) ? Optional.empty() : Optional.of(tenantName);
	}

	public Long getServerId() {
		return serverId;
	}

	public Optional<String> getTenantName() {
		return tenantName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverId, tenantName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CompanyServer)) {
			return false;
		}
		CompanyServer other = (CompanyServer) obj;
		return Objects.equals(serverId, other.serverId) && Objects.equals(tenantName, other.tenantName);
	}

	@Override
	public String toString() {
		// An absent tenant prints as an empty string, e.g. CompanyServer[7,].
		return "CompanyServer[" + serverId + "," + tenantName.orElse("") + "]";
	}
}
