/*
 * Turns a JSON request body into SQL filter conditions, named parameters, paging and output
 * settings for an order export, and then streams the selected orders out as JSON or CSV. The
 * constructor reads every option and validates it. When an option is invalid, it records a message
 * in errorMsg and falls back to a default. Callers build the count and select SQL from the
 * collected conditions and load the rows of the fetched heads with getOrderRowsMap. They then call
 * writeHeader, writeOrder for each head and writeFooter, usually inside
 * writeOnResponseOutputstream. The firstOrderWritten flag is shared by the writers and never
 * reset, so one instance serves a single export.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.veldeza.common.dao.CompanyBaseDao;
import com.veldeza.common.dto.mapper.MapperEnrichments;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.company.ws.api.dto.OrderExportApiDto;
import com.veldeza.company.ws.api.dto.Order_headApiDto;
import com.veldeza.company.ws.api.dto.Order_rowApiDto;
import com.veldeza.company.ws.dto.mapper.OrderApiMapper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Gestisce tutte le conversioni e configurazioni necessarie alla esportazione degli ordini.
 *<p>
 * Gestisce sia la esportazione di dataset JSON che in formato CSV.
 *</p>
 */
public class ExportOrderConfig {
	private final Company company;
	/**
	 * SQL fragments joined with " and " in both the count and select queries; each fragment refers
	 * to a named parameter stored in args.
	 */
	private final List<String> conds = new ArrayList<>();
	private final Long offset;
	private final Long limit;
	/**
	 * Used as the CSV line terminator, and also as the text that is replaced by "," inside string
	 * values.
	 */
	private final String rowSep = System.lineSeparator();
	private final MapSqlParameterSource args=new MapSqlParameterSource();
	private final List<String> errorMsg = new ArrayList<>();
	private final String colSep;
	private final String format;
	private final boolean writeHeading;
	private final BeanInfo beanInfoHead ;
	private final BeanInfo beanInfoRow ;
	/**
	 * Maps tag id to label, built from the company settings. It serves two directions: requested
	 * labels become ids for filtering, and stored ids become labels on output.
	 */
	private final Map<String,String> mapTagsToLabel;
	private final ObjectMapper mapper = new ObjectMapper();
	MapperEnrichments<Order_head,Order_headApiDto> orderHeadEnrichmentsMapper;
	/**
	 * Decides whether a separator must precede the next JSON object or CSV line.
	 */
	private boolean firstOrderWritten;
	/**
	 * Holds a single empty row, so an order without rows still produces one CSV line with empty
	 * row columns.
	 */
	private final List<Order_rowApiDto> dummyRows;
	
	public ExportOrderConfig(Company company, JsonNode jbody) {
		// Sets tags_label on every mapped head. The lambda reads mapTagsToLabel, which is assigned
		// further down, but it only runs later when writeOrder maps an order.
		orderHeadEnrichmentsMapper = new MapperEnrichments<Order_head,Order_headApiDto>()
				.add((souce,destination)->{destination.setTags_label(buildTagsLabel(souce));});
		
		// Dates are serialized as ISO-8601 text instead of epoch numbers.
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.setDateFormat(new ISO8601DateFormat());
        
        firstOrderWritten = false;
        dummyRows = new ArrayList<>();
        dummyRows.add(new Order_rowApiDto());

		this.company = company;
		this.mapTagsToLabel = buildMapTagsToLabel(company);
		// Each element is read with asText. An empty array adds neither a parameter nor a
		// condition.
		if (jbody.has("code") && jbody.get("code").isArray()) {
			ArrayNode codeArr = (ArrayNode) jbody.get("code");
			List<String> codeList = new ArrayList<>();
			Iterator<JsonNode> queryIts = codeArr.iterator();
			while (queryIts.hasNext()) {
				JsonNode n = queryIts.next();
				codeList.add(n.asText());
			}
			if (codeList.size() > 0) {
				args.addValue("codes", codeList);
				conds.add("code in(:codes)");
			}

		}
		if (jbody.has("status") && jbody.get("status").isArray()) {
			ArrayNode statusArr = (ArrayNode) jbody.get("status");
			List<String> statusList = new ArrayList<>();
			Iterator<JsonNode> queryIts = statusArr.iterator();
			while (queryIts.hasNext()) {
				JsonNode n = queryIts.next();
				statusList.add(n.asText());
			}
			if (statusList.size() > 0) {
				args.addValue("statuses", statusList);
				conds.add("status in(:statuses)");
			}
		}
		// Each of these loops checks two spellings of one key and takes the first that is present.
		// The break runs even when that value fails the yyyy-mm-dd pattern, so the other spelling
		// is then not consulted.
		for (String key:new String[]{"startDate","start_date"}) {
			if(!jbody.has(key)) {
				continue;
			}
			String startDate = jbody.get(key).asText();
			if (startDate.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
				args.addValue("startDate",startDate);
				conds.add("date_order>=:startDate");
			}else {
				errorMsg.add("wrong startDate parameter format, should be yyyy-mm-dd");
			}
			break;
		}
		for (String key:new String[]{"endDate","end_date"}) {
			if(!jbody.has(key)) {
				continue;
			}
			String endDate = jbody.get(key).asText();
			if (endDate.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
				// The end of day is appended so the bound includes every order of that date.
				args.addValue("endDate",endDate+" 23:59:59");
				conds.add("date_order<=:endDate");
			}else {
				errorMsg.add("wrong endDate parameter format, should be yyyy-mm-dd");
			}
			break;
		}
		for (String key:new String[]{"startModified","start_modified"}) {
			if(!jbody.has(key)) {
				continue;
			}
			String startModified = jbody.get(key).asText();
			if (startModified.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
				args.addValue("startModified",startModified);
				conds.add("modified>=:startModified");
			}else {
				errorMsg.add("wrong startModified parameter format, should be yyyy-mm-dd");
			}
			break;
		}
		for (String key:new String[]{"endModified","end_modified"}) {
			if(!jbody.has(key)) {
				continue;
			}
			String endModified = jbody.get(key).asText();
			if (endModified.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
				args.addValue("endModified",endModified+" 23:59:59");
				conds.add("modified<=:endModified");
			}else {
				errorMsg.add("wrong endModified parameter format, should be yyyy-mm-dd");
			}
			break;
		}
		
		// Tags arrive as labels and are mapped back to every id carrying that label. Unknown
		// labels are dropped, and if none match, no tag condition is added at all.
		if (jbody.has("tags")) {
			JsonNode tags = jbody.withArray("tags");
			List<String> tagsToSearch = new ArrayList<>();
			for (int tagIndex = 0; tagIndex < tags.size(); tagIndex++) {
				String tag = tags.path(tagIndex).asText("");
				if (!"".equals(tag)) {
					mapTagsToLabel.entrySet()
						.forEach((e)->{
							if(e.getValue().equals(tag)) {
								tagsToSearch.add(e.getKey());
							}	
						});
				}
			}
			if (tagsToSearch.size() > 0) {
				List<String> cond = new ArrayList<>();
				for (int tagSearchIndex = 0; tagSearchIndex < tagsToSearch.size(); tagSearchIndex++) {
					String tag = tagsToSearch.get(tagSearchIndex);
					// Stored tags are kept as ";"-separated ids, so with ";" put before the stored
					// text the pattern "%;id;%" matches a whole id; for tag id 12 the value is "%;12;%". Each id
					// gets its own parameter name tag_0, tag_1, and the conditions are joined with
					// "or" in parentheses so they combine with "and" against the other filters.
					args.addValue("tag_" + tagSearchIndex, "%;" + tag + ";%");
					cond.add(" concat(';',tags) like :tag_" + tagSearchIndex);
				}
				conds.add("(" + Joiner.on(" or ").join(cond) + ")");
			}
		}
		if (jbody.has("offset")) {
			// A non-numeric or negative offset becomes 0 and records an error.
			if (!jbody.get("offset").isNumber() || jbody.get("offset").asLong()<0) {
				offset=0L;
				errorMsg.add("wrong offset parameter format, should be a integer number >= 0");
			}else {
				offset = jbody.get("offset").asLong() ;
			} 
		}else {
			offset=0L;
		}
		if (jbody.has("limit")) {
			// Any number is accepted here, including zero or negative values; only a non-numeric
			// value falls back to 1000. A limit of zero or less later produces no limit clause.
			if (!jbody.get("limit").isNumber()) {
				limit = 1000L ;
				errorMsg.add("wrong limit parameter format, should be a integer number");
			}else {
				limit =  jbody.get("limit").asLong();
			} 
		}else {
			limit= 1000L;
		}
		if(offset>0 && limit<0) {
			errorMsg.add("you can't specify offset > 0 an limit < 0, please set offset = 0 if limit < 0");
		}
		String colSepRead = ";";
		for (String key:new String[]{"columnSeparator","column_separator"}) {
			if(!jbody.has(key)) {
				continue;
			}
			// Accepts at most nine characters without spaces; otherwise ";" stays in use.
			if (jbody.get(key).asText().length()<10 && ! jbody.get(key).asText().contains(" ")) {
				colSepRead = jbody.get(key).asText() ;
			}else {
				errorMsg.add("columnSeparator parameter must have length<=10 and can't contain spaces");
			}
			break;
		}
		colSep=colSepRead;
		if (jbody.has("format")) {
			// Matching is case-insensitive. An unknown value falls back to json and records an
			// error.
			if(jbody.get("format").asText().equalsIgnoreCase("csv")) {
				format="csv";
			}else if(jbody.get("format").asText().equalsIgnoreCase("json")) {
				format="json";
			}else {
				format="json";
				errorMsg.add("unknow format: " + jbody.get("format").asText() + ", accepted values: json, csv");
			}
		}else {
			format="json";
		}
		boolean writeHeadingRead=true;
		for (String key:new String[]{"writeHeading","write_heading"}) {
			if(jbody.has(key)) {
				// Uses asBoolean, so any value Jackson does not read as true switches headings
				// off.
				writeHeadingRead=jbody.get(key).asBoolean();
				break;
			}
		}
		this.writeHeading=writeHeadingRead;
		try {
			// Introspection is done once here. The property order it returns drives both the
			// heading and the data columns, so both must skip the same property types.
			this.beanInfoHead = Introspector.getBeanInfo(Order_headApiDto.class);
			this.beanInfoRow  = Introspector.getBeanInfo(Order_rowApiDto.class);
		} catch (IntrospectionException ie) {
			throw new RuntimeException(ie);
		}
		
	}
	

	public List<String> getErrorMsg() {
		return errorMsg;
	}

	public MapSqlParameterSource getArgs() {
		return args;
	}

	/**
	 * Returns the same instance as getArgs.
	 */
	public MapSqlParameterSource buildSqlParameterSource() {
		return args;
	}

	/**
	 * The "where 1" lets every condition be appended with a leading " and ", whether or not there
	 * are any.
	 */
	public String getCountSql() {
		String whereCond = "";
		String extraSql = "";
		if (conds.size() > 0) {
			whereCond = " and " + String.join(" and ", conds);
		}
		return "select count(1) from " + company.getDb_sr_company() + ".order_head where 1 " + whereCond + extraSql;
	}

	public String getSelectOrderHeadSql() {
		String limitCond = "";
		String whereCond = "";
		if (conds.size() > 0) {
			whereCond = " and " + String.join(" and ", conds);
		}
		// Uses the "limit offset,count" form; for example, offset 20 and limit 50 give " limit
		// 20,50". A limit of zero or less exports every matching head.
		if (offset >= 0 && limit > 0) {
			limitCond = " limit " + offset + "," + limit;
		}
		return "select * from " + company.getDb_sr_company() + ".order_head where 1 " +
				whereCond + 
				limitCond;
	}

	/**
	 * Loads the rows of all given heads with one IN query and groups them by head id. A null or
	 * empty id list returns an empty map without querying. Heads without rows are absent from the
	 * map, so a lookup for them yields null.
	 */
	public Map<Long, List<Order_row>> getOrderRowsMap(CompanyBaseDao dbDao, List<Long> ohIds)
			throws BaseException {
		if (ohIds == null || ohIds.size() == 0) {
			return new HashMap<>();
		}
		MapSqlParameterSource orderRowArgs = new MapSqlParameterSource();
		orderRowArgs.addValue("oh_ids", ohIds);
		List<Order_row> ors = dbDao
				.getQueryItems("select * from " + company.getDb_sr_company()
						+ ".order_row where order_head in(:oh_ids)", Order_row.class, orderRowArgs);
		return ors.stream()
				.collect(Collectors.groupingBy(Order_row::getOrder_head));
	}


	public boolean isCsv() {
		return format.equals("csv");
	}


	/**
	 * For CSV with headings on, writes an optional paging line when limit > 0, then the head
	 * property names prefixed "h." and the row property names prefixed "r.". CSV without headings
	 * writes nothing. JSON opens the object and its orders array.
	 */
	public void writeHeader(Writer writer) throws IOException {
		if(isCsv() && writeHeading) {
			String heading="";
			if(limit>0) {
				heading+="offset=" + offset +", limit="+limit+
						rowSep;
			}
			int i=0;
			for(PropertyDescriptor propertyDesc:beanInfoHead.getPropertyDescriptors()) {
				if(propertyDesc.getPropertyType().getName().startsWith("com.fasterxml.jackson.databind.JsonNode")
						||
						propertyDesc.getPropertyType().getName().startsWith("java.lang.Class")
						) {
					continue;
				}
				// Only the first head column goes without a separator. Row columns always get one,
				// because head columns precede them.
				heading+=(i==0?"":colSep)+"h."+propertyDesc.getName();
				i++;
			}
			for(PropertyDescriptor propertyDesc:beanInfoRow.getPropertyDescriptors()) {
				if(propertyDesc.getPropertyType().getName().startsWith("com.fasterxml.jackson.databind.JsonNode")
						||
						propertyDesc.getPropertyType().getName().startsWith("java.lang.Class")
						) {
					continue;
				}
				heading+=colSep+"r."+propertyDesc.getName();
			}
			writer.write(heading+rowSep);	
		}else if(!isCsv()) {
			writer.write("{");
			writer.write("\"orders\":[");
		}
	}


	/**
	 * Closes the orders array and appends totalCount, offset and limit. CSV output has no footer.
	 */
	public void writeFooter(Writer writer, Long totalCount) throws IOException {
		if(isCsv()) {
			return;
		}
		writer.write("],\"totalCount\":");
		writer.write(totalCount.toString());
		writer.write(",\"offset\":");
		writer.write(this.offset.toString());
		writer.write(",\"limit\":");
		writer.write(this.limit.toString());
		writer.write("}");
		
	}


	/**
	 * The consumer writes the whole export onto the servlet stream. The try-with-resources block
	 * closes that stream after the response buffer and stream are flushed.
	 */
	public void writeOnResponseOutputstream(HttpServletResponse response, Consumer<OutputStream> writerConsumer)
			throws IOException {
		try (ServletOutputStream servletOutputStream = response.getOutputStream();){
			if(isCsv()) {
				response.setContentType("application/csv;charset=UTF-8");
				response.setStatus(HttpServletResponse.SC_OK);
		        response.addHeader("Content-Disposition", "attachment; filename=\"orders.csv\"");
			}else {
				 response.setContentType("application/json;charset=UTF-8");
				 response.setStatus(HttpServletResponse.SC_OK);
			     response.addHeader("Content-Disposition", "attachment; filename=\"orders.json\"");
			}
			writerConsumer.accept(servletOutputStream);
			response.flushBuffer();
			servletOutputStream.flush();
		}
	}

	/**
	 * Maps the head with its rows, or with null when none were loaded, and applies the tags
	 * enrichment. Checked exceptions are wrapped in RuntimeException.
	 */
	public void writeOrder(Writer writer, Order_head oh, Map<Long, List<Order_row>> orderRowMap) {
		OrderExportApiDto orderExportApiDto = OrderApiMapper.INSTANCE.mapOrderExportApi(oh,orderRowMap.get(oh.getId()),orderHeadEnrichmentsMapper); 
		if(isCsv()) {
			try {
				writeOrderAsCsv(writer,orderExportApiDto);
			} catch (IOException jpe) {
				throw new RuntimeException(jpe);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}else {
			try {
				writeOrderAsJson(writer,orderExportApiDto);
			} catch (JsonProcessingException jpe) {
				throw new RuntimeException(jpe);
			} catch (IOException jpe) {
				throw new RuntimeException(jpe);
			}
		}
	}
	private void writeOrderAsJson(Writer writer, OrderExportApiDto orderExportApiDto) throws JsonProcessingException, IOException {
		// Puts a comma before every object except the first, so the array stays valid JSON.
		if(! firstOrderWritten ) {
			firstOrderWritten=true;
		}else {
			writer.write(",");
		}
		writer.write(mapper.writeValueAsString(orderExportApiDto));
		
	}
	
	/**
	 * Splits the stored ids on ";", drops empty pieces and ids without a label, and wraps the
	 * result in ";". With ids "3;7", where 3 is labelled Red and 7 is unknown, the result is
	 * ";Red;". When no labels remain, it returns "".
	 */
	private String buildTagsLabel(Order_head oh) {
		String tags = Strings.nullToEmpty(oh.getTags());
		List<String> listLabels = Splitter.on(";")
				.splitToList(tags)
				.stream()
				.filter(Predicates.not(s->Strings.isNullOrEmpty(s)))
				.map(key->mapTagsToLabel.get(key))
				.filter(Predicates.not(s->Strings.isNullOrEmpty(s)))
				.collect(Collectors.toList());
		String tags_label;
		if (listLabels.isEmpty()) {
			tags_label = "";
		} else {
			tags_label = ";" + Joiner.on(";").join(listLabels) + ";";
		}
		return tags_label;
	}
	
	private void writeOrderAsCsv(Writer writer, OrderExportApiDto orderExportApiDto)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
		// Rewrites string values so they cannot break the CSV layout. The line separator becomes
		// ",", stray CR or LF become spaces, and double spaces are collapsed in a single pass. The
		// column separator becomes a space, so "a;b" with ";" turns into "a b".
		Function<String,String> sanitizeColumn = (Function<String,String>)s->s
				.replace(rowSep,",")
				.replace("\r"," ")
				.replace("\n"," ")
				.replaceAll("  "," ")
				.replace(colSep," ");
		
		int i=0;
		StringBuilder sb = new StringBuilder();
		for(PropertyDescriptor propertyDesc:beanInfoHead.getPropertyDescriptors()) {
			if(
					propertyDesc.getPropertyType().getName().startsWith("com.fasterxml.jackson.databind.JsonNode")
					||
					propertyDesc.getPropertyType().getName().startsWith("java.lang.Class")
					) {
				continue;
			}
			Object value = propertyDesc.getReadMethod().invoke(orderExportApiDto.getHead());
			// Null head values become empty columns. Non-string values are written through
			// toString without sanitizing.
			if(value== null) {
				value="";
			}
			if(i!=0) {
				sb.append(colSep);
			}
			if(value instanceof String) {
				sb.append(sanitizeColumn.apply(value.toString()));
			}else {
				sb.append(value.toString());
			}
			i++;
		}
		List<Order_rowApiDto> rows = null;
		if(CollectionUtils.isNotEmpty(orderExportApiDto.getRows())) {
			rows = orderExportApiDto.getRows();
		}else {
			rows = dummyRows;
		}
		String head = sb.toString();
		// Every row line repeats all the head columns, so an order with three rows yields three
		// lines.
		for(Order_rowApiDto or:rows) {
			// A line break precedes every line except the very first of the export, so the file
			// has no trailing separator.
			if(! firstOrderWritten ) {
				firstOrderWritten=true;
			}else {
				writer.write(rowSep);
			}
			writer.write(head);
			for(PropertyDescriptor propertyDesc:beanInfoRow.getPropertyDescriptors()) {
				if(propertyDesc.getPropertyType().getName().startsWith("com.fasterxml.jackson.databind.JsonNode")
						||
						propertyDesc.getPropertyType().getName().startsWith("java.lang.Class")
						) {
					continue;
				}
				// Applies the same rewriting as sanitizeColumn. A null value still writes the
				// separator and leaves the column empty.
				Object value = propertyDesc.getReadMethod().invoke(or);
				writer.write(colSep);
				if(value!=null) {
					if(value instanceof String) {
						writer.write(
								value.toString()
								.replace(rowSep,",")
								.replace("\r"," ")
								.replace("\n"," ")
								.replaceAll("  "," ")
								.replace(colSep," "));
					}else {
						writer.write(value.toString());
					}
				}
				
			}
		}
		
	}

	/**
	 * Walks setting.tags for nodes with key "tag-list", then their children with key
	 * "tag-definition", then the objects in each value array, collecting id and label. A repeated
	 * id makes Collectors.toMap throw IllegalStateException.
	 */
	private static Map<String, String> buildMapTagsToLabel(Company company) {
		Map<String, String> mapTagsToLabel = StreamSupport.stream(company.getSetting().path("tags").spliterator(), false)
				.filter(n -> n.path("key").asText("").equals("tag-list"))
				.flatMap(n -> StreamSupport.stream(n.withArray("children").spliterator(), false))
				.filter(n -> n.path("key").asText("").equals("tag-definition"))
				.flatMap(n -> StreamSupport.stream(n.withArray("value").spliterator(), false))
				.collect(Collectors.toMap(node -> node.path("id").asText(""), node -> node.path("label").asText("")));
		return mapTagsToLabel;
	}
	
	
}
