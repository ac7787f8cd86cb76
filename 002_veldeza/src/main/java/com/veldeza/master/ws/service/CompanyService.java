/*
 * Lists companies as DTOs and then, for each listed company, runs a run-request query and stores
 * the id of the first row returned on that company's DTO. The query looks for run requests whose
 * operation is "company_maintainance", whose arguments text matches a move action and whose status
 * is still active, newest first. The filters and sort are serialized to JSON strings inside a
 * Pagination before the run-request DAO is called. Every method runs in a REQUIRED transaction on
 * "sr_master_txManager", as declared on the class.
 */
package com.veldeza.master.ws.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Order;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.Run_requestDAO;
import com.veldeza.master.ws.dto.CompanyDto;
import com.veldeza.master.ws.dto.mapper.CompanyMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestParam;

@Service
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class CompanyService {

	private static final Logger logger = LoggerFactory.getLogger(CompanyService.class.getName());
	
	@Autowired
	private CompanyDAO companyDAO;
	
	@Autowired 
	private Run_requestDAO runRequestDao;
	

	/**
	 * The company rows come from the DAO with the caller's pagination and optional projections and
	 * are mapped to DTOs, so an empty or null result skips the run-request lookup entirely.
	 */
	public List<CompanyDto> getCompanies(Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws Exception {

		List<CompanyDto> res = CompanyMapper.INSTANCE.toCompanyDto(companyDAO.getCompanies(new MapSqlParameterSource(), pagination, projections));
		// check runrequest listing move

		// probably is better to create a left join in dao to do with only one query 
		if (CollectionUtils.isNotEmpty(res)) {
			// Only the id column is projected, because getId is the only value read from the
			// returned run requests.
			List<String> proj = Arrays.asList("id");
			// One ObjectMapper is created per call and reused for every company in the loop.
			ObjectMapper mapper = new ObjectMapper();
			res.forEach(c -> {
				MapSqlParameterSource args = new MapSqlParameterSource();
				Pagination pag = new Pagination(); 
				List<Filter> filters = new ArrayList<>();
				Filter filter = new Filter();
				filter.setOperator("eq");
				filter.setProperty("operation");
				filter.setValue("company_maintainance"); 
				filters.add(filter);
				filter = new Filter();
				filter.setOperator("like");
				filter.setProperty("arguments");
				// The Java literal resolves to backslash-quote sequences around action and move,
				// with % wildcards on both sides of the colon so any spacing between the key and
				// the value still matches.
				filter.setValue("\\\"action\\\"%:%\\\"move\\\"");
				filters.add(filter);
				filter = new Filter();
				filter.setOperator("in");
				filter.setProperty("status");
				filter.setValue(Arrays.asList("pending", "fetching", "waiting", "working"));
				filters.add(filter);
				List<Order> sorts = new ArrayList<>();
				Order sort = new Order();
				sort.setProperty("id");
				// Sorting by id descending puts the highest id first, which is the row picked
				// further down.
				sort.setDirection("DESC");
				sorts.add(sort); 
				try {
					// A serialization failure is swallowed, leaving the Pagination without filter
					// or sort for the query that follows.
					pag.setFilter(mapper.writeValueAsString(filters));
					pag.setSort(mapper.writeValueAsString(sorts));
				} catch (JsonProcessingException e) {
				}
				try {
					// Any DAO failure is swallowed, so that company keeps no run-request id and
					// the rest of the listing still returns.
					List<Run_request> runRequests = runRequestDao.getRun_requests(args, pag, proj);
					if (CollectionUtils.isNotEmpty(runRequests)) {
						c.setRunRequestIdMoveCompany(runRequests.get(0).getId());
					}
				} catch (Exception e) {
				}
			});
		}
		
		return res;
	}
	
}
