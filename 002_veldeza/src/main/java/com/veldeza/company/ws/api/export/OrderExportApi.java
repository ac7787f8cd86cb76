package com.veldeza.company.ws.api.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dao.JdbcHelper;
import com.veldeza.common.dao.VeldeZaRowMapper;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.controller.ExportOrderConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

/**
 * Streams a company's orders (heads with their rows) into the HTTP response as JSON or CSV, as
 * ExportOrderConfig reads the request; rows are loaded for 100 heads at a time.
 */
public class OrderExportApi {

	/**
	 * Heads per rows query: 250 heads take three queries, for 100, 100 and 50.
	 */
	private static final int BATCH = 100;

	private final Company company;

	public OrderExportApi(Company company) {
		this.company = company;
	}

	/**
	 * Invalid parameters throw IllegalArgumentException with every validation message before
	 * anything is written. The export reads the company given to the constructor.
	 */
	public void export(JsonNode jbody, Company company, CompanyBaseDao dbDao, HttpServletResponse response) throws IOException {
		ExportOrderConfig cfg = new ExportOrderConfig(this.company, jbody);
		if (!cfg.getErrorMsg().isEmpty()) {
			throw new IllegalArgumentException(String.join(System.lineSeparator(), cfg.getErrorMsg()));
		}
		// as in the v1 export, the CSV output carries no total
		Long totalCount = cfg.isCsv() ? -1L : dbDao.getNamedJdbcTemplate().queryForLong(cfg.getCountSql(), cfg.getArgs());

		cfg.writeOnResponseOutputstream(response, outputStream -> {
			try {
				// UTF-8 whatever the platform charset. Flushed, not closed, so the response stream
				// is left to the caller.
				Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
				cfg.writeHeader(writer);
				List<Order_head> batch = new ArrayList<>();
				VeldeZaRowMapper<Order_head> rowMapper = new VeldeZaRowMapper<>(Order_head.class);
				// The forward-only statement streams heads as they are read; each full batch loads
				// its rows while this result set is still open.
				dbDao.getNamedJdbcTemplate().getJdbcOperations().query(
						JdbcHelper.buildForwardOnlyPreparedStatementCreator(cfg.getSelectOrderHeadSql(), cfg.buildSqlParameterSource()),
						rs -> {
							// batch.size() is the position inside the current batch, passed as the
							// mapper's row number.
							batch.add(rowMapper.mapRow(rs, batch.size()));
							if (batch.size() == BATCH) {
								writeBatch(writer, cfg, dbDao, batch);
							}
						});
				// Writes the last partial batch; an empty one returns at once.
				writeBatch(writer, cfg, dbDao, batch);
				cfg.writeFooter(writer, totalCount);
				writer.flush();
			} catch (IOException e) {
				// The stream callback can't throw IOException, so it is wrapped.
				throw new UncheckedIOException(e);
			}
		});
	}

	private void writeBatch(Writer writer, ExportOrderConfig cfg, CompanyBaseDao dbDao, List<Order_head> batch) {
		if (batch.isEmpty()) {
			return;
		}
		Map<Long, List<Order_row>> rows = cfg.getOrderRowsMap(dbDao, batch.stream().map(Order_head::getId).collect(Collectors.toList()));
		for (Order_head oh : batch) {
			cfg.writeOrder(writer, oh, rows);
		}
		// Cleared only after writing, so the result-set callback refills the same list from empty.
		batch.clear();
	}
}
