/*
 * Reads and changes company_supplier rows, and the order_head_supplier rows that point at them,
 * mostly by delegating to the shared company base DAO. Paged reads hand a Pagination to that DAO
 * before querying, because the DAO keeps it as state rather than taking it per call. updateFields
 * builds its own UPDATE from caller-supplied column names plus pagination filters, while isActive
 * and the count methods run fixed queries by supplier code or id. deleteByCode combines the code
 * lookup with one delete per matching row.
 */
package com.veldeza.company.ws.dao;

import com.google.common.base.Preconditions;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.TransactionsUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.SupplierDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class Company_supplierDAO {
    private static final Logger logger = LoggerFactory.getLogger(Company_supplierDAO.class.getName());
    /**
     * Allowed shape of a column name in updateFields: one or more letters, digits or underscores,
     * because names are pasted into the SQL text while only values are bound.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("\\w+");
    @Autowired
    private SessionManager session;
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;

    @Autowired
    private WebCommonUtils commonUtils;

    @Autowired
    private SupplierDAO supplierDAO;

    /**
     * Joins or opens a transaction on the master transaction manager; the check below then refuses
     * a read-only one with an IllegalStateException, raised before the try and so not wrapped in
     * BaseException.
     */
    @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
    public void updateFields(MapSqlParameterSource values, Pagination pagination) throws BaseException {
        Preconditions.checkState(!TransactionsUtils.isCurrentTransactionReadOnly());
        try {
            Company company = session.getCompany();
            final MapSqlParameterSource args = new MapSqlParameterSource();
            List<String> fields = new ArrayList<>();
            // The table is qualified with the session company's database name, so the update hits
            // that company's schema whatever the connection's default database is.
            String update = "UPDATE " + company.getDb_sr_company() + ".company_supplier ";
            // modified always comes first, so the SET list is never empty; for example values
            // {status: 'blocked'} yields SET modified=now(), status=:status.
            fields.add("modified=now()");
            values.getValues().keySet().forEach(key -> {
                // A bad key throws inside the loop before any SQL runs, so nothing is written; the
                // catch below turns it into a BaseException.
                if (key == null || !COLUMN_NAME.matcher(key).matches()) {
                    throw new IllegalArgumentException("Invalid field name: " + key);
                }
                fields.add(key + "=:" + key);
                args.addValue(key, values.getValue(key));
            });
            update += " SET " + String.join(", ", fields);
            // args is passed along with the pagination, so the single parameter source serves both
            // the SET values and the WHERE clause that addQueryFilters returns.
            String conditions = commonUtils.addQueryFilters(pagination, args, new ArrayList<String>());
            update += " WHERE " + conditions;
            companyBaseDAO.retryUpdateQuery(update, args);

        } catch (final Exception e) {
            // Any failure, from a rejected name to a failed update, surfaces as
            // COMPANY_SUPPLIER_UPDATE_FIELDS_ERROR with the original cause attached.
            throw new BaseException("COMPANY_SUPPLIER_UPDATE_FIELDS_ERROR",
                    "sr_company_ws.error.supplier", e.getLocalizedMessage(), e);
        }

    }

    public Company_supplier update(Long id, Company_supplier supplier) throws BaseException {

        return companyBaseDAO.updateItem(id, supplier, Company_supplier.class);
    }

    /**
     * Bulk update limited by the given filters; the long result is whatever retryUpdateItems
     * reports.
     */
    public long update(List<Company_supplier> suppliers, List<String> filters) throws Exception {
        return companyBaseDAO.retryUpdateItems(suppliers, Company_supplier.class, filters);
    }

    /**
     * Deletes by id alone; the supplier argument is not passed on.
     */
    public boolean delete(Long id, Company_supplier supplier) throws Exception {
        return companyBaseDAO.deleteItem(id, Company_supplier.class);
    }

    /**
     * Counts order_head_supplier rows whose supplier column equals id, without loading them.
     */
    public long countAssociatedOrders(Long id) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("supplier", id);
        return companyBaseDAO.count(Order_head_supplier.class, args);
    }

    public int deleteOrders(Long id) {
        getSupplier(id);
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("supplier", id);
        // The table name is unqualified, so it resolves against the connection's current database,
        // unlike updateFields and getCompanySupplierByCode which prefix the company database.
        return companyBaseDAO.retryUpdateQuery("delete from order_head_supplier where supplier = :supplier", args);
    }

    public Company_supplier insert(Company_supplier supplier) throws BaseException {
        return companyBaseDAO.insertItem(supplier, Company_supplier.class);
    }

    /**
     * Same call as insert.
     */
    public Company_supplier insertItem(Company_supplier supplier) throws BaseException {
        return companyBaseDAO.insertItem(supplier, Company_supplier.class);

    }

    public Company_supplier getSupplier(Long id) {
        return companyBaseDAO.getItem(id, Company_supplier.class);
    }

    public List<Company_supplier> getSuppliers(MapSqlParameterSource args, Pagination pagination) {
        // The base DAO holds pagination as state, so it is set immediately before the read that
        // should use it.
        companyBaseDAO.setPagination(pagination);
        return companyBaseDAO.getItems(Company_supplier.class, args);
    }

    public Boolean isActive(Long supplierId) {

        MapSqlParameterSource args = new MapSqlParameterSource();
        // company_supplier.code holds the supplier's code; no row (or several), as for billing and couriers: not active
        args.addValue("code", supplierDAO.getSupplier(supplierId).getCode());

        Map<String, Object> cmap;
        try {
            // queryForMap insists on exactly one row; otherwise it throws a DataAccessException
            // subclass, which is what produces false here.
            cmap = companyBaseDAO.getNamedJdbcTemplate()
                .queryForMap("select id > 0 as active from company_supplier where code = :code", args);
        } catch (DataAccessException e) {
            return false;
        }

        // The comparison comes back as 1 or 0: a row with id 42 gives "1", parsed to 1, so true; a
        // null column falls back to "0", so false.
        String cs = cmap.get("active") != null ? cmap.get("active").toString() : "0";
        boolean res = Integer.parseInt(cs) > 0;

        logger.trace("getCountCredentialForMarketplaces: {}" + res);

        return res;
    }

    public Integer getSupplierCountByCode(Long supplierId) {
        return this.getSupplierCountByCode(supplierId, false);

    }

    /**
     * Counts by the supplier column holding the id, not by code; with active true only rows whose
     * status is 'active' are counted, and the one-argument form counts every status.
     */
    public Integer getSupplierCountByCode(Long supplierId, boolean active) {
        MapSqlParameterSource args = new MapSqlParameterSource();
        args.addValue("supplier", supplierId);

        if (active) {
            return companyBaseDAO
                    .getQueryIntegerItem("select count(1) from company_supplier where supplier = :supplier and status = 'active'", args);
        } else {
            return companyBaseDAO.getQueryIntegerItem("select count(1) from company_supplier where supplier = :supplier ", args);
        }

    }

    /**
     * Returns every row carrying this code, which may be none or several, read from the session
     * company's database.
     */
    public List<Company_supplier> getCompanySupplierByCode(String code) {
        MapSqlParameterSource args = new MapSqlParameterSource();

        // company
        Company company = session.getCompany();
        String dbName = company.getDb_sr_company();

        args.addValue("code", code);

        List<Company_supplier> suppliers = companyBaseDAO.getQueryItems(
                "select * from " 
                + dbName 
                + ".company_supplier where code = :code", 
                Company_supplier.class, 
                args);
        logger.trace("suppliers: {}", suppliers);
        return suppliers;
        
    }

    /**
     * Deletes each row found by code through delete(id); true once at least one row has gone
     * through, false when the code matches nothing.
     */
    public boolean deleteByCode(String code) throws Exception {
        boolean res = false;
        List<Company_supplier> suppliers = getCompanySupplierByCode(code);
        for (Company_supplier supplier : suppliers) {
            if (supplier != null) {
                // An exception here stops the loop, and rows already deleted are not undone by
                // this method.
                delete(supplier.getId(), supplier);
                res = true;
            }
        }

        return res;
    }

}
