/*
 * Handles export requests for orders and products and streams the output straight into the current
 * HTTP response, which it gets from SessionManager. exportOrders and _exportProducts build a
 * config object from the JSON body and hand it a Consumer over the response stream. That consumer
 * writes a header, runs a forward-only query, writes each mapped record and then flushes. Orders
 * are buffered 100 at a time so their rows can be loaded in one lookup per batch. _exportOrders
 * and exportProducts pass the work to export API classes instead. Every method returns null on
 * success; failures come back as a message string or a thrown SrApiException, depending on the
 * method.
 */
package com.veldeza.company.ws.api.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.JdbcHelper;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.api.export.OrderExportApi;
import com.veldeza.company.ws.api.export.ProductExportApi;
import com.veldeza.company.ws.controller.ExportOrderConfig;
import com.veldeza.company.ws.controller.ExportProductConfig;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.SrApi;
import com.veldeza.webcommon.SrApiException;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Service;

@Service
public class ExportApiService {

    private static final Logger logger =
            LoggerFactory.getLogger(ExportApiService.class.getName());
    /**
     * Every export path uses this DAO, both for queries and for loading order rows; the qualifier
     * picks the company-database bean.
     */
    @Autowired
    @Qualifier("sr_company_baseDao")
    @Deprecated
    private CompanyBaseDao companyBaseDAO;    
    @Autowired 
    private WebCommonUtils commonUtils;    
    /**
     * Supplies the request and response of the current call, so these methods only work while a
     * request is bound to the session manager.
     */
    @Autowired
    private SessionManager session;
    
        
    /**
     * Returns the joined validation messages or an error string on failure, and null once the
     * report has been written to the response.
     */
    public Object exportOrders(JsonNode jbody, SrApi srApi) {
        Company company = srApi.getContextData().getCompany();
        try {
            ExportOrderConfig exportOrderConfig = new ExportOrderConfig(company, jbody);
            // The errors are joined with "|" in the log so they stay on one line, and with line
            // separators in the text returned to the caller.
            if (exportOrderConfig.getErrorMsg().size() > 0) {
                if (logger.isInfoEnabled())
                    logger.info("For {} and {} an validation error occurred {}", 
                            srApi.getContextData().getContext(), jbody, Joiner.on("|").join(exportOrderConfig.getErrorMsg()));
                
                String errorMsg = Joiner.on(System.lineSeparator()).join(exportOrderConfig.getErrorMsg());
                return errorMsg;
            }
            CompanyBaseDao dbDao = companyBaseDAO;
            Long totalCount;
            // CSV output skips the count query, and -1 is passed on to writeFooter; other formats
            // run getCountSql with the same args as the select.
            if (exportOrderConfig.isCsv())
                totalCount = -1L;
            else
                totalCount = dbDao.getNamedJdbcTemplate()
                                    .queryForLong(exportOrderConfig.getCountSql()
                                            , exportOrderConfig.getArgs());
            
            // Nothing is queried or written until writeOnResponseOutputstream invokes this
            // consumer, and the whole export happens inside it.
            Consumer<OutputStream> writerConsumer = (outputStream) -> {
                try {
                    // The writer is flushed at the end but never closed in this method, so
                    // anything still buffered reaches the stream only through that flush.
                    Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
                    
                    exportOrderConfig.writeHeader(writer);

                    String sql = exportOrderConfig.getSelectOrderHeadSql();
                    SqlParameterSource paramSource = exportOrderConfig.buildSqlParameterSource();
                    PreparedStatementCreator psc = JdbcHelper.buildForwardOnlyPreparedStatementCreator(sql, paramSource);
                    
                    // This buffer is shared by the row mapper and the tail step after the query,
                    // and it holds the order heads not yet written.
                    final List<Order_head> listOrder_head = new ArrayList<>();
                    
                    // order heads are streamed and written in batches of 100 together with their rows
                    ColumnMapRowMapper cmrm = new ColumnMapRowMapper() {
                        private VeldeZaRowMapper<Order_head> rowMapper = new VeldeZaRowMapper<>(Order_head.class);
                        // The same empty map is returned for every row, so the mapper's list
                        // result carries no data; its real effect is the writing done inside
                        // mapRow.
                        private Map<String, Object> res = new HashMap<String, Object>();
                        @Override
                        public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                            listOrder_head.add(rowMapper.mapRow(rs, rowNum));
                        
                            // When the buffer reaches 100 heads, one getOrderRowsMap call loads
                            // the rows for all their ids. For example, 250 heads produce two full
                            // batches here and leave 50 for the tail step.
                            if (listOrder_head.size() == 100) {

                                try {
                                    List<Long> ohids = listOrder_head.stream()
                                                            .map(Order_head::getId)
                                                            .collect(Collectors.toList());
                   
                                    Map<Long, List<Order_row>> orderRowMap = exportOrderConfig.getOrderRowsMap(dbDao, ohids);

                                    for (Order_head oh : listOrder_head) {
                                        exportOrderConfig.writeOrder(writer, oh, orderRowMap);
                                    }
                                    // Clearing after each batch keeps heads from being written
                                    // twice and starts the next batch at size zero.
                                    listOrder_head.clear();

                                    return res;
                                } catch (BaseException be) {
                                    // mapRow may only throw SQLException, so the checked
                                    // BaseException is wrapped and escapes through query() to the
                                    // outer catch.
                                    throw new RuntimeException(be);
                                }
                            } 
                            return res;
                        }                     
                    };

                    ((JdbcTemplate) dbDao.getNamedJdbcTemplate().getJdbcOperations())
                    .query(psc, cmrm);
                    // Writes the last partial batch; this is skipped when the head count is zero
                    // or an exact multiple of 100.
                    if (listOrder_head.size() > 0) {
                        try {
                            List<Long> ohids = listOrder_head.stream()
                                                    .map(Order_head::getId)
                                                    .collect(Collectors.toList());

                            Map<Long, List<Order_row>> orderRowMap = exportOrderConfig.getOrderRowsMap(dbDao, ohids);

                            for (Order_head oh : listOrder_head) {
                                exportOrderConfig.writeOrder(writer, oh, orderRowMap);
                            }
                            listOrder_head.clear();                            
                        } catch (BaseException be) {
                            throw new RuntimeException(be);
                        }
                    }
                    // The footer comes after all orders and receives either the counted total or
                    // -1 for CSV.
                    exportOrderConfig.writeFooter(writer, totalCount);
                    writer.flush();                
                } 
                catch (IOException ioe) {
                    // Consumer.accept cannot throw checked exceptions, so I/O failures are wrapped
                    // and surface to the outer catch of exportOrders.
                    throw new RuntimeException(ioe);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                }
            };

            HttpServletResponse response = session.getResponse();
            
            exportOrderConfig.writeOnResponseOutputstream(response, writerConsumer);
        } catch (Exception ex) {
            // If any cause in the chain has the simple class name ClientAbortException, the client
            // has disconnected; that is logged as a warning rather than an error, but the same
            // message text is returned.
            if (Throwables.getCausalChain(ex).stream().anyMatch(e -> e.getClass().getSimpleName().equals("ClientAbortException"))) {
                logger.warn("Broke pipe during getOrders", ex);
                return "unable to generate order report: " + ex.getLocalizedMessage();
            }
            logger.error("unable to parse body request {} {}", srApi.getContextData().getContext(),  jbody, ex);
            return "unable to generate order report: " + ex.getLocalizedMessage();
        }
        return null;        
    }
    
    /**
     * Passes the work to OrderExportApi. On failure a BAD_REQUEST is thrown only while the
     * response is uncommitted; once output has started, the error is just logged and null is
     * returned.
     */
    public Object _exportOrders(JsonNode jbody, SrApi srApi) throws WebBaseException {
        HttpServletResponse response = session.getResponse();
        try {
            OrderExportApi exportApi = new OrderExportApi(srApi.getContextData().getCompany());
            exportApi.export(jbody, srApi.getContextData().getCompany(), companyBaseDAO, response);
            return null;
        } catch (Exception ex) {
            String ret = commonUtils.translate("error processing request for account" + srApi.getContextData().getContext() + " and " + jbody + ": " + ex.getLocalizedMessage());
            logger.error("error processing request for {} {}", srApi.getContextData().getContext(), jbody, ex);
            if (!response.isCommitted())
                throw new SrApiException(HttpStatus.BAD_REQUEST, ret);
            return null;
        }    
    }
    
    /**
     * Passes the request's Accept header and commonUtils to ProductExportApi. Its failure handling
     * matches _exportOrders and depends on whether the response is committed.
     */
    public Object exportProducts(JsonNode jbody, SrApi srApi) throws WebBaseException {
        HttpServletRequest request = session.getRequest();
        String acceptHeader = request.getHeader("Accept");
        HttpServletResponse response = session.getResponse();
        
        try {
            ProductExportApi exportApi = new ProductExportApi(commonUtils, acceptHeader);
            exportApi.export(jbody, srApi.getContextData().getCompany(), companyBaseDAO, response);
            return null;
        } catch (Exception ex) {
            String ret = commonUtils.translate("error processing request for account" + srApi.getContextData().getContext() + " and " + jbody + ": " + ex.getLocalizedMessage());
            logger.error("error processing request for {} {}", srApi.getContextData().getContext(), jbody, ex);
            if (!response.isCommitted())
                throw new SrApiException(HttpStatus.BAD_REQUEST, ret);
            return null;
        }        
    }
    
    /**
     * Writes each product to the stream as soon as its row is mapped, with no batching and no
     * footer. Errors come back as a translated string instead of being thrown.
     */
    @Deprecated
    public Object _exportProducts(JsonNode jbody, SrApi srApi) throws WebBaseException {
        Company company = srApi.getContextData().getCompany();
        try {
            ExportProductConfig exportProductConfig = new ExportProductConfig(company, jbody);
            // When the config carries a catalog id, setCatalogAsActive is called before the select
            // SQL is built.
            if (exportProductConfig.getCatalogId().isPresent()) {
                commonUtils.setCatalogAsActive(exportProductConfig.getCatalogId().get());
            }

            String sql = exportProductConfig.getSelectSql();
            
            Consumer<OutputStream> writerConsumer = (outputStream) -> {
                try {
                    Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
                    
                    exportProductConfig.writeHeader(writer);

                    PreparedStatementCreator psc = JdbcHelper.buildForwardOnlyPreparedStatementCreator(sql, exportProductConfig.getArgs());
                    
                    ColumnMapRowMapper cmrm = new ColumnMapRowMapper() {
                        private VeldeZaRowMapper<Product> rowMapper = new VeldeZaRowMapper<>(Product.class);
                        // This is a single empty map returned for every row; the product has
                        // already been written by the time mapRow returns.
                        private Map<String, Object> res = new HashMap<String, Object>();
                        @Override
                        public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
                            Product product = rowMapper.mapRow(rs, rowNum);
                            
                            try {
                                // writeProduct can throw reflection exceptions as well as
                                // IOException. Each is wrapped unchecked so it leaves the query
                                // and reaches the outer catch.
                                exportProductConfig.writeProduct(writer, product);
                            }
                            catch (IOException ioe) {
                                throw new RuntimeException(ioe);
                            }
                            catch (InvocationTargetException ite) {
                                throw new RuntimeException(ite);
                            }
                            catch (IllegalAccessException iae) {
                                throw new RuntimeException(iae);
                            }
                            return res;
                        }                     
                    };
                    
                    // Here the query runs through the named template directly, while the order
                    // export uses the underlying JdbcTemplate.
                    companyBaseDAO
                        .getNamedJdbcTemplate()
                        .query(psc, cmrm);
                    
                    writer.flush();                
                } 
                catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                }
            };

            HttpServletResponse response = session.getResponse();

            // Unlike the order export, this passes the company to writeOnResponseOutputstream
            // along with the response and consumer.
            exportProductConfig.writeOnResponseOutputstream(srApi.getContextData().getCompany(), response, writerConsumer);
        } catch (Exception ex) {
            String ret = commonUtils.translate("error processing request for account" + srApi.getContextData().getContext() + " and " + jbody + ": " + ex.getLocalizedMessage());
            logger.error("error processing request for {} {}", srApi.getContextData().getContext(), jbody, ex);
            return ret;
        }
        return null;
    }

}
