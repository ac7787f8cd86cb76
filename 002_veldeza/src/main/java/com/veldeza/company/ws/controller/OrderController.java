/*
 * Serves the REST endpoints for orders: listing and reading orders, their rows and supplier
 * orders, saving edits, bulk status and payment changes, CSV imports of shipment data and tracking
 * codes, and PDF, CSV and label output. Most handlers first check login through the session bean
 * and a permission through commonUtils. They then call the DAOs and wrap the result in a Response
 * with a success flag, optional pagination and a root. Orders not on the custom marketplace do not
 * have their status written directly: they are grouped by shop, webCommonCore enqueues one run
 * request per shop, and that request's id is stored on each order. canChangeStatus and
 * insertRunRequests hold the transition rules and the enqueue step shared by these paths.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.opencsv.CSVWriter;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Customer;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_message;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.company.ws.dao.CustomerDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.dto.DateRangeRequestDto;
import com.veldeza.company.ws.dto.ModifyValueDto;
import com.veldeza.company.ws.model.Sticker;
import com.veldeza.company.ws.service.OrdersService;
import com.veldeza.company.ws.translation.OrderSupplierMessageContentEnhancer;
import com.veldeza.company.ws.view.OrderPrint;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CredentialDAO;
import com.veldeza.master.ws.dao.Loc_countryDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Keeps no per-request state in fields. Each handler builds its own ObjectMapper, maps and lists,
 * so the injected beans are the only things shared between calls.
 */
@RestController
public class OrderController {

	private static final Logger logger = LoggerFactory.getLogger(OrderController.class.getName());
	
	/**
	 * Supplies the logged-in flag, the current company and account used when run requests are
	 * created, and the switch read by Anonymizer.isAnonymizationEnabled.
	 */
	@Autowired
	private SessionManager session;
	
	/**
	 * Checks permissions and the admin flag, translates message keys (optionally with arguments or
	 * a context) and reads configuration properties such as sticker and label templates.
	 */
	@Autowired
	private WebCommonUtils commonUtils;
	
	/**
	 * Main data access for order heads, rows, supplier orders, messages, tags and statistics;
	 * nearly every endpoint goes through it.
	 */
	@Autowired
	private OrderDAO orderDAO;
	
	@Autowired
	private Loc_countryDAO loc_countryDAO;
	
	@Autowired
	private OrderPrint orderPrint;
	
	@Autowired 
	private CustomerDAO customerDAO;
	
	/**
	 * Loads the shop credential whose email, or merchant id when the email is empty, is passed as
	 * the sender of every run request created here.
	 */
	@Autowired
	private CredentialDAO credentialDAO;
	
	@Autowired
	private ShopDAO shopDAO;
	
	/**
	 * Creates the run requests that carry status, payment and refund-check work, and resets
	 * supplier orders.
	 */
	@Autowired
	private WebCommonCore webCommonCore;
	
	@Autowired
	private OrdersService ordersService;
	
	/**
	 * Used only by importOrders: once for the raw select that matches an imported row to an order
	 * by code and marketplace_code, and once for the batch update of the matched orders.
	 */
	@Autowired
	@Qualifier("sr_company_baseDao")
	@Deprecated
	private CompanyBaseDao companyBaseDAO;
	
	/**
	 * Lists orders for the pagination through the fast DAO query. Each OrderView passes through
	 * the supplier message enhancer first and is then anonymized when the session asks for it, so
	 * anonymization sees the enhanced text. Statistics use the same pagination and projections and
	 * are added only when advencedStatistics is true; Boolean.TRUE.equals makes an absent
	 * parameter count as false.
	 */
	@GetMapping("/order")
	public Object getOrders(
				Pagination pagination
				, @RequestParam(value = "projections", required = false) List<String> projections
				, @RequestParam(value = "advencedStatistics", required = false) Boolean advencedStatistics
	) throws WebBaseException{
		
		// Login is checked before permission, so a caller who is not logged in gets
		// USER_NOT_LOGGED rather than OPERATION_NOT_PERMITTED. The same pair of checks opens most
		// handlers below, and both pass HttpStatus.OK with the error key and context.
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		try {
			Response<Map<String,Object>> res = new Response<>();
			res.setSuccess(true);
			
			Map<String, Object> root = new HashMap<>();
			
			List<OrderView> orders = orderDAO.getOrdersFast(pagination, projections);
			
			// One enhancer instance serves the whole list. The same enhancer class also rewrites
			// the supplier-order rows in getOrderOrdersSupplier.
			OrderSupplierMessageContentEnhancer messageContentEnhancer = new OrderSupplierMessageContentEnhancer();
			orders.forEach((OrderView ov) -> messageContentEnhancer.enhance(ov));
			
			if(Anonymizer.isAnonymizationEnabled(session)) {
				orders.forEach((OrderView ov) -> Anonymizer.anonymize(ov));
			}
			
			root.put("orders", orders);
			
			// The orders key is always present in root; ordersStatistics appears only on request,
			// so clients must treat it as optional.
			if (Boolean.TRUE.equals(advencedStatistics)) {
				root.put("ordersStatistics", orderDAO.getOrdersStatistics(pagination, projections));
			}
			
			res.setRoot(root);
			res.setPagination(pagination);	
			
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}

	}
		
	/**
	 * Returns one order head with the requested projections. success is set before the DAO call,
	 * but a BaseException leaves through the catch, so any response that is returned carries the
	 * DAO result.
	 */
	@GetMapping("/order/{id}")
	public Object getOrder(@PathVariable Long id, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<Order_head> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		try {
			res.setSuccess(true);
			
			res.setRoot(orderDAO.getOrder(id , projections));
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
		
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * Returns the rows of order id as plain maps, paged by the pagination object, which is echoed
	 * back in the response.
	 */
	@GetMapping("/order/{id}/row")
	public Object getOrderRows(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Map<String, Object>>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		res.setSuccess(true);
		res.setRoot(orderDAO.getOrderRows(id, pagination));
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * Lists the supplier orders linked to order id and runs each row map through the same message
	 * enhancer used by getOrders, so message text reads alike in both lists.
	 */
	@GetMapping("/order/{id}/order_supplier")
	public Object getOrderOrdersSupplier(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		Response<List<Map<String,Object>>> res= new Response<>();
		res.setSuccess(true);

		List<Map<String, Object>> orderSupplierList = orderDAO.getOrderOrdersSupplier(id, pagination);
		OrderSupplierMessageContentEnhancer messageContentEnhancher = new OrderSupplierMessageContentEnhancer();
		orderSupplierList.forEach((Map<String, Object> row) -> messageContentEnhancher.enhance(row));
		
		res.setRoot(orderSupplierList);
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * This handler and getOrderSupplierRows call the same DAO method. The third argument names the
	 * table the id belongs to, order_head here, so the id is a customer order id.
	 */
	@GetMapping("/order/{id}/order_supplier_row")
	public Object getOrderOrdersSupplierRows(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Map<String, Object>>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		res.setSuccess(true);
		res.setRoot(orderDAO.getOrderSupplierRows(id, pagination, "order_head"));
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}


	/**
	 * Same DAO call as getOrderOrdersSupplierRows, but with order_head_supplier, so the id here is
	 * a supplier order id rather than a customer order id.
	 */
	@GetMapping("/order_supplier/{id}/row")
	public Object getOrderSupplierRows(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Map<String, Object>>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		res.setSuccess(true);
		res.setRoot(orderDAO.getOrderSupplierRows(id, pagination, "order_head_supplier"));
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Reads shop messages by order code rather than id. code is a required parameter, so Spring
	 * rejects a request without it before the body runs.
	 */
	@GetMapping("/order/message")
	public Object getOrderMessages(@RequestParam(value = "code", required = true) String code, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Shop_message>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		res.setSuccess(true);
		res.setRoot(orderDAO.getOrderMessages(code, projections));
		res.setPagination(pagination);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Computes statistics over a client-supplied list of order rows. Each row must carry
	 * date_order as an ISO local date-time string without zone, plus a row key. If either is
	 * missing, a NullPointerException is thrown, and the RuntimeException catch logs it together
	 * with the input before rethrowing.
	 */
	@PutMapping("/order/calculateStats")
	public Object calculateStats(@RequestBody JsonNode data) throws WebBaseException{
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		try {
			//Responsible for converting json strings => Map<String, Object>>> by properly conserving the struct
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			List<Map<String, Object>> order_row_views = mapper.convertValue(data, new TypeReference<List<Map<String, Object>>>() { });
			order_row_views.forEach((Map<String, Object> row) -> {
				String date_order_as_string = row.get("date_order").toString();
				// The text is parsed as a LocalDateTime and placed in the server's default zone,
				// so the same input gives different instants on servers in different zones. From
				// here on the DAO sees Date objects, not strings.
				Date date_order_as_date = Date.from(LocalDateTime.parse(date_order_as_string)
						.atZone(ZoneId.systemDefault()).toInstant());
				row.put("date_order", date_order_as_date);
			});
			
			Map<String, Object> stats = new HashMap<>();
			// ids joins every row's row value with a pipe: rows 12, 15 and 40 give "12|15|40".
			// This single stats map is the only entry in output, and the DAO fills it from all
			// rows together.
			stats.put("ids", order_row_views.stream()
					.map((Map<String, Object> row) -> row.get("row"))
					.map(Object::toString)
					.collect(Collectors.joining("|")));

			List<Map<String, Object>> output = new ArrayList<>();
			output.add(stats);
			
			// The loop below reads pl_trace from output.get(0) as a list of strings, which this
			// DAO call has to put there; a null list would throw in the for loop.
			orderDAO.addStatsToDataFromOrders(output, order_row_views);
			//Translate the atoms of the stats messages
			List<String> pl_trace = ((List<String>)output.get(0).get("pl_trace"));
			List<String> pl_trace_translated = new ArrayList<String>();
			// Each trace key is translated. Keys whose translation comes back null or empty are
			// dropped, so the returned list can be shorter than the DAO's.
			for(String message : pl_trace) {
				String t = commonUtils.translate(message);
				if (t != null && !t.equalsIgnoreCase("")) {
					pl_trace_translated.add(t);
				}
			}
			output.get(0).put("pl_trace",pl_trace_translated);

			
			//After stats calculation only one value is returned as stats were performed on multipe orders by id
			Response<List<Map<String, Object>>> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(output);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (RuntimeException re) {
			logger.error("error during getProfitLoss for {}", data, re);
			throw re;
		}
	}
	
	/**
	 * Hands tag, the id list and the remove flag to the DAO in one call and returns its Boolean as
	 * root. tag may be absent; ids and remove are required.
	 */
	@PutMapping("/order/tag")
	public Object upsertTag(@RequestParam(value = "ids", required = true) List<Long> ids, @RequestParam(value = "tag", required = false) String tag, @RequestParam(value = "remove",required = true) Boolean remove) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		try {
			Response<Boolean> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(orderDAO.upsertTag(tag, ids,remove));
			return new ResponseEntity<>(res, HttpStatus.OK);
			
		} catch (BaseException e) {
			// Unlike getOrders, the error is rebuilt from the code, localized message and original
			// message separately instead of wrapping the exception whole.
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		}	
	}
	
	/**
	 * Saves a full order edit in one transaction. The body keys order, updates and removes are
	 * read with unknown properties ignored. Row deletions run first, then row inserts or updates,
	 * then the customer insert or update, then the order itself. Last comes a sent-status run
	 * request when tracking was just filled in. Because rollbackFor covers Exception, an exception
	 * leaving the method undoes the database writes made in it.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping("/order")
	public Object upsertOrder(@RequestBody JsonNode data
		, @RequestParam(value = "projections", required = false) List<String> projections
		, @RequestParam(value = "rprojections", required = false) List<String> rprojections) throws WebBaseException {	

		
		// The anonymization check runs before the login check, so while it is on the caller gets
		// NOT_PERMIT_ON_ANONYMIZATION whether logged in or not.
		if (Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK,"NOT_PERMIT_ON_ANONYMIZATION","sr_company_ws.error.not_permit_on_anonymization");
		}
		
		Response<Order_head> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		try {
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			// Missing updates or removes keys convert to null and their loops are skipped. The
			// order key, however, is used unconditionally below.
			Order_head order = mapper.convertValue(data.get("order"), Order_head.class);
			List<Order_row> updates = mapper.convertValue(data.get("updates"), new TypeReference<List<Order_row>>(){});
			List<Long> removes = mapper.convertValue(data.get("removes"), new TypeReference<List<Long>>(){});
			
			
			// Each id in removes is looked up first. Ids with no stored row are skipped silently,
			// and the stored row's own id is the one handed to deleteRow.
			if(removes != null){
				for(Long remove : removes){
					Order_row row = orderDAO.getOrderRow(remove, null);
					if(row != null)orderDAO.deleteRow(row.getId(), row);
				}
			}
			
			if(updates != null){
				for(Order_row update : updates){
					// An id of zero or less marks a new row: it takes the head id from the body's
					// order and is inserted.
					if(update.getId() <= 0){ //insert
						update.setOrder_head(order.getId());
						update = orderDAO.insert(update);
					}else{
						// Existing rows are written only for the request's rprojections. modified
						// is appended to that list and stamped so the timestamp is saved too; when
						// rprojections is null the row is passed with null and no stamp is set.
						if(rprojections != null){
							rprojections.add("modified");
							update.setModified(new Date());
						}
						update = orderDAO.upsertOrderRow(update, rprojections);
					}
				}
			}
			
			//CUSTOMER INSERT
			if(order.getCustomer() == 0) {
				try {
					Customer customer = mapper.convertValue(order, Customer.class);
					customer = customerDAO.insert(customer);
					if(customer != null) {
						order.setCustomer(customer.getId());
						if(projections != null) projections.add("customer");
					}
					else
						logger.warn("Unable to insert new Customer");
				} catch (Exception e) {
					logger.warn("Unable to insert new Customer: {}",order.getCustomer(),e);
				}
			//CUSTOMER UPDATE
			}else if(order.getCustomer() > 0) {
				try {
					Customer customer = mapper.convertValue(order, Customer.class);	
					customer.setId(order.getCustomer());
					
					List<String> customerProjections = new ArrayList<>();
					// The projection list is every field declared on Customer except id, created
					// and modified, so each of those columns is overwritten with whatever the
					// mapped Customer holds. getDeclaredFields covers only fields declared on
					// Customer itself, not inherited ones.
					for(Field field : customer.getClass().getDeclaredFields()) {
				         if(field.getName().equals("id") || field.getName().equals("created") || field.getName().equals("modified")) {}
				         else
				        	 customerProjections.add(field.getName());
				     }
					customer =  customerDAO.update(customer,customerProjections);
				} catch (Exception e) {
					logger.warn("Unable to update Customer: {}",order.getCustomer(),e);
				}
			}
			
			boolean markAsSent = false;
			
			// Id 0 inserts the order. Any other id updates it, and only on that path are weight,
			// automatic sent status and projections adjusted.
			if(order.getId() == 0) {
				order = orderDAO.insert(order);
			}else{
				// projections may be null; then these appends are skipped and the DAO receives
				// null.
				if(projections != null) projections.add("modified");
				// The DAO returns the weight to store for this order, given the weight sent in the
				// body. When it differs, the returned value replaces the body's and weight joins
				// the projections. equals is called on the body weight, so it must be present.
				Double w = orderDAO.getOrderWeight(order.getId(),order.getWeight());
				
				if(!order.getWeight().equals(w)){
					order.setWeight(w);
					if(projections != null) projections.add("weight");
				}
				
				// Automatic sent rule: the stored order has an empty tracking, the body brings a
				// non-empty one, and the body status is not already sent. Example: stored tracking
				// "", body tracking "AB12", status accepted, so status becomes sent and a
				// status.sent request is enqueued after the save. A stored tracking that is set or
				// null never triggers it.
				Order_head original = orderDAO.getOrder(order.getId());
				if(original != null && !"sent".equals(order.getStatus()) && "".equalsIgnoreCase(original.getTracking()) && !"".equalsIgnoreCase(order.getTracking())){
					order.setStatus("sent");
					if(projections != null) projections.add("status");
					markAsSent = true;
				}
				
				order.setModified(new Date());
				order = orderDAO.upsertOrder(order, projections);
			}
			
			// Either path can give back null. That becomes ORDER_NOT_UPSERTED, and once rethrown
			// as WebBaseException it rolls the transaction back.
			if(order == null) throw new BaseException("ORDER_NOT_UPSERTED","sr_company_ws.error.orders");
			
			// The request is created only after the order is saved. Its id, an empty
			// status_message and a new modified time are then saved in a second update limited to
			// those three columns.
			if(markAsSent) {
				try {
					Company company = session.getCompany();
					IAccount me = session.getAccount();
					
					List<Long> idList = new ArrayList<>();
					idList.add(order.getId());
					
					Shop shop = shopDAO.getShop(order.getShop());
					Credential credential = credentialDAO.getCredential(shop.getCredential(),null);
					
					
					// Priority 0, action status.sent, and an id list holding only this order; the
					// sender is the shop credential's email, or its merchant id when the email is
					// the empty string.
					Run_request run_request = webCommonCore.createOrdersUploadRequest(company,"status.sent",0,idList,shop.getName(),!credential.getEmail().equals("") ? credential.getEmail() : credential.getMerchant_id(),me.getId());
					if(run_request != null){
						List<String> ps = new ArrayList<>();
						order.setRun_request(run_request.getId());
						order.setModified(new Date());
						order.setStatus_message("");
						ps.add("run_request");
						ps.add("modified");
						ps.add("status_message");			
						orderDAO.upsertOrder(order,ps);
					}
				} catch (BaseException e) {
					throw e;
				}catch (Exception e) {
					//need to parse
					String message = e.getLocalizedMessage();
					try{
						JsonNode exception = mapper.readValue(message, JsonNode.class);
						if(exception != null){
							HashMap<String,Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String,Object>>(){});		
							BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),exception.get("object_context").asText(),message,args);
							throw be;
						}else{
							throw new BaseException("ORDER_NOT_UPSERTED","sr_company_ws.error.catalog",message,e);
						}
					}catch(BaseException e1){
						throw e1;
					}catch(Exception e1){
						throw new BaseException("ORDER_NOT_UPSERTED","sr_company_ws.error.orders",e.getLocalizedMessage(),e);
					}
	
				}	
			}
			
			res.setSuccess(true);
			res.setRoot(order);		
			
			
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * Saves a single row of order id. An id of zero or less inserts the row under that order;
	 * otherwise the row is updated for the given projections plus modified. A null result becomes
	 * ORDER_NOT_UPSERTED.
	 */
	@Deprecated
	public Object upsertOrderRow(@PathVariable Long id, @RequestBody Order_row orderRow, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {

		if (Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK,"NOT_PERMIT_ON_ANONYMIZATION","sr_company_ws.error.not_permit_on_anonymization");
		}
		
		Response<Order_row> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		try {
			if(orderRow.getId() <= 0){ //insert
				orderRow.setOrder_head(id);
				orderRow = orderDAO.insert(orderRow);
			}
			else{
				if(projections != null){
					projections.add("modified");
					orderRow.setModified(new Date());					
				}
				orderRow = orderDAO.upsertOrderRow(orderRow, projections);
			}
			if(orderRow == null) throw new BaseException("ORDER_NOT_UPSERTED","sr_company_ws.error.orders");
			res.setSuccess(true);
			res.setRoot(orderRow);
			
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		}
		
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	/**
	 * The DAO's boolean decides the outcome: true gives a success response, and false is reported
	 * as ORDER_NOT_DELETED.
	 */
	@DeleteMapping("/order/{id}")
	public Object deleteOrder(@PathVariable Long id) throws WebBaseException {
		Response<Void> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		if(orderDAO.delete(id)) {
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}

		throw new WebBaseException(HttpStatus.OK, "ORDER_NOT_DELETED","sr_company_ws.error.orders");
	}
	
	/**
	 * Deletes the orders matched by the query parameters in the body. Both the admin flag and
	 * post_sales are required, and a false DAO result is reported as ORDER_NOT_DELETED.
	 */
	@DeleteMapping("/order/deleteByParams")
	public Object deleteOrderByParams(@RequestBody QueryParams params) throws WebBaseException {
		Response<Void> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.isAdmin() || !commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		if(orderDAO.deleteByParams(params)) {
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}

		throw new WebBaseException(HttpStatus.OK, "ORDER_NOT_DELETED","sr_company_ws.error.orders");
	}
	
	/**
	 * Deletes the orders the DAO classes as non-SR between the body's from and to; both the admin
	 * flag and post_sales are required.
	 */
	@DeleteMapping("/order/non_sr_orders")
	public Object deleteNonSROrders(@RequestBody DateRangeRequestDto params) throws WebBaseException {
		Response<Void> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.isAdmin() || !commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		orderDAO.deleteNonSROrders(params.getFrom(), params.getTo());
		
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Returns two numbers in root: count, for the from and to range in the body, and total, the
	 * DAO's count over all orders.
	 */
	@PostMapping("/order/non_sr_orders/count")
	public Object getNonSROrdersCount(@RequestBody DateRangeRequestDto params) throws WebBaseException {
		Response<Map<String, Object>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		Map<String, Object> result = new HashMap<>();
		result.put("count", orderDAO.getNonSROrdersCount(params.getFrom(), params.getTo()));
		result.put("total", orderDAO.count());
		res.setRoot(result);
		res.setSuccess(true);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * The rows are loaded before the response starts, while the session checks still apply; only
	 * the CSV writing runs later, inside the streaming callback. The range binds from request
	 * parameters, since there is no request body here.
	 */
	@GetMapping("/order/non_sr_orders/export")
	public ResponseEntity<StreamingResponseBody> nonSROrdersExport(DateRangeRequestDto params) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		List<Map<String, Object>> nonSROrders = orderDAO.getNonSROrders(params.getFrom(), params.getTo());
		
		StreamingResponseBody responseBody = outputStream -> {
			// CSVWriter quotes each field. Closing it through try-with-resources flushes the
			// buffered rows before the stream ends.
			try (CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(outputStream))) {
				
				String[] header = new String[] {"Id", "Code", "Code number", "Shop", "Marketplace code",
						"Channel code", "Date order", "Status", "Price", "Currency"};
				csvWriter.writeNext(header);
				
				// Prices are written with exactly two decimals, so 12.5 becomes 12.50 and 3
				// becomes 3.00. Any null column becomes an empty string instead of the text null,
				// and dates go through CommonUtils.date2iso.
				DecimalFormat fixedFormat = new DecimalFormat("0.00");
				
				nonSROrders.forEach(order -> {
					String[] row = new String[] {
								order.get("id") != null ? String.valueOf(order.get("id")) : "",
								order.get("code") != null ? String.valueOf(order.get("code")) : "",
								order.get("code_number") != null ? String.valueOf(order.get("code_number")) : "",
								order.get("shop_name") != null ? String.valueOf(order.get("shop_name")) : "",
								order.get("marketplace_code") != null ? String.valueOf(order.get("marketplace_code")) : "",
								order.get("channel_code") != null ? String.valueOf(order.get("channel_code")) : "",
								order.get("date_order") != null ? CommonUtils.date2iso(order.get("date_order")) : "",
								order.get("status") != null ? String.valueOf(order.get("status")) : "",
								order.get("price") != null ? fixedFormat.format(order.get("price")) : "",
								order.get("currency") != null ? String.valueOf(order.get("currency")) : ""
					};
					csvWriter.writeNext(row);
				});
			}
		};
		HttpHeaders responseHeaders = new HttpHeaders();
		responseHeaders.set("Content-Type", "application/csv; charset=UTF-8");
		responseHeaders.set("Content-Disposition", "attachment; filename=export_non_sr_orders.csv");
		return new ResponseEntity<>(responseBody, responseHeaders, HttpStatus.OK);
	}

	/**
	 * The path id goes to the DAO as given, together with the body row; upsertOrder calls the same
	 * method with a stored row's own id in that position.
	 */
	@DeleteMapping("/order/{id}/row")
	public Object deleteOrderRow(@PathVariable Long id, @RequestBody Order_row orderRow) throws WebBaseException {
		Response<Void> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		try {
			orderDAO.deleteRow(id, orderRow);
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
		
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Resets the supplier orders of the given order.
	 */
	@DeleteMapping("/order/{id}/supplier")
	public Object deleteOrderSupplier(@PathVariable Long id) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		// The reset runs for the session's company with a one-element id list. Any exception,
		// checked or not, is reported as ORDER_SUPPLIER_NOT_DELETED with its message.
		try {
			Company company = session.getCompany();			
			webCommonCore.resetOrdersSupplier(company, Arrays.asList(id));			
			Response<Void> res = new Response<>();
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}catch (Exception ex) {
			throw new WebBaseException(HttpStatus.OK,(new BaseException("ORDER_SUPPLIER_NOT_DELETED","sr_company_ws.error.orders", ex.getLocalizedMessage(),ex)));
		}
	}

	/**
	 * Writes the body's field map to the orders in ids through one DAO call and returns its
	 * Boolean. It is refused while anonymization is on, and that check comes before the login
	 * check, as in upsertOrder.
	 */
	@PutMapping("/order")
	public Object upsertOrders(@RequestBody HashMap<String, Object> fields, @RequestParam(value = "ids", required = false) List<Long> ids) throws WebBaseException {

		
		if (Anonymizer.isAnonymizationEnabled(session)) {
			throw new WebBaseException(HttpStatus.OK,"NOT_PERMIT_ON_ANONYMIZATION","sr_company_ws.error.not_permit_on_anonymization");
		}
		
		Response<Boolean> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		try {
			res.setRoot(orderDAO.upsertOrders(ids, fields));
			res.setSuccess(true);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Mapped only when an ids parameter is present. ids is a comma list, so "4,9" gives [4, 9],
	 * and orderPrint produces the PDF body sent with an application/pdf content type.
	 */
	@GetMapping(value = "/order/print", params = {"ids"})
	public Object printOrder(@RequestParam("ids") String idsStr) throws WebBaseException{
		
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		try {
			HttpHeaders responseHeaders = new HttpHeaders();
			List<Long> ids = Stream.of(idsStr.split(","))
					.map(Long::parseLong)
					.collect(Collectors.toList());
			responseHeaders.set("Content-Type", "application/pdf");
			return new ResponseEntity<>(orderPrint.printOrder(ids), responseHeaders,HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		}	
	}
	
	/**
	 * Builds a PDF of the orders selected by query. Limit and start are set to -1, and filters and
	 * sort are applied only when non-empty. Empty column names are dropped, so "a,,b" yields [a,
	 * b].
	 */
	public Object printOrders(@RequestParam(value = "query",required = true) String query,
			@RequestParam(value = "columns",required = true) String strColumns,
			@RequestParam(value = "ids", required = false) String strIds,
			@RequestParam(value = "filters", required = false) String strFilters,
			@RequestParam(value = "sort", required = false) String strSort
			) throws WebBaseException{
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true); 
			
			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			pagination.setQuery(query);
			if(strFilters != null && !strFilters.equalsIgnoreCase(""))pagination.setFilter(strFilters);
			if(strSort != null && !strSort.equalsIgnoreCase(""))pagination.setSort(strSort);
			
			String[] cs = strColumns.split(",");
			List<String> columns = new ArrayList<>();
			for(String c : cs){
				if(!c.equalsIgnoreCase("")) columns.add(c);
			}
			
			// Each id is parsed on its own; an unparsable one is logged and skipped, so "3,x,5"
			// prints 3 and 5. Any other failure in this block, including one from a null ids, ends
			// up as PRINT_ORDERS_WRONG_PARAMS through the last catch.
			String[] is = strIds.split(",");
			List<Long> ids = new ArrayList<>();
			for(String i : is){
				if(!i.equalsIgnoreCase("")) {
					try {
						ids.add(Long.parseLong(i));
					}catch (NumberFormatException e) {
						logger.warn("Unable to parse print Orders id: {}",i,e);
					}
				}
			}
			
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.set("Content-Type", "application/pdf");		
			return new ResponseEntity<>(orderPrint.printOrders(pagination,columns,ids), responseHeaders,HttpStatus.OK);
			
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		} catch(Exception e){
			throw new WebBaseException(HttpStatus.OK,"PRINT_ORDERS_WRONG_PARAMS", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
		
	}


	/**
	 * Uses the same query, filter, sort and id handling as printOrders, except that a missing ids
	 * gives an empty list. The label layout is chosen by name from configuration, with type
	 * defaulting to V10.5x7.4.
	 */
	@GetMapping("/order/stickers")
	public Object printOrderStickers(@RequestParam(value = "query",required = true) String query,
			@RequestParam(value = "ids", required = false) String strIds,
			@RequestParam(value = "inclusions", required = false, defaultValue="") String strInclusions,
			@RequestParam(value = "filters", required = false) String strFilters,
			@RequestParam(value = "sort", required = false) String strSort,
			@RequestParam(value = "type", required = false, defaultValue = "V10.5x7.4") String type
			) throws WebBaseException{

		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

			Pagination pagination = new Pagination();
			pagination.setLimit(-1);
			pagination.setStart(-1L);
			pagination.setQuery(query);
			if(strFilters != null && !strFilters.equalsIgnoreCase(""))pagination.setFilter(strFilters);
			if(strSort != null && !strSort.equalsIgnoreCase(""))pagination.setSort(strSort);

			String[] is = strIds != null ? strIds.split(",") : new String[0];
			List<Long> ids = new ArrayList<>();
			for(String i : is){
				if(!i.equalsIgnoreCase("")) {
					try {
						ids.add(Long.parseLong(i));
					}catch (NumberFormatException e) {
						logger.warn("Unable to parse print Orders id: {}",i,e);
					}
				}
			}

			// inclusions defaults to the empty string, and splitting that gives a one-element list
			// holding "", not an empty list.
			List<String> inclusions = Arrays.asList(strInclusions.split(","));

			Sticker sticker = null;
			// The global sticker-configurations property is an array. In each entry,
			// value.sticker-configuration holds JSON text that is parsed into a Sticker. The first
			// entry whose name matches type, ignoring case, is used; entries that fail to parse
			// are logged and skipped.
			ArrayNode configs = (ArrayNode) commonUtils.getPropertyValueByKey("global", "sticker-configurations");
			for(JsonNode config : configs){
				try {
					Sticker s = mapper.readValue(config.get("value").get("sticker-configuration").asText(), Sticker.class);
					if(s.getName().equalsIgnoreCase(type)){
						sticker = s;
						break;
					}
				}catch (Exception e) {
					logger.warn("Unable to read Sticker from configuration: {}",configs.get("label"),e);
				}
			}
			HttpHeaders responseHeaders = new HttpHeaders();
			responseHeaders.set("Content-Type", "application/pdf");
			if(sticker != null) return new ResponseEntity<>(orderPrint.printStickers(sticker, pagination,ids, inclusions), responseHeaders,HttpStatus.OK);
			// When no sticker matches, the BaseException carries the requested type in its message
			// and the first catch rewraps it.
			throw new BaseException("PRINT_ORDERS_WRONG_PARAMS", "sr_company_ws.error.orders","Sticker "+type+" not found");
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
		} catch(Exception e){
			throw new WebBaseException(HttpStatus.OK,"PRINT_ORDERS_WRONG_PARAMS", "sr_company_ws.error.orders", e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Allows every transition except a move into standby from another status, sent to accepted,
	 * and cancelled to sent or accepted. Examples: sent to sent is true, accepted to standby is
	 * false, sent to cancelled is true, cancelled to accepted is false, standby to sent is true.
	 */
	private Boolean canChangeStatus(String previous, String requested) {
		if(previous.equals(requested)) return true;
		if(requested.equals("standby")) return false;
		if(previous.equals("sent") && (requested.equals("accepted") ||requested.equals("standby"))) return false; 
		if(previous.equals("cancelled") && (requested.equals("sent") || requested.equals("standby") || requested.equals("accepted"))) return false; 
		return true;
	}
	
	/**
	 * Answers whether a change to requested could be enqueued now, without enqueuing anything.
	 * success true means yes; otherwise root holds a translated reason. Custom-marketplace orders
	 * always pass. For the others, an existing run request blocks the change unless its exit code
	 * is error, in which case canChangeStatus decides. With no run request, asking for the current
	 * status is refused, and otherwise canChangeStatus decides.
	 */
	@GetMapping("/order/status/canchange/{orderId}/{requested}")
	public Object canChangeOrderStatus(@PathVariable Long orderId, @PathVariable String requested) throws WebBaseException {
		Response<Object> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");

		try {
			OrderView order = orderDAO.getOrder(orderId, null);
			if (order.getMarketplace_code().toLowerCase().equals("custom")) {
				res.setSuccess(true);
			}else {
				Shop shop = shopDAO.getShop(order.getShop());
				if(order.getRun_request() != null && order.getRun_request() > 0){
					if(order.getRunRequestExitCode() != null && order.getRunRequestExitCode().equalsIgnoreCase("error")){
						if (!canChangeStatus(order.getStatus(),requested)) {
							res.setRoot(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(requested),order.getCode(),shop.getName()}));
						} else {
							res.setSuccess(true);
						}
					}else{
						res.setRoot(commonUtils.translate("Unable to enqueue a change status request for order {0} on shop {1} due to a previous pending request","sr_company_ws.post_sales",new Object[] {order.getCode(),shop.getName()}));
					}
				}else{
					if (order.getStatus().equals(requested)) {
						res.setRoot(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3}: order has already the requested status","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(requested),order.getCode(),shop.getName()}));
					} else {
						if (!canChangeStatus(order.getStatus(),requested)) {
							res.setRoot(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(requested),order.getCode(),shop.getName()}));
						}else {
							res.setSuccess(true);
						}
					}
				}
			}
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Bulk endpoint that, for each shop, enqueues the requested status change and also a
	 * payment.paid request. Custom-marketplace orders are updated at once. The other orders are
	 * filtered by the same rules as canChangeOrderStatus and grouped by shop. Refusals become
	 * translated messages in errors, which is returned as root with success true, so a partly
	 * refused batch still counts as a success.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping("/orders/statusandpayment")
	public Object setOrdersStatusAndPayment(@RequestBody JsonNode data) throws WebBaseException {
		Response<ArrayNode> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		IAccount me = session.getAccount();
		ArrayNode errors = JsonNodeFactory.instance.arrayNode();
		logger.debug("ids: {}",data.get("ids"));
		logger.debug("status: {}",data.get("status"));
		
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode ids = mapper.convertValue(data.get("ids"), ArrayNode.class);
		Map<Long,List<Long>> orderByShop = new HashMap<>();
		Map<Long,Order_head> orderById = new HashMap<>();
		try {
			for(JsonNode id : ids){
				OrderView order = orderDAO.getOrder(id.asLong(), null);	
				// For custom orders, status_old always takes the current status. With status paid
				// only date_payment is set, and only when it is empty, so status itself stays; any
				// other value is written as the new status. An upsert failure is only logged and
				// the loop goes on.
				if (order.getMarketplace_code().toLowerCase().equals("custom")) {
					List<String> projections = new ArrayList<>();	
					order.setStatus_old(order.getStatus());
					projections.add("status_old");	
					if(data.get("status").asText().equals("paid")) {
						if(order.getDate_payment() == null) {
							order.setDate_payment(new Date());
							projections.add("date_payment");
						}
					}else {
						order.setStatus(data.get("status").asText());
						projections.add("status");
					}
					order.setModified(new Date());
					projections.add("modified");	
					try{
						orderDAO.upsertOrder(order,projections);
					}catch(BaseException e) {
						logger.warn("Unable to setOrdersStatusAndPayment [{}] for Order {}",(Object)projections.toArray(),order.getId(),e);
					}			
				} else {
					Shop shop = shopDAO.getShop(order.getShop());
					if(order.getRun_request() != null && order.getRun_request() > 0){
						if(order.getRunRequestExitCode() != null && order.getRunRequestExitCode().equalsIgnoreCase("error")){
							if (!canChangeStatus(order.getStatus(),data.get("status").asText())) {
								errors.add(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(data.get("status").asText()),order.getCode(),shop.getName()}));
							} else{
								// orderByShop groups the accepted ids per shop in request order,
								// and orderById keeps each loaded order so the second pass can
								// update it without reloading.
								if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
								orderByShop.get(order.getShop()).add(id.asLong());
								orderById.put(order.getId(), order);
							}
						}else{
							errors.add(commonUtils.translate("Unable to enqueue a change status request for order {0} on shop {1} due to a previous pending request","sr_company_ws.post_sales",new Object[] {order.getCode(),shop.getName()}));
						}
					}else{
						if (!canChangeStatus(order.getStatus(),data.get("status").asText())) {
							errors.add(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(data.get("status").asText()),order.getCode(),shop.getName()}));
						}else {
							if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
							orderByShop.get(order.getShop()).add(id.asLong());
							orderById.put(order.getId(), order);
						}
					}
				}
			}
			
			// Two run requests are created per shop from the same id list: the status one at
			// priority 0 and payment.paid at priority 10. Only the status request's id is stored
			// on the orders. If the status request is null, an error for that shop is added and
			// its orders are not updated.
			for(Long shopId : orderByShop.keySet()){
				Company company = session.getCompany();
				
				Shop shop = shopDAO.getShop(shopId);
				Credential credential = credentialDAO.getCredential(shop.getCredential(),null);
				
				Run_request run_request = webCommonCore.createOrdersUploadRequest(company, "status."+data.get("status").asText(), 0,orderByShop.get(shopId), shop.getName(), !credential.getEmail().equals("") ? credential.getEmail() : credential.getMerchant_id(),me.getId());
				Run_request prun_request = webCommonCore.createOrdersUploadRequest(company, "payment.paid", 10,orderByShop.get(shopId), shop.getName(), !credential.getEmail().equals("") ? credential.getEmail() : credential.getMerchant_id(),me.getId());
				if(logger.isDebugEnabled()){
					JsonNode jprun_request = mapper.convertValue(prun_request, JsonNode.class);
					JsonNode jrun_request = mapper.convertValue(run_request, JsonNode.class);
					logger.debug("Run_request: {}",jrun_request);
					logger.debug("Run_request (payment): {}",jprun_request);
				}
				if(run_request != null){
					for(Long orderId : orderByShop.get(shopId)){
						logger.debug("Order: {}",orderId);
						List<String> projections = new ArrayList<>();
						Order_head order = orderById.get(orderId);
						order.setRun_request(run_request.getId());
						order.setModified(new Date());
						order.setStatus_message("");
						projections.add("run_request");
						projections.add("modified");
						projections.add("status_message");
						// Same paid rule as for custom orders. Any other status sets status_old to
						// the previous status and status to the requested one.
						if(data.get("status").asText().equals("paid")) {
							if(order.getDate_payment() == null) {
								order.setDate_payment(new Date());
								projections.add("date_payment");
							}
						}else {
							order.setStatus_old(order.getStatus());
							order.setStatus(data.get("status").asText());
							projections.add("status_old");
							projections.add("status");							
						}
						orderDAO.upsertOrder(order,projections);
					}
					logger.info("Run_request {} inserted by User {}",run_request.getId(),me.getId());
				}else{
					errors.add("Error on request for shop "+shopId+" and orders + "+orderByShop.get(shopId).toString());
				}
			}
			if(logger.isDebugEnabled())logger.debug("orderByShop: {}",mapper.convertValue(orderByShop, JsonNode.class));
			res.setSuccess(true);
			res.setRoot(errors);		
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}catch (Exception e) {
			//need to parse
			String message = e.getLocalizedMessage();
			try{
				JsonNode exception = mapper.readValue(message, JsonNode.class);
				if(exception != null){
					HashMap<String,Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String,Object>>(){});		
					BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),exception.get("object_context").asText(),message,args);
					throw be;
				}else{
					throw new BaseException("NOT_ENQUEABLE_REQUEST","sr_company_ws.error.catalog",message,e);
				}
			}catch(BaseException e1){
				throw new WebBaseException(HttpStatus.OK,e1);
			}catch(Exception e1){
				throw new WebBaseException(HttpStatus.OK,"NOT_ENQUEABLE_REQUEST","sr_company_ws.error.orders",e.getLocalizedMessage(),e);
			}
			
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Like setOrdersStatusAndPayment, but it enqueues one request per shop through
	 * insertRunRequests, which picks the payment or status action from the status. It also handles
	 * unpaid, which clears date_payment on custom orders. priority comes from the body and
	 * defaults to 0. Here an upsert failure on a custom order leaves the method and rolls the
	 * transaction back.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping("/orders/status")
	public Object setOrdersStatus(@RequestBody JsonNode data) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		ArrayNode errors = JsonNodeFactory.instance.arrayNode();
		logger.debug("ids: {}",data.get("ids"));
		logger.debug("status: {}",data.get("status"));
		Integer priority = (data.get("priority") != null) ? data.get("priority").asInt() : 0;
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode ids = mapper.convertValue(data.get("ids"), ArrayNode.class);
		Map<Long,List<Long>> orderByShop = new HashMap<>();
		Map<Long,Order_head> orderById = new HashMap<>();
		try {
			for(JsonNode id : ids){
				OrderView order = orderDAO.getOrder(id.asLong(), null);	
				if (order.getMarketplace_code().toLowerCase().equals("custom")) {
					List<String> projections = new ArrayList<>();	
					order.setStatus_old(order.getStatus());
					projections.add("status_old");	
					if(data.get("status").asText().equals("paid")) {
						if(order.getDate_payment() == null) {
							order.setDate_payment(new Date());
							projections.add("date_payment");
						}
					}else if(data.get("status").asText().equals("unpaid")){
						order.setDate_payment(null);
						projections.add("date_payment");
					}else {
						order.setStatus(data.get("status").asText());
						projections.add("status");
					}
					order.setModified(new Date());
					projections.add("modified");
					orderDAO.upsertOrder(order,projections);				
				} else {
					Shop shop = shopDAO.getShop(order.getShop());
					if(order.getRun_request() != null && order.getRun_request() > 0){
						if(order.getRunRequestExitCode() != null && order.getRunRequestExitCode().equalsIgnoreCase("error")){
							if (!canChangeStatus(order.getStatus(),data.get("status").asText())) {
								errors.add(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(data.get("status").asText()),order.getCode(),shop.getName()}));
							} else{
								if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
								orderByShop.get(order.getShop()).add(id.asLong());
								orderById.put(order.getId(), order);
							}
						}else{
							errors.add(commonUtils.translate("Unable to enqueue a change status request for order {0} on shop {1} due to a previous pending request","sr_company_ws.post_sales",new Object[] {order.getCode(),shop.getName()}));
						}
					}else{
						if (!canChangeStatus(order.getStatus(),data.get("status").asText())) {
							errors.add(commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(data.get("status").asText()),order.getCode(),shop.getName()}));
						}else {
							if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
							orderByShop.get(order.getShop()).add(id.asLong());
							orderById.put(order.getId(), order);
						}
					}
				}
			}
			Company company = session.getCompany();
			// Enqueue errors are appended after the per-order refusals, in the same array.
			errors.addAll(insertRunRequests(company, data.get("status").asText(), priority, orderByShop, orderById));
			if(logger.isDebugEnabled())logger.debug("orderByShop: {}",mapper.convertValue(orderByShop, JsonNode.class));
			Response<ArrayNode> res = new Response<>();
			res.setSuccess(false);
			res.setSuccess(true);
			res.setRoot(errors);		
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
	}
	
	/**
	 * Admin-only variant that writes the status or payment date directly on every order that
	 * loads, custom or not. It skips the transition checks and creates no run request; ids that
	 * load as null are skipped. errors is returned empty, since nothing here adds to it.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping("/orders/forcestatus")
	public Object forceOrdersStatus(@RequestBody JsonNode data) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.isAdmin() || !commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		ArrayNode errors = JsonNodeFactory.instance.arrayNode();
		logger.debug("ids: {}",data.get("ids"));
		logger.debug("status: {}",data.get("status"));
		
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode ids = mapper.convertValue(data.get("ids"), ArrayNode.class);
		try {
			for(JsonNode id : ids){
				OrderView order = orderDAO.getOrder(id.asLong(), null);	
				if(order != null) {
					List<String> projections = new ArrayList<>();	
					order.setStatus_old(order.getStatus());
					projections.add("status_old");	
					if(data.get("status").asText().equals("paid")) {
						if(order.getDate_payment() == null) {
							order.setDate_payment(new Date());
							projections.add("date_payment");
						}
					}else if(data.get("status").asText().equals("unpaid")){
						order.setDate_payment(null);
						projections.add("date_payment");
					}else {
						order.setStatus(data.get("status").asText());
						projections.add("status");
					}
					order.setModified(new Date());
					projections.add("modified");
					orderDAO.upsertOrder(order,projections);
				}
			}

			Response<ArrayNode> res = new Response<>();
			res.setSuccess(true);
			res.setRoot(errors);		
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
	}
	
	/**
	 * Enqueues one run request per shop. When it is created, each of that shop's orders is stamped
	 * with its id, a cleared status_message and the new state. The action is payment.<status> for
	 * paid and unpaid and status.<status> otherwise, so sent gives status.sent and unpaid gives
	 * payment.unpaid. A shop whose request is null adds an untranslated error and keeps its orders
	 * unchanged. Every id in orderByShop must have an entry in orderById.
	 */
	private ArrayNode insertRunRequests(Company company,String status, Integer priority,
			Map<Long, List<Long>> orderByShop, 
			Map<Long, Order_head> orderById
	) throws BaseException {
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		ArrayNode errors = JsonNodeFactory.instance.arrayNode();
		
		for(Long shopId : orderByShop.keySet()){
			try {
				Shop shop = shopDAO.getShop(shopId);
				Credential credential = credentialDAO.getCredential(shop.getCredential(),null);
				// The account is read from the session once per shop; the same account id is
				// recorded on every request.
				IAccount me = session.getAccount();
				Run_request run_request = webCommonCore.createOrdersUploadRequest(company, (status.equals("paid") || status.equals("unpaid") ? "payment." :"status.")+status, priority,orderByShop.get(shopId), shop.getName(), !credential.getEmail().equals("") ? credential.getEmail() : credential.getMerchant_id(),me.getId());
				if(logger.isDebugEnabled()){
					JsonNode jrun_request = mapper.convertValue(run_request, JsonNode.class);
					logger.debug("Run_request: {}",jrun_request);
				}
				if(run_request != null){
					for(Long orderId : orderByShop.get(shopId)){
						logger.debug("Order: {}",orderId);
						List<String> projections = new ArrayList<>();
						Order_head order = orderById.get(orderId);
						order.setRun_request(run_request.getId());
						order.setModified(new Date());
						order.setStatus_message("");
						projections.add("run_request");
						projections.add("modified");
						projections.add("status_message");
						// paid only fills an empty date_payment. unpaid changes nothing beyond the
						// run request fields. Any other status sets status and both status columns
						// are always written, but status_old moves only when the value actually
						// changes, so a repeat keeps the older status_old.
						if(status.equals("paid")) {
							if(order.getDate_payment() == null) {
								order.setDate_payment(new Date());
								projections.add("date_payment");
							}
						}else if(!status.equals("unpaid")){
							if(!order.getStatus().equalsIgnoreCase(status)){
								order.setStatus_old(order.getStatus());
							}
							order.setStatus(status);
							projections.add("status_old");
							projections.add("status");							
						}		
						// A failing order update is only logged, so the shop's remaining orders
						// still get the request id.
						try{
							orderDAO.upsertOrder(order,projections);
						}catch(BaseException e) {
							logger.warn("Unable to setOrdersStatus [{}] for Order {}",(Object)projections.toArray(),order.getId(),e);
						}
					}
				}else{
					errors.add("Error on request for shop "+shopId+" and orders + "+orderByShop.get(shopId).toString());
				}	
			} catch (BaseException e) {
				throw e;
			}catch (Exception e) {
				//need to parse
				String message = e.getLocalizedMessage();
				try{
					JsonNode exception = mapper.readValue(message, JsonNode.class);
					if(exception != null){
						HashMap<String,Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String,Object>>(){});		
						BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),exception.get("object_context").asText(),message,args);
						throw be;
					}else{
						throw new BaseException("NOT_ENQUEABLE_REQUEST","sr_company_ws.error.catalog",message,e);
					}
				}catch(BaseException e1){
					throw e1;
				}catch(Exception e1){
					throw new BaseException("NOT_ENQUEABLE_REQUEST","sr_company_ws.error.orders",e.getLocalizedMessage(),e);
				}
			}
		}
		return errors;
	}

	/**
	 * Returns supplier detail for the row id, paged, with the projections passed to the DAO.
	 */
	@GetMapping("/order/supplier/{id}")
	public Object getRowSupplierDetail(@PathVariable Long id, Pagination pagination, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<List<Map<String,Object>>> res= new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		res.setSuccess(true);
		res.setRoot(orderDAO.getRowOrderSupplierDetail(id, pagination, projections));
		res.setPagination(pagination);

		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Mapped as a GET, it calls the DAO's delete for this row's supplier detail. The returned
	 * boolean becomes the success flag, and no root is set.
	 */
	@GetMapping("/order/row/{id}/deletesupplier")
	public Object deleteRowSupplierDetail(@PathVariable Long id, @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
		Response<Boolean> res= new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		res.setSuccess(orderDAO.deleteRowOrderSupplierDetail(id, projections));

		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Expected columns of the shipment report read by importOrders, in file order. Column j of a
	 * data line is read as fbaFields.get(j), so reordering this list misreads every column. The
	 * header must have exactly this many columns: 48, indexes 0 to 47.
	 */
	private static final List<String> fbaFields = List.of(
			"amazon-order-id" //0
			, "merchant-order-id" //1
			, "shipment-id" //2
			, "shipment-item-id" //3
			, "amazon-order-item-id" //4
			, "merchant-order-item-id" //5
			, "purchase-date" //6
			, "payments-date" //7
			, "shipment-date" //8
			, "reporting-date" //9
			, "buyer-email" //10
			, "buyer-name" //11
			, "buyer-phone-number" //12
			, "sku" //13
			, "product-name" //14
			, "quantity-shipped" //15
			, "currency" //16
			, "item-price" //17
			, "item-tax" //18
			, "shipping-price" //19
			, "shipping-tax" //20
			, "gift-wrap-price" //21
			, "gift-wrap-tax" // 22
			, "ship-service-level" //23
			, "recipient-name" //24
			, "ship-address-1" //25
			, "ship-address-2" //26
			, "ship-address-3" //27
			, "ship-city" //28
			, "ship-state" //29
			, "ship-postal-code" //30
			, "ship-country" //31
			, "ship-phone-number" //32
			, "bill-address-1" //33
			, "bill-address-2" //34
			, "bill-address-3" //35
			, "bill-city" //36
			, "bill-state" //37
			, "bill-postal-code" //38
			, "bill-country" //39
			, "item-promotion-discount" //40
			, "ship-promotion-discount" //41
			, "carrier" //42
			, "tracking-number" //43
			, "estimated-arrival-date" //44
			, "fulfillment-center-id" //45
			, "fulfillment-channel" //46
			, "sales-channel" //47
			);
	
	/**
	 * Reads an uploaded shipment report and matches each row to an existing order by code and
	 * marketplace_code. The matched order gets dates, buyer and shipping details and tracking from
	 * the row; no order is created, and unmatched rows are reported. Each row gets a result entry
	 * with its line, code and message, alongside the counts updated, skipped, unmatched and total.
	 * With missing_data_only true, only stored values that are empty get filled.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping(value = "/order/import", produces = "application/json;charset=UTF-8")
	public Object importOrders(@RequestParam("file") MultipartFile file
				, @RequestParam(value = "missing_data_only", required = false, defaultValue = "false") Boolean missingDataOnly
				) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");

		Map<String,Object> output = new HashMap<>();

		List<Map<String, Object>> result = new ArrayList<>();
		Integer countUnmatched = 0;
		Integer countUpdated = 0;
		Integer countSkipped = 0;
		Integer countTotal = 0;
		
		List<Order_head> toUpdate = new ArrayList<>();
		List<Order_head> toSkip = new ArrayList<>();

		// An empty upload is not an error: it returns success with all counts at 0 and a single
		// ORDER_FILE_EMPTY result entry.
		if (file.isEmpty()) {
			Map<String,Object> args = new HashMap<String, Object>();
			args.put("line", "");
			args.put("marketplace_code", "");
			args.put("code", "");
			String message = commonUtils.translate("ORDER_FILE_EMPTY", "sr_company_ws.error.orders");
			args.put("message", message);
			result.add(args);
			logger.debug(message);
			
			output.put("updated", countUpdated);
			output.put("skipped", countSkipped);
			output.put("unmatched", countUnmatched);
			output.put("total", countTotal);
			output.put("result",result);
			Response<Map<String,Object>> res = new Response<>();
			res.setRoot(output);
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}
		
		try {

			//FBA fulfilled
			
			List<String> fieldsToUpdate = List.of("code"
					, "marketplace_code"
					, "date_shipping"
					, "date_payment"
					, "date_order"
					, "buyer_name_dd"
					, "buyer_phone_dd"
					, "buyer_address1_dd"
					, "buyer_address2_dd"
					, "buyer_city_dd"
					, "buyer_province_dd"
					, "buyer_zip_dd"
					, "buyer_country_dd"
					, "buyer_email"
					, "buyer_name"
					, "buyer_phone"
					, "buyer_address1"
					, "buyer_address2"
					, "buyer_city"
					, "buyer_province"
					, "buyer_zip"
					, "buyer_country"
					, "tracking"
					, "fields_lock");
					
			List<Order_head> ohImport = new ArrayList<>();

			// Countries are loaded once for the whole file. ship-country and bill-country match a
			// country by its two-letter code or its name, ignoring case, and are stored as its
			// three-letter code. A value that matches nothing leaves the field unset.
			List<Loc_country> countries = null;
			try {
				countries = loc_countryDAO.loadAll();
			} catch (RuntimeException ex) {
				throw new WebBaseException(HttpStatus.OK,"UNABLE_TO_LOAD_COUNTRIES","sr_company_ws.error.orders", ex);
			}
			
			// Date cells are parsed with this pattern after T is replaced by a space and a +00:00
			// suffix is removed. A cell that cannot be parsed leaves its date null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// BOMInputStream strips a leading byte order mark, so the header's first character is
			// the quote checked below.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new BOMInputStream(file.getInputStream())))) {
				int idx = 0;
				String line = null;
				while ((line = br.readLine()) != null) {
					int i = idx++;
					if (i == 0) {
						if (!line.startsWith("\"") || !line.endsWith("\"") || !line.contains("\",\"")) {
							throw new WebBaseException(HttpStatus.OK,"ORDER_FILE_BAD_CONTENT","sr_company_ws.error.orders","Error on line "+i+" of uploaded file: all fields must be inside \"");
						}
						// Quoted fields are split by cutting the outer quotes and turning each
						// quote-comma-quote into § before splitting: "a","b" becomes a§b and then
						// [a, b].
						String[] parts = line.substring(1, line.length() - 1).replace("\",\"", "§").split("\\§"); 
						//first line contains headers and must be skipped
						if(parts.length <= 2) throw new WebBaseException(HttpStatus.OK,"ORDER_FILE_BAD_CONTENT","sr_company_ws.error.orders","Error on uploaded file: found less then 3 columns");
						if(parts.length != fbaFields.size()) throw new WebBaseException(HttpStatus.OK,"ORDER_FILE_BAD_CONTENT","found "+parts.length+" headers. Expecting "+fbaFields.size()+" headers");
						logger.info("headers parts: {}", (Object[])parts);
						continue;
					}
					// Blank lines are skipped but still counted by idx, and so in total. The loops
					// below then fill runs of two to five bare commas between quoted fields with
					// empty quoted fields, so "a",,"b" becomes "a","","b" and the split still sees
					// every column.
					if(line.equals(""))  continue; //empty lines are ignored
					while(line.contains("\",,,,,\"")) line = line.replace(",,,,,", ",\"\",\"\",\"\",\"\","); 

					while(line.contains("\",,,,\"")) line = line.replace(",,,,", ",\"\",\"\",\"\",");
					
					while(line.contains("\",,,\"")) line = line.replace(",,,", ",\"\",\"\",");
					
					while(line.contains("\",,\"")) line = line.replace(",,", ",\"\",");
					
					// The first and last characters are taken to be quotes and cut off, exactly as
					// for the header.
					String[] parts = line.substring(1, line.length() - 1).replace("\",\"", "§").split("\\§"); //splitting with sep ","
					Order_head oh = new Order_head();
					oh.setNote(""+(i+1)); //store the row number
					// A line with a different column count gets a wrong-number-of-fields entry and
					// no values are read from it.
					if(parts.length == fbaFields.size()) {
						
						for(int j=0; j<fbaFields.size(); j++) {
							String value = parts[j];
							String field  = null; 
							// Empty cells are skipped, so the Order_head keeps its default for
							// that field.
							if(value.equals("")) continue;
							field = fbaFields.get(j);

							// Only the first column name ends in -order-id without being
							// merchant-order-id. Its prefix, with the first letter upper-cased,
							// becomes marketplace_code, and the cell itself becomes code.
							if(field.endsWith("-order-id") && !field.equals("merchant-order-id")) {
								String marketplace_code = field.replace("-order-id", "");
								oh.setMarketplace_code(marketplace_code.substring(0,1).toUpperCase()+marketplace_code.substring(1));
								oh.setCode(value);
							}
							else {
								// Mapping: the three date columns go to shipping, payment and
								// order dates. recipient-name and the ship- columns go to the _dd
								// fields. buyer-name, buyer-phone-number, buyer-email and the
								// bill- columns go to the plain buyer fields. Columns not named
								// here, such as sku or prices, are ignored.
								if(field.equalsIgnoreCase("shipment-date")) {
									try{
										oh.setDate_shipping(sdf.parse(value.replace("+00:00", "").replace("T", " ")));
									} catch (Exception ex) {
										oh.setDate_shipping(null);
									}
								} else if(field.equalsIgnoreCase("payments-date")) {
									try{
										oh.setDate_payment(sdf.parse(value.replace("+00:00", "").replace("T", " ")));
									} catch (Exception ex) {
										oh.setDate_payment(null);
									}
								} else if(field.equalsIgnoreCase("purchase-date")) {
									try{
										oh.setDate_order(sdf.parse(value.replace("+00:00", "").replace("T", " ")));
									} catch (Exception ex) {
										oh.setDate_order(null);
									}
								}
								else if(field.equalsIgnoreCase("buyer-email")) {
									oh.setBuyer_email(value);
								}
								else if(field.equalsIgnoreCase("recipient-name")) {
									oh.setBuyer_name_dd(value);
								}
								else if(field.equalsIgnoreCase("buyer-name")) {
									oh.setBuyer_name(value);
								}
								else if(field.equalsIgnoreCase("buyer-phone-number")) {
									oh.setBuyer_phone(value);
								}
								else if(field.equalsIgnoreCase("ship-address-1")) {
									oh.setBuyer_address1_dd(value);
								}
								else if(field.equalsIgnoreCase("ship-address-2")) {
									oh.setBuyer_address2_dd(value);
								}
								else if(field.equalsIgnoreCase("ship-city")) {
									oh.setBuyer_city_dd(value);
								}
								else if(field.equalsIgnoreCase("ship-state")) {
									oh.setBuyer_province_dd(value);
								}
								else if(field.equalsIgnoreCase("ship-postal-code")) {
									oh.setBuyer_zip_dd(value);
								}
								else if(field.equalsIgnoreCase("ship-country")) {
									if(countries != null && !value.equals("")) {
										for(Loc_country c : countries) {
											if(c.getIso_alpha_2().equalsIgnoreCase(value) || c.getName().equalsIgnoreCase(value)) {
												oh.setBuyer_country_dd(c.getIso_alpha_3());
												break;
											}
										}
									}
								}
								else if(field.equalsIgnoreCase("ship-phone-number")) {
									oh.setBuyer_phone_dd(value);
								}
								else if(field.equalsIgnoreCase("bill-address-1")) {
									oh.setBuyer_address1(value);
								}
								else if(field.equalsIgnoreCase("bill-address-2")) {
									oh.setBuyer_address2(value);
								}
								else if(field.equalsIgnoreCase("bill-city")) {
									oh.setBuyer_city(value);
								}
								else if(field.equalsIgnoreCase("bill-state")) {
									oh.setBuyer_province(value);
								}
								else if(field.equalsIgnoreCase("bill-postal-code")) {
									oh.setBuyer_zip(value);
								}
								else if(field.equalsIgnoreCase("bill-country")) {
									if(countries != null && !value.equals("")) {
										for(Loc_country c : countries) {
											if(c.getIso_alpha_2().equalsIgnoreCase(value) || c.getName().equalsIgnoreCase(value)) {
												oh.setBuyer_country(c.getIso_alpha_3());
												break;
											}
										}
									}
								}
								else if(field.equalsIgnoreCase("tracking-number")) {
									oh.setTracking(value);
								}
							}
						}
					} else {
						HashMap<String,Object> args = new HashMap<String, Object>();
						args.put("line", (i+1));
						args.put("marketplace_code", "");
						args.put("code", "");
						String message = commonUtils.translate("ERROR: wrong number of fields");
						args.put("message", message);
						result.add(args);
						logger.info("Wrong number of fields for row {} splittes as {}: {}", (i+1), parts, line);
					}
					
					// Only rows with a non-empty code go on to matching.
					if(!oh.getCode().equals("")) ohImport.add(oh);
				}
				// idx counts every line read, blank ones included, so total is all lines minus the
				// header: a header plus three data lines gives 3.
				countTotal = idx-1; //first line is stripped
			}
			
			//after parsing the file content
			
			for(Order_head oh : ohImport) {
				// Each imported row is matched with a raw select on code and marketplace_code, and
				// getQueryItem returns a single order for the pair. A missing order or one with id
				// 0 or less counts as unmatched.
				MapSqlParameterSource params = new MapSqlParameterSource();
				params.addValue("code", oh.getCode());
				params.addValue("marketplace_code", oh.getMarketplace_code());
				Order_head ohDb = companyBaseDAO.getQueryItem(" select * "
						+ " from order_head "
						+ " where code=:code "
						+ "   and marketplace_code=:marketplace_code"
						, Order_head.class, params);
				//btw we should get a single instance and nothing more than that
				if(ohDb != null && ohDb.getId() > 0) {
					// fields_lock is a comma list of column names already set by an import. Spaces
					// are removed and empty parts dropped, so "tracking, date_order," gives
					// [tracking, date_order]. The list is mutable because each overwrite below
					// appends to it.
					List<String> fieldsLock = new ArrayList<>(Splitter.on(",")
							.splitToStream(ohDb.getFields_lock().replaceAll(" ",""))
							.filter((v) -> !Strings.isNullOrEmpty(v))
							.toList());
					Boolean bSave = false;
					
					// This rule repeats for every column below. Overwrite when the stored value is
					// empty (null for dates, "" for strings), or when the column is unlocked, the
					// file has a value and missing_data_only is false. Each overwrite locks the
					// column and marks the order for saving. Example: a stored tracking that is
					// empty is taken from the file and locked, and a later file with another
					// tracking leaves it unchanged.
					if(ohDb.getDate_shipping() == null || (!fieldsLock.contains("date_shipping") && oh.getDate_shipping() != null && !missingDataOnly)) {
						ohDb.setDate_shipping(oh.getDate_shipping());
						fieldsLock.add("date_shipping");
						bSave = true;
					}
					
					if(ohDb.getDate_payment() == null || (!fieldsLock.contains("date_payment") && oh.getDate_payment() != null && !missingDataOnly)) {
						ohDb.setDate_payment(oh.getDate_payment());
						fieldsLock.add("date_payment");
						bSave = true;
					}

					if(ohDb.getDate_order() == null || (!fieldsLock.contains("date_order") && oh.getDate_order() != null && !missingDataOnly)) {
						ohDb.setDate_order(oh.getDate_order());
						fieldsLock.add("date_order");
						bSave = true;
					}
					
					if(ohDb.getBuyer_name_dd().equals("") || (!fieldsLock.contains("buyer_name_dd") && !oh.getBuyer_name_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_name_dd(oh.getBuyer_name_dd());
						fieldsLock.add("buyer_name_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_phone_dd().equals("") || (!fieldsLock.contains("buyer_phone_dd") && !oh.getBuyer_phone_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_phone_dd(oh.getBuyer_phone_dd());
						fieldsLock.add("buyer_phone_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_address1_dd().equals("") || (!fieldsLock.contains("buyer_address1_dd") && !oh.getBuyer_address1_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_address1_dd(oh.getBuyer_address1_dd());
						fieldsLock.add("buyer_address1_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_address2_dd().equals("") || (!fieldsLock.contains("buyer_address2_dd") && !oh.getBuyer_address2_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_address2_dd(oh.getBuyer_address2_dd());
						fieldsLock.add("buyer_address2_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_city_dd().equals("") || (!fieldsLock.contains("buyer_city_dd") && !oh.getBuyer_city_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_city_dd(oh.getBuyer_city_dd());
						fieldsLock.add("buyer_city_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_province_dd().equals("") || (!fieldsLock.contains("buyer_province_dd") && !oh.getBuyer_province_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_province_dd(oh.getBuyer_province_dd());
						fieldsLock.add("buyer_province_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_zip_dd().equals("") || (!fieldsLock.contains("buyer_zip_dd") && !oh.getBuyer_zip_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_zip_dd(oh.getBuyer_zip_dd());
						fieldsLock.add("buyer_zip_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_country_dd().equals("") || (!fieldsLock.contains("buyer_country_dd") && !oh.getBuyer_country_dd().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_country_dd(oh.getBuyer_country_dd());
						fieldsLock.add("buyer_country_dd");
						bSave = true;
					}

					if(ohDb.getBuyer_email().equals("") || (!fieldsLock.contains("buyer_email") && !oh.getBuyer_email().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_email(oh.getBuyer_email());
						fieldsLock.add("buyer_email");
						bSave = true;
					}
					if(ohDb.getBuyer_name().equals("") || (!fieldsLock.contains("buyer_name") && !oh.getBuyer_name().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_name(oh.getBuyer_name());
						fieldsLock.add("buyer_name");
						bSave = true;
					}
					if(ohDb.getBuyer_phone().equals("") || (!fieldsLock.contains("buyer_phone") && !oh.getBuyer_phone().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_phone(oh.getBuyer_phone());
						fieldsLock.add("buyer_phone");
						bSave = true;
					}
					if(ohDb.getBuyer_address1().equals("") || (!fieldsLock.contains("buyer_address1") && !oh.getBuyer_address1().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_address1(oh.getBuyer_address1());
						fieldsLock.add("buyer_address1");
						bSave = true;
					}
					if(ohDb.getBuyer_address2().equals("") || (!fieldsLock.contains("buyer_address2") && !oh.getBuyer_address2().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_address2(oh.getBuyer_address2());
						fieldsLock.add("buyer_address2");
						bSave = true;
					}
					if(ohDb.getBuyer_city().equals("") || (!fieldsLock.contains("buyer_city") && !oh.getBuyer_city().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_city(oh.getBuyer_city());
						fieldsLock.add("buyer_city");
						bSave = true;
					}
					if(ohDb.getBuyer_province().equals("") || (!fieldsLock.contains("buyer_province") && !oh.getBuyer_province().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_province(oh.getBuyer_province());
						fieldsLock.add("buyer_province");
						bSave = true;
					}
					if(ohDb.getBuyer_zip().equals("") || (!fieldsLock.contains("buyer_zip") && !oh.getBuyer_zip().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_zip(oh.getBuyer_zip());
						fieldsLock.add("buyer_zip");
						bSave = true;
					}
					if(ohDb.getBuyer_country().equals("") || (!fieldsLock.contains("buyer_country") && !oh.getBuyer_country().equals("") && !missingDataOnly)) {
						ohDb.setBuyer_country(oh.getBuyer_country());
						fieldsLock.add("buyer_country");
						bSave = true;
					}

					if(ohDb.getTracking().equals("") || (!fieldsLock.contains("tracking") && !oh.getTracking().equals("") && !missingDataOnly)) {
						ohDb.setTracking(oh.getTracking());
						fieldsLock.add("tracking");
						bSave = true;
					}

					
					// Changed orders go to toUpdate with the rebuilt lock list and the row number.
					// Unchanged ones go to toSkip, and both lists feed the report once the counts
					// are known.
					if(bSave) {
						ohDb.setFields_lock(String.join(",", fieldsLock));
						ohDb.setModified(new Date());
						ohDb.setNote(oh.getNote()); //row number for the report
						toUpdate.add(ohDb);
					}
					else {
						toSkip.add(ohDb);
					}
				} else {
					// Unmatched rows are reported right away with their line, marketplace_code and
					// code, before any OK or SKIPPED entries.
					countUnmatched++;
					HashMap<String,Object> args = new HashMap<String, Object>();
					args.put("line", oh.getNote());
					args.put("marketplace_code", oh.getMarketplace_code());
					args.put("code", oh.getCode());
					String message = commonUtils.translate("ERROR: found no matching order");
					args.put("message", message);
					result.add(args);
				}
			}
			
			// All changed orders are written in one batch limited to fieldsToUpdate. That list
			// includes fields_lock, so the new locks are saved with the values. A failure aborts
			// with ORDER_NOT_UPSERTED and rolls the transaction back.
			if(toUpdate.size() > 0) {
				try {
					companyBaseDAO.retryUpdateItems(toUpdate, Order_head.class, fieldsToUpdate);
				} catch (Exception ex) {
					throw new WebBaseException(HttpStatus.OK,(new BaseException("ORDER_NOT_UPSERTED","sr_company_ws.error.orders", ex.getLocalizedMessage(),ex)));
				}
			}
			
			countUpdated = toUpdate.size();
			countSkipped = toSkip.size();
				
		} catch (IOException ex) {
			// A read failure is reported as a result entry instead of failing the request.
			// Matching never runs in that case, so every count stays at 0.
			HashMap<String,Object> args = new HashMap<String, Object>();
			args.put("line", "");
			args.put("marketplace_code", "");
			args.put("code", "");
			String message = commonUtils.translate("ERROR processing submitted file: {0}"
							, "sr_company_ws.error.orders", new Object[] {ex.getLocalizedMessage()});
			args.put("message", message);
			result.add(args);
			logger.debug(message, ex);
		} catch (BaseException ex) {
			throw new WebBaseException(HttpStatus.OK,ex);
		}
		
		// OK entries for updated orders follow any error entries and are followed by the SKIPPED
		// ones, so result is grouped by outcome rather than file order.
		for(Order_head oh : toUpdate) {
			HashMap<String,Object> args = new HashMap<String, Object>();
			args.put("line", oh.getNote());
			args.put("marketplace_code", oh.getMarketplace_code());
			args.put("code", oh.getCode());
			String message = commonUtils.translate("OK");
			args.put("message", message);
			result.add(args);
		}

		for(Order_head oh : toSkip) {
			HashMap<String,Object> args = new HashMap<String, Object>();
			args.put("line", oh.getNote());
			args.put("marketplace_code", oh.getMarketplace_code());
			args.put("code", oh.getCode());
			String message = commonUtils.translate("SKIPPED: no update required");
			args.put("message", message);
			result.add(args);
		}
		
		output.put("updated", countUpdated);
		output.put("skipped", countSkipped);
		output.put("unmatched", countUnmatched);
		output.put("total", countTotal);
		output.put("result",result);
		Response<Map<String,Object>> res = new Response<>();
		res.setRoot(output);
		res.setSuccess(true);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Reads a semicolon-separated file of order id, tracking and an optional tracking URL, one
	 * order per line, all for one courier. Each listed order gets tracking, courier and modified
	 * saved. With mark_as_sent, orders whose data changed also move to sent: directly for
	 * custom-marketplace orders, and through insertRunRequests for the rest. Returns updated,
	 * queued, the number of non-blank lines as total, and one errors entry per problem.
	 */
	@Transactional(value="companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	@PostMapping(value = "/order/tracking", produces = "application/json;charset=UTF-8")
	public Object importTrackingCodes(
			@RequestParam("file") MultipartFile file
			, @RequestParam(value = "mark_as_sent", required = false, defaultValue = "false") Boolean markAsSent
			, @RequestParam(value = "courier", required = true) Long courier)
			throws WebBaseException {
		Response<Map<String,Object>> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("post_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		Map<String,Object> results = new HashMap<>();
		List<Map<String,Object>> errors = new ArrayList<>();
		int updated = 0;
		int queued = 0;
		int found = 0;
		Path serverFile = null;
		// The upload is first copied to a temporary file and then read back line by line. An I/O
		// error during the copy escapes as UncheckedIOException. The normalized original filename
		// is used only in the debug log.
		if (!file.isEmpty()) {
			try (InputStream is = file.getInputStream();){
				serverFile = Files.createTempFile("tempfile", ".tmp");
				String fileName = FilenameUtils.normalize(file.getOriginalFilename()).replaceAll("[\\s#]+", "_");
				logger.debug("tracking file: {}", fileName);
				// APPEND on the freshly created, empty temp file writes the upload from the start.
				try (OutputStream outputStream = Files.newOutputStream(serverFile, StandardOpenOption.APPEND);) {
					is.transferTo(outputStream);
				}
			} catch (IOException e1) {
				throw new UncheckedIOException(e1);
			}
			
			try (BufferedReader br = Files.newBufferedReader(serverFile);) {
				
				Map<Long,List<Long>> orderByShop = new HashMap<>();
				Map<Long,Order_head> orderById = new HashMap<>();
				String newStatus = "sent";
				
								
				String line;
				while( (line = br.readLine()) != null) {
					if(!line.equalsIgnoreCase("")){
						found++;
						// Each line is split on the semicolon; the newline in the matcher never
						// appears, since readLine strips it. Example: "1234;AB12" gives id 1234,
						// tracking AB12 and no URL. A line with fewer than two fields or a blank
						// second field is reported as a malformed row.
						String[] tokens = Splitter.on(CharMatcher.anyOf(";\n")).splitToList(line).toArray(new String[0]);
						
						if(tokens.length >= 2 && !StringUtils.isBlank(tokens[1])){
							String newTracking = tokens[1];
							String tracking_url = tokens.length >= 3 ? tokens[2] : null;
							try{
								// Only digits and dots are kept from the first field, so " #1234 "
								// becomes 1234. A value such as 12.5 still fails parseLong and is
								// reported as a malformed row.
								String token_zero_cleaned = tokens[0].trim().replaceAll("[^0-9.]", "");
								Long id = Long.parseLong(token_zero_cleaned);
								OrderView order = orderDAO.getOrder(id);
								if(order != null){
									// An order that already has a different, non-zero courier is
									// refused. A null or 0 courier is replaced by the one in the
									// request.
									if(order.getCourier() != null && order.getCourier().longValue() != 0L && order.getCourier().longValue() != courier.longValue()) {
										HashMap<String,Object> args = new HashMap<>();
										args.put("id", id);
										args.put("courier", courier);
										args.put("real_courier", order.getCourier());
										args.put("line", line);
										String message = commonUtils.translate("TRACKING_UNMATCHED_COURIER","sr_company_ws.error.orders",args);
										args.put("message", message);
										errors.add(args);
										logger.info(message);
									}
									else{
										// orderChanged is computed before the fields are
										// overwritten. It is true when status is not sent, when
										// the tracking differs ignoring case, or when no courier
										// was set. It decides only whether mark_as_sent acts, not
										// whether the tracking is saved.
										boolean orderChanged = 
												!newStatus.equalsIgnoreCase(order.getStatus()) ||
												!newTracking.equalsIgnoreCase(order.getTracking()) ||
												order.getCourier() == null || order.getCourier() == 0;
										
										order.setTracking(newTracking);
										order.setCourier(courier);
										order.setModified(new Date());
										List<String> projections = new ArrayList<>();
										projections.add("tracking");
										projections.add("courier");
										projections.add("modified");
										
										// The tracking URL is kept inside courier_info and written
										// only when it differs from the stored one, which reads as
										// empty when absent.
										if(tracking_url != null) {
											String prevTrackingUrl = order.extractCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, "");
											if(!tracking_url.equalsIgnoreCase(prevTrackingUrl)){
												order.putCourierInfoField(Order_head.CourierInfoField.TRACKING_URL, tracking_url);
												projections.add("courier_info");
											}
										}
										
										try {
											// Tracking is saved first, whatever happens to the
											// status afterwards; without mark_as_sent the line
											// counts as updated.
											orderDAO.upsertOrder(order, projections);
											if(markAsSent){
												if(orderChanged){
													// Non-custom orders follow the same run-request
													// rules as canChangeOrderStatus and count as queued,
													// not updated, when accepted.
													if(!order.getMarketplace_code().toLowerCase().equals("custom")){//not a custom marketplace
														Shop shop = shopDAO.getShop(order.getShop());
														if(order.getRun_request() != null && order.getRun_request() > 0){
															if(order.getRunRequestExitCode() != null && order.getRunRequestExitCode().equalsIgnoreCase("error")){
																if (!canChangeStatus(order.getStatus(),newStatus)) {
																	HashMap<String,Object> args = new HashMap<>();
																	args.put("id", order.getId());
																	args.put("tracking", newTracking);
																	args.put("line", line);
																	args.put("order", order.getCode());
																	args.put("shop", shop.getName());
																	args.put("status", order.getStatus());
																	args.put("new_status", newStatus);
																	String message = commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(newStatus),order.getCode(),shop.getName()});
																	args.put("message", message);
																	errors.add(args);
																	logger.debug(message);
																	
																}else{
																	if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
																	orderByShop.get(order.getShop()).add(order.getId());
																	orderById.put(order.getId(), order);
																	queued++;
																}
															}else{
																HashMap<String,Object> args = new HashMap<>();
																args.put("id", order.getId());
																args.put("tracking", newTracking);
																args.put("line", line);
																args.put("order", order.getCode());
																args.put("shop", shop.getName());
																String message = commonUtils.translate("Unable to enqueue a change status request for order {0} on shop {1} due to a previous pending request","sr_company_ws.post_sales",new Object[] {order.getCode(),shop.getName()});
																args.put("message", message);
																errors.add(args);
																logger.debug(message);
															}
														}else{
															if (!canChangeStatus(order.getStatus(),newStatus)) {
																HashMap<String,Object> args = new HashMap<>();
																args.put("id", order.getId());
																args.put("tracking", newTracking);
																args.put("line", line);
																args.put("order", order.getCode());
																args.put("shop", shop.getName());
																args.put("status", order.getStatus());
																args.put("new_status", newStatus);
																String message = commonUtils.translate("Unable to enqueue a change status from {0} to {1} for order {2} on shop {3} due to a marketplace status transition restrictions","sr_company_ws.post_sales",new Object[] {commonUtils.translate(order.getStatus()),commonUtils.translate(newStatus),order.getCode(),shop.getName()});
																args.put("message", message);
																errors.add(args);
																logger.debug(message);
															}else{
																if(orderByShop.get(order.getShop()) == null)orderByShop.put(order.getShop(), new ArrayList<>());
																orderByShop.get(order.getShop()).add(order.getId());
																orderById.put(order.getId(), order);
																queued++;
															}
														}
													} else {
														// Custom orders are moved to sent at once by a
														// second save that adds status_old and status to the
														// tracking projections.
														order.setStatus_old(order.getStatus());
														order.setStatus(newStatus);
														projections.add("status_old");
														projections.add("status");
														orderDAO.upsertOrder(order, projections);
														updated++;
													}
												}else{
													// An unchanged order with mark_as_sent is reported
													// as TRACKING_ALREADY_IMPORTED, even though its
													// tracking was saved again above.
													HashMap<String,Object> args = new HashMap<>();
													args.put("id", id);
													args.put("line", line);
													String message = commonUtils.translate("TRACKING_ALREADY_IMPORTED","sr_company_ws.error.orders",args);
													args.put("message", message);
													errors.add(args);
													logger.debug(message);
												}
											}else{
												updated++;
											}
										}catch(BaseException e) {
											// A save failure becomes an error entry for this line,
											// and the loop goes on with the next line.
											HashMap<String,Object> args = new HashMap<>();
											args.put("id", id);
											args.put("tracking", newTracking);
											args.put("line", line);
											String message = commonUtils.translate("TRACKING_ERROR_SAVING_ORDER","sr_company_ws.error.orders",args);
											args.put("message", message);
											errors.add(args);
											logger.error(message,e);
										}
									}
								}else{
									HashMap<String,Object> args = new HashMap<>();
									args.put("id", id);
									args.put("line", line);
									String message = commonUtils.translate("TRACKING_ORDER_NOT_FOUND","sr_company_ws.error.orders",args);
									args.put("message", message);
									errors.add(args);
									logger.info(message);
								}
							
							}catch(NumberFormatException e){
								HashMap<String,Object> args = new HashMap<>();
								args.put("line", line);
								String message = commonUtils.translate("TRACKING_MALFORMED_ROW","sr_company_ws.error.orders",args);
								args.put("message", message+": "+e.getMessage());
								errors.add(args);
								logger.info(message,e);
							}
						}else{
							HashMap<String,Object> args = new HashMap<>();
							args.put("line", line);
							String message = commonUtils.translate("TRACKING_MALFORMED_ROW","sr_company_ws.error.orders",args);
							args.put("message", message);
							errors.add(args);
							logger.info(message);
						}
					}
				}
				
				
				
				// The queued orders are enqueued only after the whole file is read, one sent
				// request per shop at priority 0. Enqueue errors are added as entries that hold
				// only a message.
				Company company = session.getCompany();
				ArrayNode outputs = insertRunRequests(company,newStatus,0,orderByShop, orderById);
				for(JsonNode output : outputs){
					HashMap<String,Object> args = new HashMap<>();
					args.put("message", output.asText());
					errors.add(args);
				}
				
			}catch (BaseException e) {
				throw new WebBaseException(HttpStatus.OK,e);
			} catch (IOException e) {
				// A read failure becomes an error entry. Orders queued before it are not enqueued,
				// since the enqueue step never runs.
				HashMap<String,Object> args = new HashMap<>();
				args.put("message", e.getLocalizedMessage());
				String message =commonUtils.translate("TRACKING_ERROR_READING_FILE", "sr_company_ws.error.orders", args);
				args.put("message", message);
				errors.add(args);
				logger.error(message,e);
			}
		} else {
			Map<String,Object> args = new HashMap<String, Object>();
			String message = commonUtils.translate("TRACKING_FILE_EMPTY", "sr_company_ws.error.orders");
			args.put("message", message);
			errors.add(args);
			logger.debug(message);
		}

		results.put("updated",updated);
		results.put("queued",queued);
		results.put("total",found);
		results.put("errors",errors);
		res.setRoot(results);
		res.setSuccess(true);
		return new ResponseEntity<>(res, HttpStatus.OK);
	}

	
	/**
	 * Lists label templates from two company properties, base and advanced. Each id gets a -base
	 * or -advanced suffix so getDymoPrint knows which list to search, and a missing property adds
	 * no entries.
	 */
	@GetMapping("/dymo/profiles")
	public Object getAllDymoProfiles() throws WebBaseException {
	 	
		Response<JsonNode> res = new Response<>();
		res.setSuccess(false);
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		Pagination pagination = new Pagination();
		pagination.setLimit(-1);
		pagination.setStart(-1L);
		
		ArrayNode templates = JsonNodeFactory.instance.arrayNode();
		
		JsonNode baseTemplates = commonUtils.getPropertyValueByKey("company","post-sales-dymo-templates-template");
		JsonNode advancedTemplates = commonUtils.getPropertyValueByKey("company","post-sales-dymo-advanced-templates-template");
		if(baseTemplates != null) {
			for(JsonNode t: baseTemplates) {
				ObjectNode o = JsonNodeFactory.instance.objectNode();
				o.put("id",t.get("id").asText()+"-base");
				o.put("label",t.get("label").asText());
				templates.add(o);
			}
		}
		
		if(advancedTemplates != null) {
			for(JsonNode t: advancedTemplates) {
				ObjectNode o = JsonNodeFactory.instance.objectNode();
				o.put("id",t.get("id").asText()+"-advanced");
				o.put("label",t.get("label").asText());
				templates.add(o);
			}
		}
		
		res.setSuccess(true);
		res.setPagination(pagination);
		res.setRoot(templates);	
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
		
	/**
	 * Loads every order the pagination selects and returns a translated message with their count;
	 * a null list counts as 0.
	 */
	@GetMapping("/dymo/print/{id}/check")
	public Object getDymoPrintCheck(@PathVariable String id, Pagination pagination) throws WebBaseException {
		Response<List<String>> res = new Response<>();
		res.setSuccess(false);
		List<String> messages = new ArrayList<>();
		
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		try {
			List<OrderView> orders = orderDAO.getOrders(pagination, null);
			Integer counter =  orders != null ? orders.size(): 0;
			res.setSuccess(true);
			messages.add(commonUtils.translate("Order count included in print: {0}" , "sr_company_ws.message.excluded_orders", new Object[] {counter}));
			res.setSuccess(messages.size() == 0);
			res.setRoot(messages);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,e);
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Resolves an id built by getAllDymoProfiles. "7-base" searches the base templates for id 7,
	 * and any other id searches the advanced list, with both suffixes stripped first.
	 */
	@GetMapping("/dymo/print/{id}")
	public Object getDymoPrint(@PathVariable String id, Pagination pagination) throws WebBaseException {
		Response<JsonNode> res = new Response<>();
		res.setSuccess(true);
		
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		
		JsonNode templates = commonUtils.getPropertyValueByKey("company",id.contains("-base") ? "post-sales-dymo-templates-template" : "post-sales-dymo-advanced-templates-template");
		JsonNode template = null;
		String baseId = id.replaceAll("-base", "").replaceAll("-advanced", "");
		// The loop does not break, so when several templates share the id the last one wins.
		for(JsonNode t : templates) {
			if(t.get("id") != null && t.get("id").asText().equals(baseId)) {
				template = t;
			}
		}
		if(template != null) {
			// Returns the parsed template lines for the orders the pagination selects, together
			// with a paper orientation that defaults to Landscape unless the template's value sets
			// one.
			List<String> out = commonUtils.getParsedTemplateArray("orders",  "post-sales-dymo-templates", id.contains("-base") ? "post-sales-dymo-templates" : "post-sales-dymo-advanced-templates", baseId, id.contains("-base"), pagination);
			
			JsonNode jPaperOrientation = template.get("value") != null ? template.get("value").get("post-sales-dymo-templates-paperorientation") : null;
			String paperOrientation = "Landscape";
			if(jPaperOrientation != null) {
				paperOrientation = jPaperOrientation.asText();
			}
	
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode jres = mapper.createObjectNode();
			jres.put("paperOrientation", paperOrientation);
			JsonNode jout  = mapper.convertValue(out, JsonNode.class);
			jres.set("data", jout);
	
			res.setRoot(jres);
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		}	
		throw new WebBaseException(HttpStatus.OK, "DYMO_TEMPLATE_NOT_FOUND", "sr_company_ws.error.dymo");	
	}

	/**
	 * Delegates to ordersService with the pagination from the body and the field bound from
	 * request parameters. Unlike the other handlers, refusals here carry their own HTTP statuses:
	 * FORBIDDEN when not logged in and UNAUTHORIZED without post_sales.
	 */
	@PutMapping("/order/modify_value")
	public Object modifyOrdersValue(@RequestBody Pagination pagination, @ModelAttribute("field") ModifyValueDto field)  throws WebBaseException {
		Response<ObjectNode> res = new Response<>();
		res.setSuccess(false);
		if(session.isLogged()) {
			if(commonUtils.checkPermission("post_sales")) {
				try {
					res.setRoot(ordersService.modifyOrdersValue(field,pagination));
					res.setSuccess(true);
				} catch (BaseException e) {
					throw new WebBaseException(HttpStatus.OK,e.getCode(),e.getLocalizedMessage(),e.getOriginalMessage(),e);
				}catch (Exception e) {
					throw new WebBaseException(HttpStatus.OK,"MODIFY_ORDERS_VALUE_ERROR","sr_company_ws.error.orders",e.getLocalizedMessage(),e);
				}
			} else {
				throw new WebBaseException(HttpStatus.UNAUTHORIZED, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
			}
		} else {
			throw new WebBaseException(HttpStatus.FORBIDDEN, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		}
		return new ResponseEntity<>(res, HttpStatus.OK);
	}
	
	/**
	 * Enqueues a refund check for the session's company and account over ids, which may be absent,
	 * and requires pre_sales rather than post_sales. The root is run_request holding the created
	 * request's id, or an empty array when no request was created.
	 */
	@PutMapping("/order/check_orders_refund")
	public Object checkOrdersRefunds(@RequestParam(value = "ids", required = false) List<Long> ids) throws WebBaseException {
		if(!session.isLogged()) throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED","sr_company_ws.error.generic");
		if(!commonUtils.checkPermission("pre_sales")) throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED","sr_company_ws.error.account");
		
		Company company = session.getCompany();
		try {
			ObjectNode out = JsonNodeFactory.instance.objectNode();
			out.set("run_request", JsonNodeFactory.instance.arrayNode());
			
			Run_request rr = webCommonCore.createCheckOrdersRefundsRequest(company,session.getAccountId(),ids);
			if(rr != null) {
				((ArrayNode) out.get("run_request")).add(rr.getId());
			}
			
			Response<ObjectNode> res = new Response<>();
			res.setRoot(out);
			res.setSuccess(true);
			return new ResponseEntity<>(res, HttpStatus.OK);
		} catch (BaseException e) {
			throw new WebBaseException(HttpStatus.OK,"CHECK_ORDERS_REFUND_ERROR","sr_company_ws.error.orders",e.getOriginalMessage(),e.getException());
		} catch (Exception e) {
			// Same JSON-message parsing as elsewhere, except that the parsed error is thrown as a
			// WebBaseException, which the first inner catch lets through unchanged.
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			String message = e.getLocalizedMessage();
			try{
				JsonNode exception = mapper.readValue(message, JsonNode.class);
				if(exception != null){
					HashMap<String,Object> args = mapper.convertValue(exception.get("object_data"), new TypeReference<HashMap<String,Object>>(){});		
					BaseException be = new BaseException(exception.get("object_key").asText().replaceAll("_([a-zA-Z0-9]+)_", "{_$1_}"),exception.get("object_context").asText(),message,args);
					throw new WebBaseException(HttpStatus.OK,be);
				}else{
					throw new WebBaseException(HttpStatus.OK,"CHECK_ORDERS_REFUND_ERROR","sr_company_ws.error.orders",message,e);
				}
			}catch(WebBaseException e1){
				throw e1;
			}catch(Exception e1){
				throw new WebBaseException(HttpStatus.OK,"CHECK_ORDERS_REFUND_ERROR","sr_company_ws.error.orders",message,e);
			}
		}
	}

}
