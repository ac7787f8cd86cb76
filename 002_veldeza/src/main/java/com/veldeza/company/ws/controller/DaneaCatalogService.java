/*
 * Imports an uploaded product catalog XML into a CSV catalog file kept in a per-company data
 * repository, and stores product images next to it. The XML is unmarshalled with JAXB and each
 * product is flattened into a property map by reflection. In incremental mode those maps are
 * merged with the rows of the existing CSV. The result is written to a local temporary file,
 * re-read as a parse check, uploaded as a sibling ".tmp" entry, checked again, and only then
 * swapped in for the live file; the source XML is archived last. A failure inside the main try
 * block copies the upload into an error folder before the exception is rethrown, and one shared
 * column list drives both writing and reading.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Catalog;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.company.data.repository.CompanyDataFile;
import com.veldeza.company.data.repository.CompanyDataRepository;
import com.veldeza.company.data.repository.CompanyDataRepositorySupplier;
import com.veldeza.company.ws.danea.model.EasyfattProducts;
import com.veldeza.company.ws.danea.model.ProductType;
import com.veldeza.company.ws.danea.model.VariantType;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Spring service that fetches the company's repository from the company settings on each call, so
 * the only state shared between calls is the column list.
 */
@Service
public class DaneaCatalogService {

	/**
	 * Prefix of the URL returned by getImageSendUrl; a default applies when the property is
	 * absent.
	 */
	@Value("${system.baseUrl:https://app.vendor.example/company_ws}")
	private String systemBaseUrl;
	
	@Autowired
	private WebCommonUtils commonUtils;

	@Autowired
	private CompanyDataRepositorySupplier companyDataRepositorySupplier;

	@Autowired
	private SettingDAO settingDAO;

	/**
	 * Used by Spring, which then fills the annotated fields.
	 */
	public DaneaCatalogService() {
	}

	/**
	 * Wires the same four collaborators by hand instead of through injection.
	 */
	public DaneaCatalogService(
			String systemBaseUrl,
			WebCommonUtils commonUtils,
			CompanyDataRepositorySupplier companyDataRepositorySupplier,
			SettingDAO settingDAO) {
		this.systemBaseUrl = systemBaseUrl;
		this.commonUtils = commonUtils;
		this.companyDataRepositorySupplier = companyDataRepositorySupplier;
		this.settingDAO = settingDAO;
	}

	private static final Logger logger = LoggerFactory.getLogger(DaneaCatalogService.class);

	/**
	 * Builds the image upload URL from the catalog's "key" setting. For company id 7 and key abc,
	 * the result is systemBaseUrl followed by /catalog/danea/7/abc. A missing or empty key throws
	 * IllegalStateException.
	 */
	public String getImageSendUrl(Company company, Catalog catalog) {
		JsonNode setting = catalog.getSetting();
		final String uuid = setting.path("key").asText("");
		if (Strings.isNullOrEmpty(uuid)) {
			throw new IllegalStateException("For catalog  " + catalog.getId() + " not found key into setting");
		}
		final String imageUrl = "/catalog/danea/" + company.getId() + "/" + uuid;
		return systemBaseUrl + imageUrl;
	}

	/**
	 * Save Danea catalog
	 */
	public void saveDaneaCatalog(DaneaUpload daneaUpload, Company company, Catalog catalog) {
		// These checks run before the try block, so a failure here throws without copying the
		// upload to the error folder. Only names ending in .xml, in any letter case, pass.
		Preconditions.checkNotNull(catalog);
		Preconditions.checkNotNull(catalog.getId());
		Preconditions.checkArgument(
				FilenameUtils.getExtension(daneaUpload.getOriginalFilename()).equalsIgnoreCase("xml"));

		JsonNode setting = catalog.getSetting();
		// path() returns a missing node for an absent key, so asText("") turns both an absent and
		// an empty setting into the IllegalStateException below.
		final String baseDirName = setting.path("catalog-path").asText("");
		if (Strings.isNullOrEmpty(baseDirName)) {
			throw new IllegalStateException("Catalog " + catalog.getId() + " settings dosen't contains catalog-path");
		}
		final CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(company.getSetting());

		// Repository path of the live CSV; its ".tmp" sibling is derived from this path later.
		final String _outputFile = setting.path("catalog-url").asText();
		if (Strings.isNullOrEmpty(_outputFile)) {
			throw new IllegalStateException("Catalog " + catalog.getId() + " settings dosen't contains catalog-url");
		}
		final CompanyDataFile outputFile = companyDataRepository.getCompanyDataFile(_outputFile);

		Path tempFile = null;
		try {

			// read and parse the xml
			JAXBContext jaxbContext = JAXBContext.newInstance(EasyfattProducts.class);
			// The upload is parsed through its own stream; a new stream is opened later to archive
			// the same XML.
			Unmarshaller marshaller = jaxbContext.createUnmarshaller();

			EasyfattProducts danea = null;
			try (InputStream is = daneaUpload.createNewInputStream()) {
				danea = (EasyfattProducts) marshaller.unmarshal(is);
			}
			Preconditions.checkNotNull(danea);
			// ProductType bean property names become the keys of each product map, so only columns
			// whose names match a property receive values.
			BeanInfo beanInfo = Introspector.getBeanInfo(ProductType.class);
			List<PropertyDescriptor> descriptors = Arrays.asList(beanInfo.getPropertyDescriptors());
			List<String> columns = calculateColumns();

			// transform product in map
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			// Switching on a null mode throws NullPointerException, which the RuntimeException
			// handler below treats like any other failure.
			switch (danea.getMode()) {
			case "full":
			default: {
				// full mode (and any unknown mode): the catalog is rebuilt from the uploaded products

				for (ProductType product : danea.getProducts().getProduct()) {

					data.add(getDaneaProductValues(product, descriptors));

				}
				break;
			}
			case "incremental": {
				// products to add/update in incremental mode
				Map<String, Map<String, Object>> upsert = new HashMap<String, Map<String, Object>>();
				// Codes are compared in lower case; when the XML lists a code twice, the first
				// entry wins and later ones are skipped.
				for (ProductType product : danea.getUpdatedProducts().getProduct()) {
					String key = product.getCode().toLowerCase();
					if (upsert.containsKey(key)) {
						logger.debug("Product {} to update already presents in XML danea catalog", product.getCode());
						continue;
					}
					upsert.put(key, getDaneaProductValues(product, descriptors));
				}

				// products to delete in incremental mode
				Set<String> delete = new HashSet<String>();
				// Deletions may arrive as whole product elements, as bare codes, or both; all of
				// them are lower-cased into one set.
				if (danea.getDeletedProducts() != null) {
					for (ProductType product : danea.getDeletedProducts().getProduct()) {
						delete.add(product.getCode().toLowerCase());
					}
					if (danea.getDeletedProducts().getCode() != null) {
						delete.addAll(danea.getDeletedProducts().getCode().stream().map(String::toLowerCase)
								.collect(Collectors.toList()));
					}
				}

				// incremental mode needs an existing CSV catalog
				if (!outputFile.exists()) {
					// This throws before anything is written, so the live CSV stays untouched.
					throw new RuntimeException("The first danea import must be with mode Full");
				}

				// read current CSV Catalog
				List<Map<String, Object>> tmp = readDaneaCSV(columns, outputFile);

				// Merge CSV file with incremental change
				Map<String, Map<String, Object>> currentItems = new HashMap<String, Map<String, Object>>();
				// Existing rows whose code is in the delete set are dropped; for duplicate codes
				// inside the CSV, the later row replaces the earlier one.
				tmp.forEach(o -> {
					String code = ((String) o.get("code")).toLowerCase();
					if (delete.contains(code)) {
						// item must be deleted
						logger.debug("{} removed", code);
						return;
					}
					if (currentItems.containsKey(code)) {
						logger.debug("Product {} to update already presents in CSV danea catalog", code);
					}
					currentItems.put(code, o);
				});

				// Upserts are applied after deletion, so a code that is both deleted and updated
				// ends up present. Example: CSV rows A and B, delete b, update a and c gives the
				// new A and C.
				for (String key : upsert.keySet()) {
					if (currentItems.containsKey(key)) {
						// updated
						logger.debug("{} updated", key);
					} else {
						// inserted
						logger.debug("{} inserted", key);
					}
					currentItems.put(key, upsert.get(key));
				}
				// Row order follows HashMap iteration, not the order of the previous CSV.
				data = new ArrayList<>(currentItems.values());

			}
			}

			// write the produced file into a temporary local file
			tempFile = Files.createTempFile("Danea_catalog_" + company.getId() + "_" + catalog.getId() + "_", ".csv.tmp");
			// Writing locally first leaves the repository file unchanged until a complete CSV
			// exists.
			logger.info("Danea temporary write catalog file {}", tempFile.toAbsolutePath().toString());
			writeDaneaCSV(columns, data, tempFile.toAbsolutePath().toString());
			try {
				logger.info("check if produced danea file is corrupted");
				// Re-reading the written file with the same column list shows it parses before
				// anything is uploaded.
				checkIfFileIsCorrupted(columns, tempFile);
				logger.info("produced danea file is ok");
			} catch (Exception e) {
				throw new RuntimeException("error while checking if produced file is corrupted", e);
			}

			// upload the file as a temporary file
			CompanyDataFile _outputFileTemp = companyDataRepository.getCompanyDataFile(_outputFile + ".tmp");
			// A .tmp entry left over from an earlier attempt is removed before the new upload.
			if (_outputFileTemp.exists())
				_outputFileTemp.delete();
			logger.info("uploading tempFile {} to company data repository as temporary file: {}", tempFile,
					_outputFileTemp.getPath());
			_outputFileTemp.createOrReplace(tempFile);
			logger.info("uploaded tempFile {} to company data repository as temporary file: {}", tempFile,
					_outputFileTemp.getPath());
			try {
				logger.info("check if uploaded temporary file {} is corrupted", _outputFileTemp);
				// The file is checked again after upload, so a transfer that altered the content
				// stops the import before the live file is replaced.
				checkIfFileIsCorrupted(columns, _outputFileTemp);
				logger.info("uploaded temporary file {} is ok", _outputFileTemp);
			} catch (Exception e) {
				throw new RuntimeException("error while checking if uploaded temporary file is corrupted", e);
			}

			try {
				logger.info("on company data repository replace {} content with {}", outputFile, _outputFileTemp);
				// The live file is replaced only once both checks pass. A failure to delete the
				// .tmp entry afterwards is logged but does not fail the import.
				outputFile.replaceWith(_outputFileTemp);
				logger.info("on company data repository replaced {} content with {}", outputFile, _outputFileTemp);
				try {
					_outputFileTemp.delete();
				} catch (Exception e) {
					logger.error("error while deleting company data repository file {}", _outputFileTemp, e);
				}
			} catch (Exception e) {
				throw new RuntimeException("error while checking if uploaded temporary file is corrupted", e);
			}

			// keep a copy of the source xml
			CompanyDataFile companyDataFile = companyDataRepository.resolveCompanyDataFile(baseDirName,
					"danea_catalog_" + catalog.getId() + "_" + danea.getMode() + ".xml");
			// The XML is archived only after the CSV swap succeeds. It goes under the catalog
			// path, with the catalog id and mode in its name, and replaces an earlier archive for
			// the same mode.
			logger.info("uploading daneaUpload file to company data repository: {}", companyDataFile.getPath());
			try (InputStream is = daneaUpload.createNewInputStream()) {
				companyDataFile.createOrReplace(is);
			}
			logger.info("uploaded daneaUpload file to company data repository: {}", companyDataFile.getPath());

		} catch (IOException ioe) {
			// Each handler copies the upload to the error folder before rethrowing; checked
			// exceptions are wrapped in unchecked ones.
			saveFileAsError(daneaUpload, company, baseDirName);
			throw new UncheckedIOException(ioe);
		} catch (JAXBException e) {
			saveFileAsError(daneaUpload, company, baseDirName);
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			saveFileAsError(daneaUpload, company, baseDirName);
			throw new RuntimeException(e);
		} catch (RuntimeException re) {
			saveFileAsError(daneaUpload, company, baseDirName);
			throw re;
		} finally {
			// The local temporary CSV is removed on both success and failure. A delete error is
			// only logged, so it cannot replace the original outcome.
			try {
				// delete temporary file
				if (tempFile != null)
					Files.deleteIfExists(tempFile);
			} catch (IOException ioe) {
				logger.error("unable to delete tempFile {}", tempFile.toString(), ioe);
			}
		}
	}

	/**
	 * Source of an uploaded file. createNewInputStream can be called several times in one import
	 * (parsing, archiving, error copy), so each call must return a new stream from the start of
	 * the content.
	 */
	public interface DaneaUpload {
		String getOriginalFilename();

		InputStream createNewInputStream() throws IOException;

		void transferTo(File file) throws IllegalStateException, IOException;
	}

	// default danea catalog columns
	private List<String> headers = Collections.unmodifiableList(List.of("availableQty", "barcode", "category", "code",
			"customField1", "customField2", "customField3", "customField4", "description", "descriptionHtml",
			"grossPrice1", "grossPrice2", "grossPrice3", "grossPrice4", "grossPrice5", "grossPrice6", "grossPrice7",
			"grossPrice8", "grossPrice9", "grossWeight", "imageFileName", "internalID", "link", "manageWarehouse",
			"minStock", "netPrice1", "netPrice2", "netPrice3", "netPrice4", "netPrice5", "netPrice6", "netPrice7",
			"netPrice8", "netPrice9", "netSizeX", "netSizeY", "netSizeZ", "netWeight", "notes", "orderStep",
			"orderWaitDays", "orderedQty", "packingSizeX", "packingSizeY", "packingSizeZ", "producerName", "sizeUm",
			"subcategory", "subcategory2", "subcategory3", "subcategory4", "subcategory5", "subcategory6",
			"subcategory7", "subcategory8", "subcategory9", "supplierCode", "supplierGrossPrice", "supplierName",
			"supplierNetPrice", "supplierNotes", "supplierProductCode", "um", "variants", "vat", "warehouseLocation",
			"weightUm", "netEcoFee", "grossEcoFee"));

	/**
	 * Replaces the column list used for both writing and reading. Files written earlier are read
	 * back with the current list, so changing it affects existing CSVs.
	 */
	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	/**
	 * Single source of columns for the import, so the writer and the reader use the same list.
	 */
	private List<String> calculateColumns() {
		return headers;
	}

	/**
	 * Reads the whole local file and discards the rows; the check passes when readDaneaCSV returns
	 * without throwing. Each supplier call opens a new stream on the path, because readDaneaCSV
	 * asks for two.
	 */
	private void checkIfFileIsCorrupted(List<String> columns, Path tempFile) {
		readDaneaCSV(columns, new DaneaCsvFileSupplier(tempFile.toString(), () -> {
			try {
				InputStream newInputStream = Files.newInputStream(tempFile);
				return Optional.of(newInputStream);
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		}));
	}

	/**
	 * Same parse check on a repository file, read through the file's own input stream.
	 */
	private void checkIfFileIsCorrupted(List<String> columns, CompanyDataFile file) {
		readDaneaCSV(columns, file);
	}

	/**
	 * Save image for product
	 */
	public void saveImage(final DaneaUpload daneaUpload, final Catalog catalog, final Company company) {
		// An empty image-path throws before the try, so no error copy is made for it.
		JsonNode setting = catalog.getSetting();
		final String baseDirName = setting.get("image-path").asText();
		if (Strings.isNullOrEmpty(baseDirName)) {
			throw new IllegalStateException("Catalog " + catalog.getId() + " settings dosen't contains image-path");
		}

		try {
			CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(company.getSetting());
			String dirName = baseDirName;
			logger.debug("DANEA IMAGE PATH: {}", dirName);
			logger.debug("DANEA IMAGE NAME: {} -> {}", daneaUpload.getOriginalFilename(),
					FilenameUtils.getName(daneaUpload.getOriginalFilename()).replaceAll("^temp", ""));
			// The directory part and a leading "temp" are removed from the upload name, so
			// tempIMG01.jpg becomes IMG01.jpg. A file already stored under that name is replaced.
			CompanyDataFile companyDataFile = companyDataRepository.resolveCompanyDataFile(baseDirName,
					FilenameUtils.getName(daneaUpload.getOriginalFilename()).replaceAll("^temp", ""));
			try (InputStream is = daneaUpload.createNewInputStream()) {
				companyDataFile.createOrReplace(is);
			}
		} catch (IOException ioe) {
			saveFileAsError(daneaUpload, company, baseDirName);
			throw new UncheckedIOException(ioe);
		} catch (RuntimeException re) {
			saveFileAsError(daneaUpload, company, baseDirName);
			throw re;
		}
	}

	/**
	 * Save danea file as error
	 */
	private void saveFileAsError(DaneaUpload daneaUpload, final Company company, final String baseDirName) {
		// Exceptions raised anywhere in this block are caught below and reported by e-mail, never
		// rethrown, so the caller's original exception is the one that propagates.
		try {
			Preconditions.checkNotNull(daneaUpload);
			Preconditions.checkNotNull(daneaUpload.getOriginalFilename());
			Preconditions.checkNotNull(company);
			Preconditions.checkNotNull(baseDirName);
			Preconditions.checkArgument(baseDirName.length() > 0);

			// init error folder name
			Setting setting = settingDAO.getSetting("pre-sales-catalog", "meta_template");
			// The error folder name comes from the default value of a setting entity in a shared
			// template. If the entity is absent the name stays "errors", and it is resolved
			// beneath the catalog base directory.
			JsonNode node = setting.getSetting().get("children");
			JsonNode errorFolder = CommonUtils.searchSettingForEntity(node,
					"pre-sales-catalog-danea-settings-errorfolder");

			String errorDir = "errors";
			if (errorFolder != null) {
				errorDir = errorFolder.get("defaultValue").asText();
			}

			CompanyDataRepository companyDataRepository = companyDataRepositorySupplier.get(company.getSetting());

			// init folder path
			String dirName = companyDataRepository.resolveCompanyDataEntryFullName(baseDirName, errorDir);

			// The name keeps the original extension and adds the current epoch milliseconds, so
			// repeated failures do not overwrite each other: tempcat.xml at 1000 ms gives
			// cat_1000.xml.
			String errorFileName = FilenameUtils.getBaseName(daneaUpload.getOriginalFilename()).replaceAll("^temp", "")
					+ "_" + new Date().getTime() + "."
					+ FilenameUtils.getExtension(daneaUpload.getOriginalFilename());

			String serverFile = companyDataRepository.resolveCompanyDataEntryFullName(dirName, errorFileName);

			// copy the uploaded file into the error folder
			CompanyDataFile companyDataFile = companyDataRepository.getCompanyDataFile(serverFile);
			try (InputStream is = daneaUpload.createNewInputStream()) {
				companyDataFile.createOrReplace(is);
			}
			logger.info("Danea uploaded {} moved to : {}", daneaUpload.getOriginalFilename(), companyDataFile);
		} catch (Exception e1) {
			// notify via e-mail
			String message = "For company " + company.getId() + " Unable to move Danea file "
					+ daneaUpload.getOriginalFilename() + " to error folder\n\n";
			message += Throwables.getStackTraceAsString(e1);
			// The e-mail carries the company id, the file name and the full stack trace.
			sendAdminNotificationEmail(e1, message);
			logger.error("Unable to move Danea file to error folder", e1);
		}
	}

	/**
	 * Protected so subclasses can change how notifications are sent; the message is passed for two
	 * parameters with level WARN.
	 */
	protected void sendAdminNotificationEmail(Exception e1, String message) {
		commonUtils.sendAdminNotificationEmail("WARN", message, message, e1);
	}

	/**
	 * Get map of values to write product into CSV file
	 */
	private Map<String, Object> getDaneaProductValues(ProductType product, List<PropertyDescriptor> descriptors) {
		// Variant quantities are summed here to fill in a zero product stock after the property
		// loop.
		Map<String, Object> p = new HashMap<String, Object>();
		Integer variationQuantity = 0;

		for (PropertyDescriptor descriptor : descriptors) {
			String name = descriptor.getName();

			// Each ProductType bean property becomes one map entry under its own name, except
			// class and extrabarcodes, which are left out.
			switch (name) {
			case "class":
			case "extrabarcodes":
				break; // skip

			case "variants": {
				// Compose variations
				List<ProductVariation> variations = new ArrayList<>();
				// Products without variants still get a variants entry, holding the serialized
				// empty list.
				if(product.getVariants()!=null && product.getVariants().getVariant()!=null){
					for (VariantType variant : product.getVariants().getVariant()) {
						ProductVariation variation = new ProductVariation();
						variation.setEan(variant.getBarcode());
						// The variant barcode serves as both EAN and SKU.
						variation.setSku(variant.getBarcode());

						// intValue drops any fractional part of the quantity, so 2.7 counts as 2.
						variation.setQuantity(variant.getAvailableQty().intValue());

						Map<String, String> attributes = new HashMap<>();
						// A color of "-" means no color, so only size is stored for that variant;
						// size is stored as given.
						if (!variant.getColor().equals("-"))
							attributes.put("color", variant.getColor());
						attributes.put("size", variant.getSize());

						variation.setAttributes(attributes);
						variations.add(variation);

						// Stock count
						variationQuantity += variation.getQuantity();
					}}

				// Unparse variations to String
				p.put(name, ProductVariation.unparseVariations(variations));
				break;
			}
			case "vat": {
				// VAT is stored as the inner value of the VAT element, not as the element object.
				p.put(name, product.getVat().getValue());
				break;
			}

			default:
				try {
					Object value = null;
					// Under JavaBeans rules, a Boolean wrapper property whose getter starts with
					// "is" has no read method, so the isX method is looked up and invoked
					// directly. getMethod throws, rather than returning null, when no such method
					// exists.
					if (descriptor.getPropertyType().equals(Boolean.class) == true) {
						Method get = ProductType.class.getMethod("is" + StringUtils.capitalize(name));
						if (get != null)
							value = get.invoke(product);
					} else {
						// Other properties use their read method; String values are trimmed of
						// surrounding whitespace, line breaks included.
						value = descriptor.getReadMethod().invoke(product);
						if (descriptor.getPropertyType().equals(String.class) && value != null) {
							value = ((String) value).trim().replaceAll("^[\r\n]", "").replaceAll("[\r\n]$", "");
						}
					}
					p.put(name, value);
				} catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException
						| InvocationTargetException e) {
					throw new RuntimeException("unabe to call method via reflection to ProductType", e);
				}
			}
		}

		// Stock availability: use the sum of variation quantities when the product quantity is zero
		if (variationQuantity > 0 && product.getAvailableQty().equals(BigDecimal.valueOf(0L))) {
			// This applies only when the variants add up to more than zero and the product
			// quantity equals zero at scale 0: BigDecimal.equals compares scale, so 0.00 does not
			// match. The product object itself is updated too. Example: variants of 2 and 3 with
			// quantity 0 give 5.
			product.setAvailableQty(BigDecimal.valueOf(variationQuantity));
			p.put("availableQty", product.getAvailableQty());
		}

		return p;
	}

	/**
	 * Pairs a display name for error messages with a supplier of the content stream; an empty
	 * Optional means the file does not exist.
	 */
	private record DaneaCsvFileSupplier(String name, Supplier<Optional<InputStream>> isSupplier) {
	};

	/**
	 * Each supplier call asks the repository file for a new input stream.
	 */
	private List<Map<String, Object>> readDaneaCSV(List<String> columns, CompanyDataFile file) {
		return readDaneaCSV(columns, new DaneaCsvFileSupplier(file.toString(), () -> {
			return file.getInputStream();
		}));
	}

	private List<Map<String, Object>> readDaneaCSV(List<String> columns, DaneaCsvFileSupplier daneaCsvFileSupplier) {
		// The header line is read on its own to learn which columns the file holds, then the
		// content is read again from a second stream.
		String rowDelimiter = "\r\n";
		// '|' separated values
		final CsvPreference PREFERENCES = new CsvPreference.Builder('"', 124,
				rowDelimiter).surroundingSpacesNeedQuotes(true).build();

		// read the header row of the csv
		List<String> csvCols = null;
		try {
			// An absent stream and an empty file (readLine returns null) both end up as the
			// wrapped RuntimeException below.
			Optional<InputStream> inputStream = daneaCsvFileSupplier.isSupplier().get();
			if (!inputStream.isPresent()) {
				throw new RuntimeException(
						"Unable to read danea CSV " + daneaCsvFileSupplier.name() + " cause it not exists");
			}
			try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream.get()))) {
				// The header is split on | without quote handling, so column names must not be
				// quoted.
				String[] cols = br.readLine().split("\\|");
				csvCols = Arrays.asList(cols);
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read danea csv file " + daneaCsvFileSupplier.name(), e);
		} catch (RuntimeException re) {
			throw new RuntimeException("Unable to read danea csv file " + daneaCsvFileSupplier.name(), re);
		}

		// prepare the input headers and processor based on columns and csv columns
		List<CellProcessor> processors = new ArrayList<>();
		List<String> headers = new ArrayList<>();
		// Keeps the configured columns that also appear in the file header, in configured order.
		// SuperCsv applies these names by position, so the file's columns must appear in the same
		// relative order; files from writeDaneaCSV meet this.
		for (String column : columns) {
			if (csvCols.contains(column) == true) {
				// Optional turns empty cells into null instead of failing.
				processors.add(new org.supercsv.cellprocessor.Optional());
				headers.add(column);
			}
		}

		// read the csv
		try {
			try (ICsvMapReader mapReader = new CsvMapReader(
					new InputStreamReader(daneaCsvFileSupplier.isSupplier().get().get()), PREFERENCES)) {

				// skip the header row
				mapReader.getHeader(true);

				// prepare the processor
				String[] aheaders = headers.toArray(new String[headers.size()]);
				CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);

				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				// rowIndex counts data rows from 1 and rises only after a row is read, so on an
				// error it holds the number of the failing data row, header excluded.
				int rowIndex = 1;
				try {
					Map<String, Object> row;
					// A row whose cell count differs from the number of names raises
					// SuperCsvException, which lets this method serve as the corruption check.
					while ((row = mapReader.read(aheaders, aprocessors)) != null) {
						data.add(row);
						rowIndex++;
					}

					return data;
				} catch (SuperCsvException re) {
					throw new RuntimeException("Error at row " + rowIndex + ": " + re.getCsvContext(), re);
				} catch (RuntimeException re) {
					throw new RuntimeException("Error at row " + rowIndex, re);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read danea csv file " + daneaCsvFileSupplier.name(), e);
		} catch (RuntimeException re) {
			throw new RuntimeException("Unable to read danea csv file " + daneaCsvFileSupplier.name(), re);
		}
	}

	/**
	 * Writes every configured column in order, header first. Keys missing from a row map become
	 * empty cells, and keys not in the list are ignored. The file is encoded as UTF-8 and
	 * overwritten if it already exists.
	 */
	void writeDaneaCSV(List<String> columns, List<Map<String, Object>> data, String file) {

		List<CellProcessor> processors = new ArrayList<>();
		List<String> headers = new ArrayList<>();
		// Same quote character, delimiter and row end as the reader, so written files read back.
		String rowDelimiter = "\r\n";
		final CsvPreference PREFERENCES = new CsvPreference.Builder('"', 124, rowDelimiter)
				.surroundingSpacesNeedQuotes(true).build();

		for (String column : columns) {
			processors.add(new org.supercsv.cellprocessor.Optional());
			headers.add(column);
		}

		try {
			try (ICsvMapWriter mapWriter = new CsvMapWriter(
					new FileWriterWithEncoding(file, Charset.forName("UTF-8")), PREFERENCES)) {

				// write the header row
				String[] aheaders = headers.toArray(new String[headers.size()]);
				mapWriter.writeHeader(aheaders);
				CellProcessor[] aprocessors = processors.toArray(new CellProcessor[processors.size()]);

				for (Map<String, Object> item : data) {
					mapWriter.write(item, aheaders, aprocessors);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to write danea file to " + file, e);
		} catch (RuntimeException re) {
			throw new RuntimeException("Unable to write danea file to " + file, re);
		}
	}

}
