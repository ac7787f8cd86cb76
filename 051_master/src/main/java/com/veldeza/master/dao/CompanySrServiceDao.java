/*
 * Declares read operations on company service records: one base service per company, the expired
 * services, and day counts to the earliest due date of services or of pending payments.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.Company_sr_service;

import java.util.List;

public interface CompanySrServiceDao
{
    Company_sr_service getVeldezaBaseByCompanyId(Long companyId);

    Integer getDaysExpiredDueDateCompanyServices(Long companyId);

    Integer getDaysExpiredDueDatePayments(Long companyId);

    List<Company_sr_service> getExpiredDueDateCompanyServices(Long companyId);

}
