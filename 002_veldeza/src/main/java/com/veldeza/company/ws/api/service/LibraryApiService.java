/*
 * Looks up products by ASIN or EAN across the company database's active catalogs in a given
 * language and returns them as ProductLibraryApiDto results in an SroApiResult. The JSON entry
 * point converts the body into SroApiLibraryProductParams and delegates to the typed overload.
 * When libraryInsert is set, ASINs that were not found are also inserted as bare products into a
 * writable catalog. Validation failures yield BAD_REQUEST results, and any exception yields
 * INTERNAL_SERVER_ERROR instead of being thrown.
 */
package com.veldeza.company.ws.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.sro_api.dto.SroApiLibraryProductParams;
import com.veldeza.company.ws.api.dto.ProductLibraryApiDto;
import com.veldeza.company.ws.dto.mapper.ProductApiMapper;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.WebCommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;

@Service
public class LibraryApiService {

    private static final Logger logger =
            LoggerFactory.getLogger(LibraryApiService.class.getName());
    @Value("${catalog.images.baseUrl}")
    private String imagesUrl;
    @Autowired
    @Qualifier("sr_company_baseDao")
    private CompanyBaseDao companyBaseDAO;
    @Autowired 
    private WebCommonUtils commonUtils;

    /**
     * A body that cannot be converted to the params class is turned into a 500 result rather than
     * an exception.
     */
    public SroApiResult apiLibraryProduct(JsonNode jbody, SrApi srApi) throws WebBaseException {
        try {
            ObjectMapper om = new ObjectMapper();
            SroApiLibraryProductParams params = om.treeToValue(jbody, SroApiLibraryProductParams.class);
            return apiLibraryProduct(params, srApi);
        } catch (Exception ex) {
            String message = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
            logger.error("error processing request", ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }        
    }

    public SroApiResult apiLibraryProduct(SroApiLibraryProductParams apiParams, SrApi srApi) throws WebBaseException {
        try {
            // Sets remove duplicate codes, and null lists become empty sets. A catalog of 0 means
            // no catalog filter, lang defaults to "it", and libraryInsert defaults to false.
            Set<String> asins = apiParams.getAsin() != null ? new HashSet<>(apiParams.getAsin()) : new HashSet<>();
            Set<String> eans = apiParams.getEan() != null ? new HashSet<>(apiParams.getEan()) : new HashSet<>();
            Long catalog_id = apiParams.getCatalog() != null ? apiParams.getCatalog().longValue() : (long) 0;
            String lang  = StringUtils.isNotBlank(apiParams.getLang())? apiParams.getLang() : "it";
            Boolean libraryInsert  = apiParams.getLibraryInsert() != null? apiParams.getLibraryInsert().booleanValue() : false;

            List<String> errors = new ArrayList<>();
            // Every check runs before returning, so several problems are reported together; for
            // example, 10001 EANs and no ASINs yields only the EAN limit message.
            if (eans.size() == 0 && asins.size() == 0) {
                String msg = "missing asin or ean parameter, must be array of string";
                logger.error(msg);
                errors.add(msg);
            }

            if (eans.size() > 10000) {
                String msg = "max ean allowed is 10000";
                logger.error(msg);
                errors.add(msg);
            }
            if (asins.size() > 10000) {
                String msg = "max asins allowed is 10000";
                logger.error(msg);
                errors.add(msg);
            }
            if (errors.size() > 0) {
                return SroApiResult.error(HttpStatus.BAD_REQUEST, errors); 
            }

            MapSqlParameterSource params = new MapSqlParameterSource();
            String dbName = srApi.getContextData().getCompany().getDb_sr_company();
            List<String> fields = new ArrayList<>();
            // The select list comes from the DTO's declared fields, each prefixed with "p.", so
            // every field name has to match a product column.
            for (Field field : ProductLibraryApiDto.class.getDeclaredFields()) {
                String fieldName = field.getName();
                String columnName = fieldName;
                fields.add("p." + columnName);
            }            

            // The database name is concatenated into the SQL, while lang, catalog and the code
            // sets are bound as named parameters.
            String sql = "select " + String.join(",", fields) + 
                         " from " + dbName + ".product p" +
                         " inner join " + dbName + ".catalog c on p.catalog=c.id where c.lang=:lang and c.status='active' ";
            params.addValue("lang", lang);
            if (catalog_id != (long) 0) {
                params.addValue("catalog", catalog_id);
                sql += " and c.id=:catalog";
            }
            List<String> codeFilters = new ArrayList<>();
            if (eans.size() > 0) {
                params.addValue("eans", eans);
                codeFilters.add("ean in(:eans)");
            }
            if (asins.size() > 0) {
                params.addValue("asins", asins);
                codeFilters.add("asin in(:asins)");
            }
            // Validation guarantees at least one code filter, and the filters are ORed, so a
            // product matching either an EAN or an ASIN is returned.
            sql +=  " and (" + String.join(" or ", codeFilters) + ")";

            // This list is what gets returned; ASINs inserted further down are not in it.
            List<Product> _products = companyBaseDAO.getQueryItems(sql, Product.class, params);

            if (libraryInsert && asins.size() > 0) {

                companyBaseDAO.setDbName(dbName);
                // Reuses params, including lang, to pick one active catalog in that language whose
                // code matches '%_WRITE'.
                catalog_id = companyBaseDAO.getQueryLongItem("select id from " + dbName + ".catalog where lang=:lang and status='active' and code like '%_WRITE' limit 1", params);

                if (null != catalog_id && catalog_id > 0 ) {

                    params.addValue("catalog", catalog_id);

                    // ASINs that were already returned are dropped so only unknown ones are
                    // considered for insertion.
                    for (Product p : _products) {
                        asins.remove(p.getAsin());
                    }

                    if (asins.size() > 0) {

                        params.addValue("asins", asins);
                        // A second check against the write catalog itself covers ASINs the first
                        // query did not return, such as when a catalog filter pointed to another
                        // catalog.
                        sql = "select asin from " + dbName + ".product where catalog=:catalog and asin in(:asins)";
                        List<String> _asins = companyBaseDAO.getQueryStringItems(sql, params);

                        if (null != _asins && _asins.size() > 0) {
                            for (String _asin : _asins) {
                                asins.remove(_asin);
                            }
                        }

                        if (asins.size() > 0) {

                            sql = "insert into " + dbName + ".product(sku, asin, catalog)" +
                                  " values(:sku, :asin, :catalog)";

                            // Each remaining ASIN is inserted on its own, with sku set equal to
                            // the ASIN; the shared params are overwritten for each one.
                            for (String asin : asins) {
                                params.addValue("asin", asin);
                                params.addValue("sku", asin);
                                companyBaseDAO.retryUpdateQuery(sql, params);
                            }

                        }
                    }

                } else {
                    logger.warn("found no catalog enabled to receive new asin (must have catalog.code like '%_WRITE'");
                }

            }

            List<ProductLibraryApiDto> ret = ProductApiMapper.INSTANCE.productToLibraryApiDtoList(_products);
            return SroApiResult.success(ret);
        } catch (Exception ex) {
            String message = commonUtils.translate("error processing request: " + ex.getLocalizedMessage());
            logger.error("error processing request", ex);
            return SroApiResult.error(HttpStatus.INTERNAL_SERVER_ERROR, message);
        }
    }
   
}
