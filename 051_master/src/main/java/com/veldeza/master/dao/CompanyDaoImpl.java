/*
 * Reads and updates sr_master.company rows, and reads the account and service tables keyed by
 * company, through the read-write master base DAO. Reads run in the class's read-only transaction,
 * and every update method overrides it with readOnly=false. findBy builds its where clause from
 * whichever parts of a CompanyQuery are set. The language and service-days lookups return
 * Optional.empty or -100 instead of propagating EmptyResultDataAccessException.
 */
package com.veldeza.master.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Company_sr_service;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true, transactionManager = "sr_master_txManager")
public class CompanyDaoImpl implements CompanyDao {


	private static final Logger logger = LoggerFactory.getLogger(CompanyDaoImpl.class);

	@Autowired
	@Qualifier("sr_master_baseDao")
	protected MasterRWBaseDao dbDao;

	@Override
	public Company getCompanyById(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("id", id);

		return dbDao.getQueryItem("select * from sr_master.company where id=:id", Company.class,
				params);
	}

	@Override
	public Optional<String> getDefaultLangByCompany(Company company) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company", company.getId());
		try {
			// The lowest-id account of the company supplies the language. A null lang makes
			// Optional.of throw NullPointerException, which the second catch logs and turns into
			// an empty result.
			String lang = dbDao.getNamedJdbcTemplate().queryForString(
					"select lang from sr_master.account where company=:company order by id limit 1", params);
			return Optional.of(lang);
		} catch (EmptyResultDataAccessException empty) {
			return Optional.empty();
		} catch (RuntimeException re) {
			// Any other runtime failure is logged with the company id and reported as an empty
			// result rather than thrown.
			logger.error("error loading default lang for company " + company.getId(), re);
			return Optional.empty();
		}
	}

	@Override
	public List<Company> findBy(CompanyQuery query) {

		// where 1 = 1 lets every optional filter below be appended with a leading and; with no
		// filter set, the query returns every company.
		String q = "select * from sr_master.company where 1 = 1";

		MapSqlParameterSource params = new MapSqlParameterSource();

		// E.g. server 3 and status [active] give where 1 = 1 and server_sr_company = :server and
		// status in (:status), with both values bound.
		if (null != query.getServerId()) {
			q = q + " and server_sr_company = :server ";
			params.addValue("server", query.getServerId());
		}

		if (query.getStatus().size() > 0) {
			q = q + " and status in (:status) ";
			params.addValue("status", query.getStatus());
		}

		if (query.getIds().size() > 0) {

			q = q + " and id in (:ids) ";
			params.addValue("ids", query.getIds());
		}

		if (query.getIdsToExclude().size() > 0) {

			q = q + " and id not in (:notids) ";
			params.addValue("notids", query.getIdsToExclude());

		}

		return dbDao.getQueryItems(q, Company.class, params);

	}

	@Override
	public Integer getCompanyDaysService(Company company) {

		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(company.getId());

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company", company.getId());

		try {

			// DATEDIFF(expiration_date, now()) counts the days until expiration, negative once
			// expired, and min keeps the soonest service with the valid archived value. For
			// example, services expiring in 10 and 40 days give 10, and one that expired 3 days
			// ago gives -3. The archived value is concatenated from the enum rather than bound.
			Integer ret = dbDao.getNamedJdbcTemplate().queryForInteger(
					"select min(DATEDIFF(expiration_date, now())) as diffdays from sr_master.company_sr_service where company=:company "
							+ " and archived=" + Company_sr_service.ArchivedTypeEnum.valid.getValue() + " order by diffdays",
					params);

			// min over no rows yields one NULL row, so a company without valid services is
			// expected to arrive here as null and get -100; the catch covers an empty result
			// raised by the template.
			if (null != ret) {
				return ret;
			} else {
				return -100;
			}
		} catch (EmptyResultDataAccessException erdae) {

			return -100;
		}
	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void enableCompany(Company company) {

		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(company.getId());


		MapSqlParameterSource params = new MapSqlParameterSource();
		// Status values are plain strings bound as parameters: active here, and disabled and
		// maintainance in the next two methods.
		params.addValue("company_status", "active");
		params.addValue("company", company.getId());

		dbDao.getNamedJdbcTemplate()
				.update("update sr_master.company set status=:company_status where id=:company", params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void disableCompany(Company company) {

		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(company.getId());

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company_status", "disabled");
		params.addValue("company", company.getId());

		dbDao.getNamedJdbcTemplate()
				.update("update sr_master.company set status=:company_status where id=:company", params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void putCompanyIntoMaintainance(Company company) {

		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(company.getId());

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company_status", "maintainance");
		params.addValue("company", company.getId());

		dbDao.getNamedJdbcTemplate()
				.update("update sr_master.company set status=:company_status where id=:company", params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void updateScheduleRebuildAtZero(Company company) {

		Preconditions.checkNotNull(company);
		Preconditions.checkNotNull(company.getId());

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("company", company.getId());

		// Goes through the base DAO's retryUpdateQuery, whereas the status updates call the named
		// JDBC template directly.
		dbDao.retryUpdateQuery("update sr_master.company set schedule_rebuild=0 where id=:company", params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void updateMaintainanceSqlById(String allSql, Long id) {

		// Only the id is checked; a null allSql is bound as SQL NULL.
		Preconditions.checkNotNull(id);

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("maintainance_sql", allSql);
		params.addValue("company", id);

		dbDao.retryUpdateQuery("update sr_master.company set maintainance_sql=:maintainance_sql where id=:company",
				params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void updateSettingById(String setting, Long id) {
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("setting", setting);
		// There is no null check on id here: a null id binds as NULL, id = NULL matches no row,
		// and so the update changes nothing.
		params.addValue("id", id);

		dbDao.getNamedJdbcTemplate()
				.update(" update sr_master.company set "
						+ "  setting=:setting "
						+ " where id=:id ",
						params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void unarchiveCompany(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("archived", 0);
		// archived is written as 0 here and as 1 in archiveCompany, and both stamp modified with
		// now(5), the current time to five fractional-second digits.
		params.addValue("id", id);

		dbDao.getNamedJdbcTemplate()
				.update(" update sr_master.company set "
						+ "   archived = :archived,"
						+ "    modified = now(5) "
						+ " where id=:id ",
						params);

	}

	@Override
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager")
	public void archiveCompany(Long id) {

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("archived", 1);
		params.addValue("id", id);

		dbDao.getNamedJdbcTemplate()
				.update(" update sr_master.company set "
						+ "   archived = :archived,"
						+ "    modified = now(5) "
						+ " where id=:id ",
						params);

	}

}
