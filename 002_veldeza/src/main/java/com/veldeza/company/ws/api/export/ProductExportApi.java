/*
 * Writes a product export straight to the HTTP response. The request body is first turned into a
 * ProductExportConfig, and that config also feeds the SQL. The dispatcher picks the writer; then
 * the query runs forward-only and each product is mapped and written as it arrives, without
 * collecting the whole result. Catalog activation, writer choice and statement building all finish
 * before any status or header is set. A bad request can therefore still fail cleanly.
 */
package com.veldeza.company.ws.api.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.JdbcHelper;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.webcommon.WebCommonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.jdbc.core.PreparedStatementCreator;

/**
 * Streams a company's products into the HTTP response, as CSV or JSON according to the Accept
 * header, optionally zipped; rows are written as they are read.
 */
public class ProductExportApi {

	/**
	 * Used only to mark the requested catalog as the active one before the export runs.
	 */
	private final WebCommonUtils commonUtils;
	/**
	 * The Accept header of the request, kept so the dispatcher can choose the output format.
	 */
	private final String acceptHeader;
	/**
	 * Stateless helpers, so one instance serves every export this object runs.
	 */
	private final ProductExportQueryBuilder queryBuilder = new ProductExportQueryBuilder();
	private final ProductExportWriterDispatcher dispatcher = new ProductExportWriterDispatcher();

	public ProductExportApi(WebCommonUtils commonUtils, String acceptHeader) {
		this.commonUtils = commonUtils;
		this.acceptHeader = acceptHeader;
	}

	/**
	 * A bad body fails before anything is written. The file is named products_company[_catalog]
	 * [_published|_notPublished], e.g. products_7_12_published.csv.
	 */
	public void export(JsonNode jbody, Company company, CompanyBaseDao companyBaseDAO, HttpServletResponse response) throws IOException {
		// Bad fields throw IllegalArgumentException here, before the response is touched.
		ProductExportConfig cfg = ProductExportConfig.from(jbody);
		if (cfg.catalogId().isPresent()) {
			// Runs before the statement is built, so the catalog is active for the query that
			// follows.
			commonUtils.setCatalogAsActive(cfg.catalogId().get());
		}
		ExportWriter<Product, ProductExportConfig> writer = dispatcher.select(acceptHeader);
		// Built only once and used by both the zipped and the plain branch.
		PreparedStatementCreator psc = JdbcHelper.buildForwardOnlyPreparedStatementCreator(
				queryBuilder.buildSelectSql(company, cfg), queryBuilder.buildSqlParameters(cfg));

		List<String> fileNameTokens = new ArrayList<>();
		fileNameTokens.add("products");
		fileNameTokens.add(company.getId().toString());
		cfg.catalogId().ifPresent(c -> fileNameTokens.add(c.toString()));
		cfg.published().ifPresent(p -> fileNameTokens.add(p ? "published" : "notPublished"));
		// Example: company 7, catalog 12, published false and a CSV writer give
		// products_7_12_notPublished.csv.
		String fileName = String.join("_", fileNameTokens) + "." + dispatcher.resolveExtension(writer);

		response.setStatus(HttpServletResponse.SC_OK);
		if (cfg.zip()) {
			response.setContentType("application/zip");
			// The archive name drops the inner extension: products_7.zip contains the entry
			// products_7.csv.
			response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + String.join("_", fileNameTokens) + ".zip\"");
			ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
			zip.putNextEntry(new ZipEntry(fileName));
			write(zip, writer, cfg, psc, companyBaseDAO);
			zip.closeEntry();
			// finish completes the archive without closing the servlet stream, so the flushBuffer
			// below can still run.
			zip.finish();
		} else {
			response.setContentType(dispatcher.resolveContentType(writer));
			response.addHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
			write(response.getOutputStream(), writer, cfg, psc, companyBaseDAO);
		}
		// Commits whatever the writers left buffered in the response.
		response.flushBuffer();
	}

	private void write(OutputStream os, ExportWriter<Product, ProductExportConfig> exportWriter, ProductExportConfig cfg,
			PreparedStatementCreator psc, CompanyBaseDao companyBaseDAO) throws IOException {
		Writer writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		exportWriter.writeHeader(writer, cfg);
		VeldeZaRowMapper<Product> rowMapper = new VeldeZaRowMapper<>(Product.class);
		// A one-slot array, because a lambda cannot reassign a local counter.
		long[] rowNum = {0};
		companyBaseDAO.getNamedJdbcTemplate().getJdbcOperations().query(psc, rs -> {
			try {
				// The post-increment hands the current count to writeRow and then advances it, so
				// the first product gets 0; the JSON writer relies on that to decide where commas
				// go.
				exportWriter.writeRow(writer, rowMapper.mapRow(rs, (int) rowNum[0]), cfg, rowNum[0]++);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// Written after the last row, so an empty result still gets a complete header and footer.
		exportWriter.writeFooter(writer, cfg);
		writer.flush();
	}
}
