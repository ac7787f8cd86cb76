/*
 * Holds, with Lombok getters, the account, permission strings, company, target server and request
 * id resolved for one API call. The account may be null, and the two helpers handle that case.
 */
package com.veldeza.webcommon;

import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Server;

import java.util.List;

import lombok.Getter;

@Getter
public class SrApiContextData {

	private final Account account;
	private final List<String> permissions;

	private final Company company;
	private final Server server;
	private final Object requestId;

	public SrApiContextData(Account account, List<String> permissions, Company company, Server server, Object requestId) {
		super();
		this.account = account;
		this.permissions = permissions;

		this.company = company;
		this.server = server;
		this.requestId = requestId;
	}

	/**
	 * Company must be non-null with an integral id; company 7 with account 42 gives "C=7, U=42",
	 * and without an account it gives "C=7".
	 */
	public String getContext() {
		StringBuilder ctx = new StringBuilder();
		ctx.append("C=%d".formatted(company.getId()));

		if (account != null) {
			ctx.append(", U=%d".formatted(account.getId()));
		}
		
		return ctx.toString();
	}

	public Long getAccountId() {
		if (account != null) {
			return account.getId();
		}
		// Zero stands in for the id when there is no account.
		return 0L;
	}
}
