/*
 * Checks through the DAO that a field's value matches exactly one row in the table and column
 * named by the annotation.
 */
package com.veldeza.common.annotation;

import com.veldeza.common.dao.CompanyBaseDao;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ExistsInDBValidator implements FieldValidator<ExistsInDB> {

    private CompanyBaseDao companyBaseDao;

    public ExistsInDBValidator(CompanyBaseDao companyBaseDao) {
        this.companyBaseDao = companyBaseDao;
    }

    @Override
    public boolean isValid(Object value, ExistsInDB annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        if (unwrapped == null)
            return false;

        String table = annotation.table();
        String field = annotation.column();
        // Table and column are formatted into the SQL text, while the value is bound as a named
        // parameter. For example, table company and column id give "select count(1) from company
        // where id = :id".
        String sql = "select count(1) from %s where %s = :%s".formatted(table, field, field);

        MapSqlParameterSource args = new MapSqlParameterSource();

        args.addValue(field, unwrapped);

        // Only a column named id with a Long value is queried. Every other combination returns
        // false without a query, and a count other than 1 also fails.
        if ("id".equals(field) && unwrapped instanceof Long) {
            return companyBaseDao.getQueryIntegerItem(sql, args) == 1;
        }

        return false;
    }

    @Override
    public String getMessage(ExistsInDB annotation) {
        return annotation.message();
    }

}
