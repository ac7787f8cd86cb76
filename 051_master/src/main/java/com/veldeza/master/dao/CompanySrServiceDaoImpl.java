/*
 * Implements the company service lookups with SQL on sr_master through the injected MasterBaseDao,
 * inside read-only transactions on sr_master_txManager. Each method binds the company id as
 * :company and writes the valid archived value straight into the SQL text. Both day-count methods
 * return -100 when the query throws EmptyResultDataAccessException.
 */
package com.veldeza.master.dao;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class CompanySrServiceDaoImpl implements CompanySrServiceDao
{
    @Autowired
    @Qualifier(value = "sr_master_baseDao")
    protected MasterBaseDao dbDao;

    @Override
    public Company_sr_service getVeldezaBaseByCompanyId(Long companyId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);

        // With limit 1 and no ORDER BY, if a company has several valid rows with sr_service=1,
        // this query does not decide which of them comes back.
        Company_sr_service res = (Company_sr_service) dbDao
                .getQueryItem(
                        "select * from  sr_master.company_sr_service where company=:company and archived="+Company_sr_service.ArchivedTypeEnum.valid.getValue()+" and sr_service=1 limit 1",
                        Company_sr_service.class, params);

        return res;
    }

    @Override
    public List<Company_sr_service> getExpiredDueDateCompanyServices(Long companyId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);

        // Uses <=, so a service whose end_due_date is exactly the current time already counts as
        // expired.
        List<Company_sr_service> res = dbDao
                .getQueryItems(
                        "select * from  sr_master.company_sr_service where company=:company and archived="+Company_sr_service.ArchivedTypeEnum.valid.getValue()+" and end_due_date <= now()",
                        Company_sr_service.class, params);

        return res;
    }

    @Override
    public Integer getDaysExpiredDueDateCompanyServices(Long companyId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);
        try
        {
            // DATEDIFF(end_due_date, now()) gives the days from today to the due date, negative
            // once it has passed, and MIN keeps the smallest. Example: due dates 3 days ahead and
            // 2 days ago give 3 and -2, so the result is -2.
            final Integer ret = dbDao
                    .getNamedJdbcTemplate()
                    .queryForInteger(
                            "select min(DATEDIFF(end_due_date, now())) as diffdays from sr_master.company_sr_service where company=:company  and archived="+Company_sr_service.ArchivedTypeEnum.valid.getValue()+" order by diffdays",
                            params);
           // When no valid rows match, MIN yields NULL. That case skips this return and ends in
           // the -100 below.
           if (null != ret)
            {
                        return ret;
            }
        }
        catch(EmptyResultDataAccessException erdae)
        {
        }
        // -100 signals that no day count was found, and the payments method below uses the same
        // value.
        return -100;
    }
    @Override
    public Integer getDaysExpiredDueDatePayments(Long companyId)
    {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("company", companyId);
        // The list is bound to IN (:statuses), which expands to one placeholder per element. Only
        // the pending status is included here.
        params.addValue("statuses", Arrays.asList(new String[]{Payment.STATUS.pending.toString()}));
        try
        {
            // For each pending payment, ifnull uses the days to the payment's due_date and falls
            // back to the days to the service's expiration_date when due_date is null. Example: a
            // payment with no due_date on a service expiring in 5 days counts as 5.
            final Integer ret = dbDao
                    .getNamedJdbcTemplate()
                    .queryForInteger(
                            "select min(ifnull(DATEDIFF(p.due_date, now()), DATEDIFF(cs.expiration_date, now()))) as diffdays from sr_master.company_sr_service cs " +
                                    " join sr_master.payment p on p.company_sr_service = cs.id where cs.company=:company  and cs.archived="+Company_sr_service.ArchivedTypeEnum.valid.getValue()+
                                    " and p.status in (:statuses) order by diffdays",
                            params);
               // Unlike the services variant, a null result is returned as it is here and is not
               // turned into -100.
               return ret;
        }
        catch(EmptyResultDataAccessException erdae)
        {
        }
        return -100;
    }

}
