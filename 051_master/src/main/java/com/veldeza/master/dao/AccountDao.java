/*
 * Declares the lookup of one account belonging to a given company.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Account;

public interface AccountDao {

	Account getFirstAccountByIdCompany(Long id);


}
