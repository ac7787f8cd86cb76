package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.catalog.download.CatalogFeedException;
import com.veldeza.catalog.download.CatalogFeedInfo;
import com.veldeza.catalog.download.CatalogFeedProvider;
import com.veldeza.catalog.download.CatalogFeedProviderImpl;
import com.veldeza.catalog.enums.SecurityProtocolEnum;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.catalog.CatalogUtils;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.company.Shop;
import com.veldeza.common.model.db.company.Shop_catalog;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.template.controller.ShopTemplate;
import com.veldeza.company.ws.api.utils.JwtService;
import com.veldeza.company.ws.dao.CatalogDAO;
import com.veldeza.company.ws.dao.Shop_catalogDAO;
import com.veldeza.company.ws.service.CatalogService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.ShopDAO;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * REST endpoints for custom catalog mapping, catalog shops, similar shops and shop settings copying,
 * together with the CSV reading helper they use.
 */
@RestController
@RequestMapping("/catalog")
public class CatalogController
{
	@Autowired private SessionManager session;

	@Autowired private WebCommonUtils commonUtils;

	@Autowired private CatalogDAO catalogDAO;
	@Autowired private Shop_catalogDAO shop_catalogDAO;
	@Autowired private ShopDAO shopDAO;
	@Autowired private SettingDAO settingDAO;

	@Autowired private CatalogService catalogService;

	@Autowired private JwtService jwtService;

	@PostMapping(value="/custom")
	public Object getCustomMapping(@RequestBody Catalog catalog, @RequestParam (value="fields_map", required = false) String fieldsMapStr) throws WebBaseException
	{
		Response	res = new Response<>(); res.setSuccess(false);

		if (session.isLogged())
		{
			if (commonUtils.checkPermission("pre_sales"))
			{
				JsonNode definitionCheck = catalog.getDefinition();
				JsonNode setting = catalog.getSetting();

				if (definitionCheck != null && definitionCheck.get("statements") instanceof ArrayNode && ((ArrayNode) definitionCheck.get("statements")).size() > 0)
				{
					if (catalog.getCode().equals("SCABOO_COMPARATOR"))
						((ObjectNode) setting).put("catalog-url", setting.get("catalog-url").asText()
								.replace("https://www.", "").replace("http://www.", "")
								.replace("https://", "").replace("http://", ""));

					catalog.setDefinition(CatalogUtils.fillCatalogDefinition(definitionCheck.toString(), catalog));
					ObjectNode	definition = catalog.getDefinition();


					String url = definition.get("statements").get(0).get("url").asText();

					String username = definition.get("statements").get(0).has("username") ? definition.get("statements").get(0).get("username").asText() : "";
					String password = definition.get("statements").get(0).has("password") ? definition.get("statements").get(0).get("password").asText() : "";

					String securityProtocol = (definition.get("statements").get(0).has("url_options") && definition.get("statements").get(0).get("url_options").has("security_protocol")) ? definition.get("statements").get(0).get("url_options").get("security_protocol").asText():"";

					SecurityProtocolEnum security = SecurityProtocolEnum.fromField(securityProtocol);

					String separator = definition.get("statements").get(0).get("fields_separator").asText();
					String text_qualifier = definition.get("statements").get(0).get("text_qualifier").asText();
					String rowDelimiter = definition.get("statements").get(0).get("rows_separator").asText()
							.replaceAll("\\\\n", "\n")
							.replaceAll("\\\\r", "\r")
							.replaceAll("\\\\t", "\t");
					String charset = definition.get("statements").get(0).get("encoding").asText();
					int skiRows = definition.get("statements").get(0).get("skip_rows").asInt();

					JsonNode	_fieldsMap = null;

					if (fieldsMapStr != null)
						try
						{
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							_fieldsMap = mapper.readValue(fieldsMapStr, JsonNode.class);
						}
						catch (Exception e)
						{
							_fieldsMap = null;
						}

					final JsonNode fieldsMap = _fieldsMap;


					// Credentials are embedded in the URL; quoted so that '$' or '\' in them are taken literally
					if (!username.equals("") && !password.equals(""))
						url = url.replaceAll("^(ht|f)tp(s)?://", "$1tp$2://" + Matcher.quoteReplacement(username + ":" + password + "@"));


					if ((url.indexOf("?") > 0) && url.contains("sr_company_ws"))
					{
						IAccount	me = session.getAccount();
						String		apiKey = "";

						if (me != null && me.getTokens() != null && me.getTokens().has("values") && me.getTokens().get("values").isArray())
						{
							ArrayNode	tokens = (ArrayNode)me.getTokens().get("values");
							JsonNode	token = null;

							for (JsonNode n: tokens)
								if (n.has("context") && n.get("context").asText().equals("api"))
								{
									token = n;

									break;
								}

							if (token != null)
								apiKey = token.get("token").asText();
						}

						int idx = url.indexOf("?");

						String	baseUrl = url.substring(0, idx);
						String queryString = url.substring(url.indexOf("?") + 1);


						queryString = queryString.replace("/", "%2F").replace(":", "%3A").replace("?", "%3F");

						if (!apiKey.equals(""))
						{
							queryString = queryString.replace("__api_key__", apiKey);
							baseUrl = baseUrl.replace("__api_key__", apiKey);
						}

						url = baseUrl + "?" + queryString;
					}


					HashMap<String, Object>	root = new HashMap<String, Object>();

					Consumer<InputStream> readCsvConfigWithLibConsumer = (InputStream in)->
					{
						try
						{
							root.put("map", readCsvConfigWithLib(in, separator, rowDelimiter, text_qualifier, skiRows, charset, fieldsMap));

						}
						catch (IOException ioe)
						{
							throw new RuntimeException(ioe);
						}
					};

					final String token = SecurityProtocolEnum.bearer_rest.equals(security) ?
							jwtService.buildTrustedTokenSystem(session.getAccount()).getToken() : null;

					try
					{
						CatalogFeedInfo catalogFeedInfo = CatalogFeedProvider.build(url, username, password, token);
						CatalogFeedProviderImpl feedProvider = new CatalogFeedProviderImpl();
						feedProvider.readCatalogFeedAsInputStream(catalogFeedInfo, readCsvConfigWithLibConsumer);
					}
					catch (CatalogFeedException e)
					{
						Map<String, Object> args = new HashMap<>();
						args.put("responseCode", e.getResponseCode());
						args.put("responseMessage", e.getResponseMessage());
						if (Strings.isNullOrEmpty(e.getResponseCode())){
							throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
						}
						throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
					}
					catch (Exception e){
						Map<String, Object> args = new HashMap<>();
						args.put("responseCode", "N/A");
						args.put("responseMessage", "N/A");
						throw new WebBaseException(HttpStatus.OK, "ERROR_DOWNLOADING_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", "", e, args);
					}
					try
					{
						try
						{
							BeanInfo beanInfo = Introspector.getBeanInfo(Product.class);
							List<PropertyDescriptor> descriptors = Arrays.asList(beanInfo.getPropertyDescriptors());

							List<String> fields = new ArrayList<>();
							List<String> ef = new ArrayList<>(); // Excluded Fields
							List<String> naef = new ArrayList<>(); // Non Admin Excluded Fields
							List<String> mandatoryFields = new ArrayList<>();


							// Mandatory fields
							try
							{
								JsonNode mandatory = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-settings-mandatoryfields");

								for (JsonNode field: mandatory.get("allowedValues"))
									mandatoryFields.add(field.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-settings-mandatoryfields\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							// Excluded fields
							try
							{
								JsonNode excludedFields = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-custom-settings-excludedfields");

								for (JsonNode efValue: excludedFields.get("allowedValues"))
									ef.add(efValue.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-custom-settings-excludedfields\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							// Non Admin Excluded fields
							try
							{
								JsonNode nonAdminExcludedFields = CommonUtils.searchSettingForEntity(settingDAO.getSetting("pre-sales-catalog", "meta_template").getSetting().get("children"), "pre-sales-catalog-custom-settings-excludedfields-nonadmin");

								for (JsonNode naefValue: nonAdminExcludedFields.get("allowedValues"))
									naef.add(naefValue.get("value").asText());
							}
							catch (Exception e)
							{
								String message = "Unable to read \"pre-sales-catalog-custom-settings-excludedfields-nonadmin\" from DB: " + e.getLocalizedMessage();

								commonUtils.sendAdminNotificationEmail("WARN", message, message, e);
							}


							for (PropertyDescriptor descriptor: descriptors)
							{
								String name = descriptor.getName();

								if
								(
										(!ef.contains(name) && !naef.contains(name)) // All Fields
										|| (naef.contains(name) && commonUtils.isAdmin()) // Non Admin Excluded fields
								)
									fields.add(name);
							}

							fields.add("catalog_category_all");
							fields.add("url_image_all");

							root.put("fields", fields);
							root.put("mandatory_fields", mandatoryFields);

							res.setSuccess(true);
							res.setRoot(root);
						}
						catch (Exception e)
						{
							throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DOWNLOAD_CUSTOM_CATALOG_FILE", "sr_company_ws.error.account", e.getLocalizedMessage(), e);
						}
					}
					catch (Throwable e)
					{
						throw e;
					}
				}

				return new ResponseEntity<Response>(res, HttpStatus.OK);
			}
			else
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");
		}
		else
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

	}

	public static void main(String[] args) throws Exception
	{
		String separator = ";";
		String rowDelimiter = "\n";
		String text_qualifier = "\"";
		int skipRows = 1;
		String charset = "UTF-8";
		JsonNode fieldMap = new ObjectMapper().createObjectNode();

		try (InputStream is = Files.newInputStream(Paths.get("C:\\Users\\demo\\Downloads", "export.csv")))
		{
			List<Map<String, Object>> res =
					new CatalogController().readCsvConfigWithLib(is, separator, rowDelimiter, text_qualifier, skipRows, charset, fieldMap);

			System.out.println(res);
		}
	}

	private List<Map<String, Object>> readCsvConfigWithLib(InputStream input, String _separator, String _rowDelimiter, String text_qualifier, int skipRows, String charset, JsonNode _fieldMap) throws IOException
	{
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		final String rowDelimiter;

		if (_rowDelimiter == null || "".equalsIgnoreCase(_rowDelimiter))
			rowDelimiter = "\r\n";
		else
			rowDelimiter = _rowDelimiter
					.replaceAll("\\\\n", "\n")
					.replaceAll("\\\\r", "\r")
					.replaceAll("\\\\t", "\t");

		if (_separator == null)
		{
			throw new IllegalArgumentException("Separator cannot be null");
		}

		final String separator = _separator.replaceAll("\\\\t", "\t");

		final Character quoteChar = (text_qualifier!=null && !text_qualifier.equals(""))?text_qualifier.charAt(0):'\ufffe';

		CsvPreference PREFERENCES = new CsvPreference.Builder(quoteChar, separator.charAt(0), rowDelimiter).surroundingSpacesNeedQuotes(false).build();


		String[] hs = null;

		if (_fieldMap != null)
		{
			List<String> list = new ArrayList<String>();
			_fieldMap.fieldNames().forEachRemaining(list::add);

			if (list.size() > 0)
			{
				hs = new String[list.size()];
				hs = list.toArray(hs);
			}
		}

		final String[] headers = hs;

		try (BOMInputStream bOMInputStream = new BOMInputStream(input))
		{
			ByteOrderMark bom = bOMInputStream.getBOM();
			String charsetName = bom == null ? charset : bom.getCharsetName();
			try (InputStreamReader reader = new InputStreamReader(bOMInputStream, charsetName);
					ICsvMapReader mapReader = new CsvMapReader(reader, PREFERENCES);)
			{

				String[] csvHeaders = mapReader.getHeader(true);

				if (skipRows == 0)
					for (int i = 0; i < csvHeaders.length; i++)
						csvHeaders[i] = "col" + (i + 1);

				if (headers != null && headers.length > 0)
				{
					if (headers.length == csvHeaders.length)
						csvHeaders = headers;
					else
						for (int i = 0; i < csvHeaders.length && i < headers.length; i++)
							csvHeaders[i] = headers[i];
				}

				/*
				 * All Optional
				 */
				List<CellProcessor> processors = new ArrayList<CellProcessor>();
				Map<String, Integer> map = new HashMap<String, Integer>();

				int l = 0;

				for (String header : csvHeaders)
				{
					processors.add(new org.supercsv.cellprocessor.Optional());

					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("name", header);
					item.put("values", new ArrayList<String>());

					data.add(item);

					map.put(header, l);

					l++;
				}

				final CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);

				Map<String, Object> row;

				int i = 0;

				try
				{
					while((row = mapReader.read(csvHeaders, aprocessors)) != null) {

						for (String key : row.keySet())
						{
							List<String> values = (List<String>) data.get(map.get(key)).get("values");

							if (row.get(key) != null && !row.get(key).toString().equalsIgnoreCase("") && values.size() < 10)
								values.add(row.get(key).toString());
						}

						/*
						 * Stop once every column has 10 sample values
						 */
						boolean breakable = true;

						for (Map<String, Object> item : data)
						{
							List<String> values = (List<String>) item.get("values");

							if (values.size() < 10)
							{
								breakable = false;

								break;
							}
						}

						if (breakable)
							break;

						if ((i > 200))
							break;

						i++;
					}
				}
				catch (SuperCsvException sve)
				{
					throw new RuntimeException("Problem parsing csv row " + i + " with context: " + sve.getCsvContext(), sve);
				}
				catch (RuntimeException re)
				{
					throw new RuntimeException("Problem parsing csv row " + i, re);
				}
				catch (IOException ioe)
				{
					throw new RuntimeException("Problem parsing csv row " + i, ioe);
				}
			}
		}

		return data;
	}

	@GetMapping(value = "/{id}/shops")
	public Object getCatalogShops(@PathVariable Long id, Pagination pagination) throws WebBaseException
	{
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Response res = new Response<>();
		res.setSuccess(true);

		List<Map<String, Object>> data = catalogService.getCatalogShops(id, pagination);

		if (Anonymizer.isAnonymizationEnabled(session))
			data.forEach(row->
			{
				String marketplace_name = (String) row.get("marketplace_name");
				String account_id = Anonymizer.maskSensitiveInformationAsEmail(row.get("account_id"));
				String country = (String) row.get("country");

				String description = marketplace_name + " - " + account_id + " - " + country;

				row.put("description", description);
			});

		res.setRoot(data);
		res.setPagination(pagination);

		return new ResponseEntity<Response>(res, HttpStatus.OK);
	}

	@GetMapping(value = "/shop/{id}/similar")
	public ResponseEntity<Response<List<ShopTemplate>>> getSimilarShops(@PathVariable Long id, Pagination pagination, @RequestParam (value="projections", required = false) List<String> projections) throws WebBaseException
	{
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		Response<List<ShopTemplate>> res = new Response<>(); res.setSuccess(false);

		res.setSuccess(true);

		List<ShopTemplate> similarShops = catalogDAO.getSimilarShops(id, pagination);

		if (commonUtils.isAdmin())
		{
			Shop_catalog shopCatalog = shop_catalogDAO.getShop_catalog(id);

			Shop shop = shopDAO.getShop(shopCatalog.getShop());

			List<ShopTemplate> remoteSimilarShops = catalogDAO.getRemoteSimilarShops(shop.getChannel());

			remoteSimilarShops.forEach(st->st.setLocal(false));
			remoteSimilarShops.forEach(st->st.setDescription("(Only Admin) " + st.getDescription()));

			similarShops.addAll(remoteSimilarShops);
		}

		res.setRoot(similarShops);

		res.setPagination(pagination);

		return new ResponseEntity<Response<List<ShopTemplate>>>(res, HttpStatus.OK);
	}

	@PostMapping(value = "/shop/{id}/copy")
	public Object copyShopSettings(@PathVariable Long id, @RequestParam (value="shop_catalog", required = true) Long from, @RequestParam (value = "local", required = false, defaultValue = "true") boolean local, @RequestParam(value = "types", required = true) List<String> types) throws WebBaseException
	{
		/*
		 * Checks
		 */
		if (!session.isLogged())
			throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");

		if (!commonUtils.checkPermission("pre_sales"))
			throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

		ObjectNode out;

		if (local)
		{
			out = copyShopSettingsFromLocalCompany(id, from, types);
		}
		else
		{
			if (!commonUtils.isAdmin())
				throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account");

			out = copyShopSettingsFromRemoteCompany(id, from, types);
		}

		Response<ObjectNode> res = new Response<>(); res.setRoot(out); res.setSuccess(true);

		return new ResponseEntity<Response<ObjectNode>>(res, HttpStatus.OK);
	}

}
