/*
 * Builds export output for orders: file names for courier exports, courier tracking codes and
 * their day counter, a default dashboard export profile stored in the company settings, merged PDF
 * shipping labels, billing upload requests, supplier upload requests, and the rows of
 * profile-driven order exports. Several methods persist through the injected DAOs as a side
 * effect, changing courier definitions, company settings, billing, supplier or order records.
 * Courier settings live in the courier definition under keys built as courier-setting-<lowercased
 * code>-<name>, and the day counter written by completeCourierExportData is the one that tracking
 * codes and the DAYCOUNTER file-name placeholder read. Label export runs from createShipmentLabels
 * through mergeShipmentLabels into printPdfImage and printPdfString, using temporary files.
 * exportOrders and getSupplierProfileData turn profile fields into SQL projections that the order
 * DAO runs.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.core.BaseRunRequestBuilder;
import com.veldeza.common.core.OrderUploadBillingBuilder;
import com.veldeza.common.dao.BaseDAO;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.export.ExportFilenameParameterEnum;
import com.veldeza.common.export.ExportProfile;
import com.veldeza.common.export.ExportProfileField;
import com.veldeza.common.export.MetaDataBundle;
import com.veldeza.common.export.SQLColumn;
import com.veldeza.common.model.Filter;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Company_courier;
import com.veldeza.common.model.db.company.Company_supplier;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.BillingOptions;
import com.veldeza.common.model.json.CompanyBillingExtraInfo;
import com.veldeza.common.model.json.CompanySupplierExtraInfo;
import com.veldeza.common.utils.ZplManager;
import com.veldeza.company.ws.dao.Billing_infoDAO;
import com.veldeza.company.ws.dao.Company_billingDAO;
import com.veldeza.company.ws.dao.Company_courierDAO;
import com.veldeza.company.ws.dao.Company_supplierDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.enums.DashboardOrderDefaultSettingEnum;
import com.veldeza.company.ws.view.OrderView;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.core.WebCommonCore;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton with no mutable fields of its own; all per-request context comes from the
 * injected session at call time.
 */
@Component
public class ExportService
{
  private static final Logger logger = LoggerFactory.getLogger(ExportService.class);
  @Autowired private Company_courierDAO companyCourierDAO;
  
  @Autowired private OrderDAO orderDAO;
  
  @Autowired private SettingDAO settingDAO;
  
  @Autowired private CompanyDAO companyDAO;
  
  @Autowired private WebCommonUtils commonUtils;
  
  /**
   * Source of the current company (its database name qualifies the SQL built here) and of the
   * account recorded on run requests.
   */
  @Autowired private SessionManager session;
  
  @Autowired private WebCommonCore webCommonCore;
  
  @Autowired private Billing_infoDAO billingInfoDao;
  
  @Autowired private Company_billingDAO companyBillingDao;
  
  @Autowired private Company_supplierDAO companySupplierDao;
  
  /**
   * Assigns tracking codes to the exported orders, but only for profiles whose code starts with
   * the checked prefix, ignoring case, and only when the courier's create-tracking setting is
   * true. It bumps the courier's day counter once per call, then gives each order a code built
   * from that counter and the order's 1-based position in the list.
   */
  public void completeCourierExportData(ExportProfile profile, Long key, List<OrderView> orders) throws BaseException
  {
    if (profile.getCode() != null && profile.getCode().toLowerCase().startsWith("nexive"))
    {
      // The key is the courier id; the courier's definition holds every setting read and written
      // below.
      Company_courier companyCourier = companyCourierDAO.getCourier(key);
      
      String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
      // Missing setting defaults to false, so couriers that never configured tracking are left
      // untouched.
      Boolean createTracking = CommonUtils.searchSettingForEntity(companyCourier.getDefinition(), keyPrefix + "create-tracking", Boolean.FALSE);
      if (Boolean.TRUE.equals(createTracking))
      {
        // A courier with no stored counter starts from 0, so its first export uses 1.
        Integer dayCounter = 0;
        dayCounter = CommonUtils.searchSettingForEntity(companyCourier.getDefinition(), keyPrefix + "day-counter", dayCounter);
        Integer previousDayCounter = dayCounter;
        dayCounter = Integer.valueOf(dayCounter.intValue() + 1);
        
        // the day counter has two digits and wraps back to 1
        if (dayCounter.intValue() >= 100) {
          // Example: a stored 99 becomes 100 and is reset here to 1, never 0.
          dayCounter = Integer.valueOf(1);
        }
        
        // Written back into the same definition that createTrackingCodeNexive reads the counter
        // from below.
        CommonUtils.saveEntityInSetting(companyCourier.getDefinition(), keyPrefix + "day-counter", dayCounter.toString());
        // A failed save is only logged; tracking codes are still assigned to the orders.
        try
        {
          this.companyCourierDAO.update(companyCourier.getId(), companyCourier);
        } catch (Exception e) {
          logger.error("error completeCourierExportData {} {}", new Object[] { profile.getCode(), key, e });
        }
        
        // Only the tracking column is written back for each order.
        List<String> projections = new java.util.ArrayList();
        projections.add("tracking");
        
        // Row numbers start at 1 and follow the list order, giving the last eight digits of each
        // code.
        int counterRow = 1;
        for (Order_head order_head : orders)
        {
          String tracking = createTrackingCodeNexive(counterRow, companyCourier.getDefinition(), keyPrefix);
          // A blank code means customer code or document type is missing; the order keeps its
          // tracking and nothing is saved.
          if (!org.apache.commons.lang3.StringUtils.isBlank(tracking))
          {
            order_head.setTracking(tracking);
            this.orderDAO.upsertOrder(order_head, projections);
          }
          

          // Advanced even when no code was set, so positions stay tied to list order.
          counterRow++;
        }
      }
    }
  }
  
  /**
   * Expands {placeholder} tokens in a parametric profile file name; otherwise, or when the
   * expansion yields an empty name, falls back to getDefaultExportCourierFileName. Example:
   * out_{DATE}.csv becomes out_ plus six digits of day, month and year, then .csv.
   */
  public String getExportCourierFileName(String fileName, ExportProfile profile) {
    String ret = "";
    // Both a non-empty profile name and the parametric flag are needed; otherwise ret stays empty
    // and the default name is used.
    if ((!org.apache.commons.lang3.StringUtils.isEmpty(profile.getFileName())) && (profile.isFileNameParametric())) {
      try
      {
        String s = profile.getFileName();
        
        // Matches one brace pair with no closing brace inside, e.g. {DAYCOUNTER}.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\{[^\\}]*\\}");
        
        // the matcher is rebuilt on the updated name after every replacement
        for (java.util.regex.Matcher m = p.matcher(s); m.find(); m = p.matcher(s))
        {
          // Takes the whole token including braces; the next line strips leading and trailing
          // braces to get the parameter name.
          String param = s.substring(m.start(), m.end());
          param = param.replaceAll("^[{]+|[}]+$", "");
          
          try
          {
            // A name the enum cannot resolve throws, which the catch below turns into the literal
            // unknown.
            ExportFilenameParameterEnum e = ExportFilenameParameterEnum.fromPattern(param);
            
            switch (e)
            {
            case DAYCOUNTER: 
              // The courier id comes from the profile key, e.g. courier-42 gives 42.
              String id = profile.getKey().replace("courier-", "");
              
              Company_courier companyCourier = this.companyCourierDAO.getCourier(Long.valueOf(id));
              
              String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
              Integer dayCounter = Integer.valueOf(0);
              
              // The counter is only read here, not incremented; a counter of 7 is written as 07.
              dayCounter = CommonUtils.searchSettingForEntity(companyCourier.getDefinition(), keyPrefix + "day-counter", dayCounter);
              
              // Replaces just the current token in the current name; the loop then rescans the
              // updated string.
              s = m.replaceFirst(String.format("%02d", new Object[] { dayCounter }));
              
              break;
            
            case DATE: 
              // Same ddMMyy date format as the date part of tracking codes.
              String today = LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"));
              s = m.replaceFirst(today);
              break;
            }
            
            
          }
          catch (Exception e)
          {
            // Keeps the loop moving: the token is removed from the name, so it is not matched
            // again.
            s = m.replaceFirst("unknown");
          }
        }
        
        ret = s;
      }
      catch (Exception ex)
      {
        // Any failure outside the per-token handling gives this fixed name instead of a fallback.
        ret = "bad_export_cfg";
      }
    }
    
    // Also covers a parametric name that expanded to an empty string.
    if (org.apache.commons.lang3.StringUtils.isEmpty(ret)) {
      ret = getDefaultExportCourierFileName(fileName, profile);
    }
    return ret;
  }
  
  /**
   * Picks a base file name and extension. A profile file name replaces the passed one; with an XML
   * template, the two specially handled profile codes get a .defxml suffix. Without a profile
   * name, XML-template profiles get .xml (or .defxml for those codes) and others get .csv, unless
   * the name already ends that way.
   */
  public String getDefaultExportCourierFileName(String fileName, ExportProfile profile) {
    if (!org.apache.commons.lang3.StringUtils.isEmpty(profile.getFileName())) {
      fileName = profile.getFileName();
      
      // Only reached when the profile has its own name; in this branch no .csv or .xml suffix is
      // ever added.
      if ((!org.apache.commons.lang3.StringUtils.isEmpty(profile.getXmlTemplate())) && 
        (!fileName.toLowerCase().endsWith(".defxml")) && (
        (profile.getCode().equalsIgnoreCase("DANEA")) || (profile.getCode().equalsIgnoreCase("LIBERTYCOMMERCE")))) {
        fileName = fileName + ".defxml";
      }
    }
    else if ((!org.apache.commons.lang3.StringUtils.isEmpty(profile.getXmlTemplate())) && 
      (!fileName.toLowerCase().endsWith("xml"))) {
      // The two profile codes checked here always get .defxml instead of .xml.
      if ((profile.getCode().equalsIgnoreCase("DANEA")) || (profile.getCode().equalsIgnoreCase("LIBERTYCOMMERCE"))) {
        fileName = fileName + ".defxml";
      } else {
        fileName = fileName + ".xml";
      }
    }
    else if (!fileName.toLowerCase().endsWith("csv")) {
      fileName = fileName + ".csv";
    }
    
    // Adds a timestamp before the extension, e.g. orders.csv becomes orders_ plus the 14 digits of
    // this pattern, then .csv.
    if (profile.getFileNameAppendSerial()) {
      String now = LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddhhmmss"));
      String ext = org.apache.commons.io.FilenameUtils.getExtension(fileName);
      
      // getBaseName also drops any directory part, so the returned name holds no path.
      fileName = org.apache.commons.io.FilenameUtils.getBaseName(fileName) + "_" + now + (
        org.apache.commons.lang3.StringUtils.isEmpty(ext) ? "" : new StringBuilder().append(".").append(ext).toString());
    }
    
    return fileName;
  }
  
  /**
   * Convenience overload: loads the courier by id and builds the tracking code from its
   * definition; an unknown courier gives an empty string.
   */
  public String createTrackingCodeNexive(Long key, int counterRow)
  {
    String trackingCode = "";
    
    // Returns null for a missing id, which yields the empty result.
    Company_courier companyCourier = this.companyCourierDAO.getCourier(key);
    if (companyCourier != null)
    {
      String keyPrefix = "courier-setting-" + companyCourier.getCode().toLowerCase() + "-";
      com.fasterxml.jackson.databind.JsonNode definition = companyCourier.getDefinition();
      trackingCode = createTrackingCodeNexive(counterRow, definition, keyPrefix);
    }
    
    return trackingCode;
  }
  
  /**
   * Builds a code from customer code, two-digit day counter, document type, date as ddMMyy and an
   * eight-digit row number. Example: customer code AB, counter 5, document type X, row 3 gives
   * AB05X, six date digits, then 00000003. Returns an empty string if either code setting is
   * blank.
   */
  public String createTrackingCodeNexive(int counterRow, com.fasterxml.jackson.databind.JsonNode definition, String keyPrefix) {
    String trackingCode = "";

    String customerCode = CommonUtils.searchSettingForEntity(definition, keyPrefix + "customer-code", "");
    String documentType = CommonUtils.searchSettingForEntity(definition, keyPrefix + "document-type", "");
    if ((!org.apache.commons.lang3.StringUtils.isBlank(customerCode)) && (!org.apache.commons.lang3.StringUtils.isBlank(documentType))) {
      Integer dayCounter = Integer.valueOf(0);
      dayCounter = CommonUtils.searchSettingForEntity(definition, keyPrefix + "day-counter", dayCounter);
      String today = LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("ddMMyy"));
      
      // %02d and %08d only pad; values with more digits are written in full, making the code
      // longer.
      trackingCode = customerCode + String.format("%02d", new Object[] { dayCounter }) + documentType + today + String.format("%08d", new Object[] { Integer.valueOf(counterRow) });
    }
    
    return trackingCode;
  }
  
  /**
   * Same blank checks as the code builder, so true means createTrackingCodeNexive would return a
   * non-empty code.
   */
  public boolean isTrackingCodeNexiveValid(com.fasterxml.jackson.databind.JsonNode definition, String keyPrefix) {
    String customerCode = CommonUtils.searchSettingForEntity(definition, keyPrefix + "customer-code", "");
    String documentType = CommonUtils.searchSettingForEntity(definition, keyPrefix + "document-type", "");
    if ((!org.apache.commons.lang3.StringUtils.isBlank(customerCode)) && (!org.apache.commons.lang3.StringUtils.isBlank(documentType))) {
      return true;
    }
    return false;
  }
  
  /**
   * Parses a free-text setting into a map keyed by the first field of each entry. Entries are
   * separated by commas or line breaks (real or written as backslash sequences) and fields by
   * semicolons. Example: 20100;A;B on one line and 00100;C on the next gives 20100 mapped to
   * [20100, A, B] and 00100 mapped to [00100, C].
   */
  public Map<String, java.util.List<String>> getSettingZipCodesMap(com.fasterxml.jackson.databind.JsonNode definition, String key) {
    Map<String, List<String>> mapZipCodes = new java.util.HashMap<String, List<String>>();
    
    String settingValue = CommonUtils.searchSettingForEntity(definition, key, "");
    
    // A missing setting becomes an empty string, which gives an empty map.
    settingValue = Strings.nullToEmpty(settingValue).trim();
    // Double quotes are removed so quoted values in the setting still match.
    settingValue = settingValue.replaceAll("\"", "");
    List<String> zipCodes = null;
    if (settingValue == null || settingValue.isEmpty()) {
      zipCodes = Collections.emptyList();
    } else {
      // Single quotes are doubled before splitting, so keys and values keep the doubled quote.
      zipCodes = java.util.Arrays.asList(settingValue.replace("'", "''").replace("\r", ",").replace("\n", ",").replace("\\n", ",").replace("\\r", ",").split(","));
    }
    
    // Blank pieces, such as those left by consecutive separators, are skipped.
    for (String courierInfo : zipCodes) {
      if (!org.apache.commons.lang3.StringUtils.isBlank(courierInfo)) {
        String[] splittedInfo = courierInfo.split(";");
        if (splittedInfo.length >= 1) {
          // The list keeps the key as its first element; a repeated key replaces the earlier
          // entry.
          mapZipCodes.put(splittedInfo[0].trim(), Arrays.stream(splittedInfo).map(String::trim).collect(Collectors.toList()));
        }
      }
    }
    

    return mapZipCodes;
  }
  
  /**
   * Delegates the type-to-context mapping to the shared utility used to build setting keys below.
   */
  public String getContext(String type)
  {
    return com.veldeza.common.CommonUtils.getContext(type);
  }
  
  /**
   * Returns the company's dashboard export profile for this environment and type, creating and
   * saving one when none exists. A new profile gets a random key, fields and default settings
   * copied from the shared meta_template setting, and is stored as a child of the group keyed
   * <context>-<type>-export-custom inside the company's export-profiles. Returns null when the
   * template lacks either needed entry.
   */
  public com.fasterxml.jackson.databind.node.ObjectNode createDefaultDashboardOrdersProfile(Company company, String type, String env)
  {
    String context = getContext(type);
    String suffix = env + "_" + type;
    
    // May be null when the company has no export-profiles yet; the rebuild below handles that.
    com.fasterxml.jackson.databind.JsonNode oexportProfiles = company.getSetting().get("export-profiles");
    // An existing entry found by the env_type suffix is returned as a deep copy at the end, so
    // callers cannot change the company's setting tree through it.
    com.fasterxml.jackson.databind.JsonNode defaultEntry = CommonUtils.searchSettingForFirstEntity(oexportProfiles, suffix);
    if (defaultEntry == null) {
      com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
      
      // The random part keeps keys unique; the suffix lets the lookup above find this profile on
      // later calls.
      String key = UUID.randomUUID().toString() + "_" + suffix;
      
      // Shared template: its children hold both the typed field list and the default setting
      // values.
      com.veldeza.common.model.db.master.Setting defaultSettings = this.settingDAO.getSetting("export-profile-custom", "meta_template");
      

      com.fasterxml.jackson.databind.JsonNode defaultTypedSettings = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), context + "-" + env + "_" + type + "-default-export-custom");
      com.fasterxml.jackson.databind.JsonNode defaultTypedSettingsValues = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), "export-profile-custom-defaults");
      // Without both template entries nothing is created or saved.
      if ((defaultTypedSettings == null) || (defaultTypedSettingsValues == null)) return null;
      com.fasterxml.jackson.databind.node.ArrayNode oFields = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.arrayNode();
      // Each allowed value becomes one export field whose id, column and header come from the
      // template entry, with empty formatting options.
      com.fasterxml.jackson.databind.JsonNode fields = defaultTypedSettings.get("allowedValues");
      for (com.fasterxml.jackson.databind.JsonNode field : fields) {
        com.fasterxml.jackson.databind.node.ObjectNode oNode = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
        oNode.put("id", field.get("id").asText());
        oNode.put("field", field.get("value").asText());
        oNode.put("fieldName", field.get("label").asText());
        oNode.put("header", field.get("label").asText());
        oNode.put("length", 0);
        oNode.put("defaultValue", "");
        oNode.put("paddingChar", "");
        oNode.put("paddingAlign", "");
        oNode.put("operations", "[]");
        oFields.add(oNode);
      }
      com.fasterxml.jackson.databind.node.ObjectNode settings = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
      // Builds the profile's settings object from the template defaults, one key per child.
      for (com.fasterxml.jackson.databind.JsonNode values : defaultTypedSettingsValues.get("children")) {
        String fieldKey = values.get("key").asText();
        // Template keys carry a -custom- segment that the stored setting keys do not, e.g.
        // a-custom-b becomes a-b.
        fieldKey = fieldKey.replaceAll("-custom-", "-");
        // Keys known to the enum take the enum's default value, converted to JSON, instead of the
        // template's default.
        DashboardOrderDefaultSettingEnum defaultSetting = DashboardOrderDefaultSettingEnum.fromKey(fieldKey);
        if (defaultSetting != null) {
          Object settingValue = defaultSetting.getDefaultValue();
          settings.set(fieldKey, mapper.convertValue(settingValue, com.fasterxml.jackson.databind.JsonNode.class));
        }
        else {
          settings.set(fieldKey, values.get("defaultValue"));
        }
      }
      
      com.fasterxml.jackson.databind.node.ObjectNode profileData = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
      profileData.put("key", key);
      profileData.put("label", "Default Dashboard Orders Export");
      // Settings are stored as a JSON string, not a nested object, and the profile itself is again
      // stored as a string in the value of oprofileData below.
      profileData.put("value", settings.toString());
      profileData.set("children", oFields);
      

      com.fasterxml.jackson.databind.node.ArrayNode profiles = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.arrayNode();
      com.fasterxml.jackson.databind.node.ObjectNode oprofileData = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
      oprofileData.put("key", key);
      oprofileData.put("label", "Default Dashboard Orders Export");
      oprofileData.put("value", profileData.toString());
      oprofileData.set("children", com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.arrayNode());
      
      // Looks up the group that holds custom profiles for this context and type, to keep its other
      // children.
      com.fasterxml.jackson.databind.JsonNode profilesNodeEntry = CommonUtils.searchSettingForEntity(company.getSetting().get("export-profiles"), context + "-" + type + "-export-custom");
      

      if (profilesNodeEntry != null) { com.fasterxml.jackson.databind.JsonNode profilesNode;
        // Existing children are carried over except one with the new key; the new profile is
        // appended last.
        if ((profilesNode = profilesNodeEntry.get("children")) != null) {
          for (com.fasterxml.jackson.databind.JsonNode p : profilesNode)
          {

            if (!p.get("key").asText().equals(profileData.get("key").asText()))
              profiles.add(p);
          }
          profiles.add(oprofileData);
        }
      }
      else {
        // With no group yet, the new profile is its only child.
        profiles.add(oprofileData);
      }
      
      com.fasterxml.jackson.databind.node.ObjectNode companySetting = company.getSetting();
      

      // export-profiles is rebuilt: every group except this one is kept, and the rebuilt group is
      // appended at the end.
      com.fasterxml.jackson.databind.node.ArrayNode exportProfiles = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.arrayNode();
      if (oexportProfiles != null)
      {

        for (com.fasterxml.jackson.databind.JsonNode exportProfile : oexportProfiles)
        {
          if (!exportProfile.get("key").asText().equals(context + "-" + type + "-export-custom")) {
            exportProfiles.add(exportProfile);
          }
        }
      }
      com.fasterxml.jackson.databind.node.ObjectNode currentProfiles = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
      currentProfiles.put("key", context + "-" + type + "-export-custom");
      // Label from context and type, e.g. context a-b and type csv give A B Csv Export Custom.
      currentProfiles.put("label", org.apache.commons.lang.WordUtils.capitalizeFully(context.replaceAll("-", " ")) + " " + org.apache.commons.lang.WordUtils.capitalize(type) + " Export Custom");
      currentProfiles.put("value", "");
      currentProfiles.set("children", profiles);
      
      exportProfiles.add(currentProfiles);
      // Replaces the whole export-profiles node in the company's setting tree before serializing
      // it.
      companySetting.set("export-profiles", exportProfiles);
      
      // The setting is stored as a JSON string; a serialization failure is rethrown unchecked, and
      // then the company is not updated.
      try
      {
        company.setSetting(mapper.writeValueAsString(companySetting));
      } catch (java.io.IOException ioe) {
        throw new java.io.UncheckedIOException(ioe);
      }
      // Persists the company at once, so the next call finds the profile through the suffix
      // lookup.
      this.companyDAO.update(company.getId(), company);
      
      return oprofileData;
    }
    return (com.fasterxml.jackson.databind.node.ObjectNode)defaultEntry.deepCopy();
  }
  
  /**
   * Returns one PDF with the latest shipment labels of the orders picked by the pagination's id
   * filter, in the order the ids were given. Orders with no shipping info are left out; the PDF
   * holds a message page instead when no label can be produced.
   */
  public byte[] createShipmentLabels(com.veldeza.common.dao.CompanyBaseDao dbDao, String id, Pagination pagination) throws Exception
  {
    Company company = this.session.getCompany();
    // Points the DAO at the current company's database before querying.
    dbDao.setDbName(company.getDb_sr_company());
    
    List<Long> requestedIds = new ArrayList();
    

    // Only the first filter on order_head.id is used, and only when its value is an ArrayList of
    // ids.
    for (Filter filter : pagination.getFilter()) {
      if (("id".equals(filter.getProperty())) && ("order_head".equals(filter.getTable()))) {
        if ((filter.getValue() instanceof ArrayList))
          for (int i = 0; i < ((ArrayList)filter.getValue()).size(); i++) {
            Long val = Long.valueOf(((ArrayList)filter.getValue()).get(i).toString());
            requestedIds.add(val);
          }
        break;
      }
    }
    Map<Long, Shipping_info> infos = new HashMap();
    if (CollectionUtils.isNotEmpty(requestedIds)) {
      org.springframework.jdbc.core.namedparam.MapSqlParameterSource args = new org.springframework.jdbc.core.namedparam.MapSqlParameterSource();
      args.addValue("order_head", requestedIds);
      // Ordered by descending id, so the first row seen per order is its newest shipping info.
      List<Shipping_info> _infos = dbDao.getQueryItems("select * from " + company.getDb_sr_company() + ".shipping_info where order_head in(:order_head) order by id desc", Shipping_info.class, args);
      for (Shipping_info info : _infos) {
        // Keeps only that newest row per order.
        if (!infos.containsKey(info.getOrder_head())) {
          infos.put(info.getOrder_head(), info);
        }
      }
    }
    
    // Rebuilds the requested order; duplicate ids give duplicate pages, ids without info are
    // skipped.
    List<Shipping_info> sortedInfos = new ArrayList();
    for (int i = 0; i < requestedIds.size(); i++) {
      Long key = requestedIds.get(i);
      if (infos.containsKey(key)) {
        sortedInfos.add(infos.get(key));
      }
    }
    
    // mergeShipmentLabels writes into this file; it is read back whole and deleted.
    java.nio.file.Path tempFile = Files.createTempFile("ExportService_createShipmentLabels_", ".pdf", new java.nio.file.attribute.FileAttribute[0]);
    mergeShipmentLabels(sortedInfos, tempFile);
    byte[] out = java.nio.file.Files.readAllBytes(tempFile);
    java.nio.file.Files.delete(tempFile);
    return out;
  }
  
  /**
   * Turns up to ten labels per shipping info into one-page PDFs in temporary files and merges them
   * in order into outputFile. A label is text of the form <format prefix>:<base64 data>, and the
   * format decides how it is converted. The returned list holds the shipping info once per
   * converted label, so an info with two labels appears twice.
   */
  public List<Shipping_info> mergeShipmentLabels(List<Shipping_info> infos, java.nio.file.Path outputFile) throws Exception {
    List<Shipping_info> ret = new ArrayList();
    
    List<java.nio.file.Path> files = new ArrayList();
    for (Shipping_info info : infos)
    {
      // Label slots are numbered 1 to 10 inclusive.
      for (int i = 1; i <= 10; i++) {
        String label = info._getLabel(i);
        
        if (!org.apache.commons.lang3.StringUtils.isBlank(label))
        {
          // Tries each known format; only a label starting with that format's prefix and a colon
          // is converted.
          for (com.veldeza.courier.qapla.enums.ShippingLabelFormatEnum e : com.veldeza.courier.qapla.enums.ShippingLabelFormatEnum.values()) {
            String prefix = e.getPrefix() + ":";
            if (label.startsWith(prefix)) {
              // Everything after the prefix and colon is the encoded payload.
              String labelAsBase64 = label.substring(prefix.length());
              try {
                byte[] encodedBytes = labelAsBase64.getBytes();
                
                switch (e) {
                // The decoded bytes already form a PDF and are written as they are.
                case PDF: {
                  java.nio.file.Path base64File = java.nio.file.Files.createTempFile("ExportService_mergeShipmentLabels_PDF_", ".base64", new java.nio.file.attribute.FileAttribute[0]);
                  try (OutputStream fos = java.nio.file.Files.newOutputStream(base64File, new java.nio.file.OpenOption[] { java.nio.file.StandardOpenOption.TRUNCATE_EXISTING })) {
                    fos.write(java.util.Base64.getDecoder().decode(encodedBytes)); }
                  files.add(base64File);
                  
                  ret.add(info);
                  
                  break;
                }
                // The decoded image is placed on an A4 page by printPdfImage.
                case JPG: {
                  java.nio.file.Path base64File = java.nio.file.Files.createTempFile("ExportService_mergeShipmentLabels_JPG_", ".base64", new java.nio.file.attribute.FileAttribute[0]);
                  
                  printPdfImage(java.util.Base64.getDecoder().decode(encodedBytes), base64File);
                  files.add(base64File);
                  
                  ret.add(info);
                  
                  break;
                }
                // The undecoded payload text is handed to the converter, which writes a PDF to the
                // temporary file.
                case ZPL: {
                  Path base64File = Files.createTempFile("ExportService_mergeShipmentLabels_ZPL_", ".base64", new java.nio.file.attribute.FileAttribute[0]);
                  
                  ZplManager.convertZplToPdf(labelAsBase64, base64File);
                  
                  files.add(base64File);
                  
                  ret.add(info);
                }
                }
              } catch (Exception ex) {
                // On any conversion failure the output becomes a one-page error message and the
                // labels done so far are returned without merging.
                logger.error("error during base64 creation for {} and label {}", new Object[] { e, Integer.valueOf(i), ex });
                
                printPdfString(CommonCore.exceptionMessage(ex), outputFile);
                return ret;
              }
            }
          }
        }
      }
    }
    
    // With no converted label the output is a single translated message page.
    if (ret.size() == 0) {
      printPdfString(this.commonUtils.translate("There are no shipment labels for selected orders"), outputFile);
      return ret;
    }
    
    // Sources are added in list order, so the merged PDF keeps the order of infos and then of
    // label slots.
    PDFMergerUtility pdfmerger = new PDFMergerUtility();
    // TRUNCATE_EXISTING overwrites the file the caller created.
    try (OutputStream destStream = java.nio.file.Files.newOutputStream(outputFile, new java.nio.file.OpenOption[] { java.nio.file.StandardOpenOption.TRUNCATE_EXISTING })) {
      for (java.nio.file.Path file : files) {
        // Loading each file with PDFBox first makes an unreadable PDF throw here, before the merge
        // starts.
        PDDocument document = PDDocument.load(file.toFile());
        document.close();
        pdfmerger.setDestinationStream(destStream);
        pdfmerger.addSource(file.toFile());
      }
      // Buffers through temporary files instead of main memory while merging.
      pdfmerger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
    }
    // Temporary label files are deleted only after a merge that finished.
    for (java.nio.file.Path file : files)
    {
      java.nio.file.Files.delete(file);
    }
    
    return ret;
  }
  
  /**
   * Writes the image centered on one A4 page, shrinking it only when it is larger than the page
   * and keeping its aspect ratio; image pixels are drawn as page points.
   */
  public void printPdfImage(byte[] imageInByte, java.nio.file.Path file) throws Exception {
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      document.addPage(page);
      
      try (PDPageContentStream contents = new PDPageContentStream(document, page))
      {
        PDImageXObject ximage = PDImageXObject.createFromByteArray(document, imageInByte, "");
        

        PDRectangle mediaBox = page.getMediaBox();
        

        float scaleDownRatio = 1.0F;
        

        // Smaller images keep ratio 1 and their native size.
        if ((ximage.getWidth() > mediaBox.getWidth()) || (ximage.getHeight() > mediaBox.getHeight()))
        {

          float widthRatio = mediaBox.getWidth() / ximage.getWidth();
          float heightRatio = mediaBox.getHeight() / ximage.getHeight();
          
          // The smaller ratio makes both sides fit. Example: a 1190x842 image on A4 (about 595x842
          // points) gives ratios 0.5 and about 1.0, so 0.5 is used and it is drawn 595x421.
          scaleDownRatio = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        
        // Centering offsets are half the leftover space, about 0 horizontally and 210 vertically
        // in that example.
        contents.drawImage(ximage, (mediaBox.getWidth() - ximage.getWidth() * scaleDownRatio) / 2.0F, (mediaBox.getHeight() - ximage.getHeight() * scaleDownRatio) / 2.0F, ximage
          .getWidth() * scaleDownRatio, ximage.getHeight() * scaleDownRatio);
      }
      
      // Overwrites the file with the one-page document.
      document.save(file.toFile());
    }
  }
  
  /**
   * Writes a message as bold Helvetica text on one A4 page, one line per newline. No wrapping is
   * done, so long lines run past the page edge.
   */
  public void printPdfString(String message, java.nio.file.Path file) throws Exception {
    try (PDDocument document = new PDDocument()) {
      PDPage page = new PDPage(PDRectangle.A4);
      document.addPage(page);
      
      try (PDPageContentStream contents = new PDPageContentStream(document, page)) {
        // Carriage returns and tabs are removed first, so Windows line ends split the same as
        // plain newlines.
        List<String> lists = Splitter.on("\n").splitToList(message.replaceAll("\r", "").replaceAll("\t", ""));
        int fontSize = 14;
        int tx = 100;
        int ty = 700;
        // A one-line message is larger and lower on the page; a multi-line one uses 8 points from
        // near the top so more lines fit.
        if (lists.size() > 1) {
          fontSize = 8;
          tx = 50;
          ty = 800;
        }
        // Line spacing is 1.5 times the font size: 21 points for one line, 12 for several.
        float leading = 1.5F * fontSize;
        
        contents.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA_BOLD, fontSize);
        contents.beginText();
        contents.newLineAtOffset(tx, ty);
        for (String m : lists)
        {

          contents.showText(m);
          // Moves down by the leading after each line, relative to the previous line start.
          contents.newLineAtOffset(0.0F, -leading);
        }
        contents.endText();
      }
      

      document.save(file.toFile());
    }
  }
  
  /**
   * Queues the selected orders for billing upload with the given company billing and options, and
   * returns a map with a submitted count and translated messages. Orders already billed (when
   * excluding them), bound to another company billing, or already in elaboration are dropped. The
   * rest get a billing record in status 1, their billing ids recorded on the order, and one run
   * request does the upload.
   */
  public java.util.Map<String, Object> exportOrdersBilling(Long companyBillingId, BillingOptions options, Pagination pagination) throws Exception
  {
    java.util.Map<String, Object> res = new java.util.HashMap();
    Company_billing companyBilling = this.companyBillingDao.getBilling(companyBillingId);
    ObjectMapper om = new ObjectMapper();
    
    // The options and the numeration are saved on the company billing before any order is checked,
    // so they are kept even if no order is submitted.
    CompanyBillingExtraInfo extraInfo = om.convertValue(companyBilling.getExtra_info(), CompanyBillingExtraInfo.class);
    extraInfo.setBillingOptions(options);
    if (extraInfo.getHistoryNumeration() == null) {
      extraInfo.setHistoryNumeration(new java.util.HashSet());
    }
    // A set, so numbering with the same value twice records it once.
    extraInfo.getHistoryNumeration().add(options.getNumeration());
    companyBilling.setExtra_info(om.writeValueAsString(extraInfo));
    this.companyBillingDao.update(companyBillingId, companyBilling);
    
    List<Long> requestedIds = new ArrayList();
    
    // Every filter on order_head.id adds its ids; each value must be a list of Integer.
    for (Filter filter : pagination.getFilter()) {
      if (("id".equalsIgnoreCase(filter.getProperty())) && ("order_head".equalsIgnoreCase(filter.getTable()))) {
        List<Integer> _requestedIds = (List)filter.getValue();
        for (Integer i : _requestedIds) {
          requestedIds.add(Long.valueOf(i.intValue()));
        }
      }
    }
    // No explicit ids: the ids come from the orders the pagination's filters select, with limit
    // and start set to -1.
    if (org.apache.commons.collections.CollectionUtils.isEmpty(requestedIds)) {
      if (pagination != null) {
        pagination.setLimit(-1);
        pagination.setStart(Long.valueOf(-1L));
      }
      List<OrderView> ovs = this.orderDAO.getOrders(pagination, java.util.Arrays.asList(new String[] { "id", "billed", "billing_info" }));
      requestedIds.addAll((java.util.Collection)ovs.stream().map(Order_head::getId).collect(Collectors.toList()));
    }
    
    List<Long> excludedIdsByBilled = new ArrayList();
    List<Long> excludedIdsByCompanyBilling = new ArrayList();
    List<Long> excludedIdsInElaboration = new ArrayList();
    Company company = this.session.getCompany();
    com.veldeza.common.model.db.master.IAccount account = this.session.getAccount();
    java.util.Map<String, Object> msgs = new java.util.HashMap();
    if (CollectionUtils.isNotEmpty(requestedIds)) {
      // Only the first document type is used, both for lookup and for new billing records.
      String type = options.getDocumentTypes().get(0);
      List<Order_head> ohs = this.orderDAO.getOrders(java.util.Arrays.asList(new String[] { "id", "billed", "billing_info" }), requestedIds, null);
      // Existing billing records for these orders, fetched by order ids, document type and company
      // billing id.
      List<Billing_info> billings = this.billingInfoDao.getByParams((List)ohs.stream().map(Order_head::getId).collect(Collectors.toList()), type, companyBillingId);
      // The three exclusions run one after another; an order can appear in more than one excluded
      // list and then in more than one message.
      if (Boolean.TRUE.compareTo(options.getExcludeBilled()) == 0) {
        excludedIdsByBilled = (List)ohs.stream().filter(oh -> oh.getBilled().intValue() == 1).map(Order_head::getId).collect(Collectors.toList());
        requestedIds.removeAll(excludedIdsByBilled);
      }
      if (companyBillingId != null) {
        // Orders whose billing record points to a different company billing are dropped.
        excludedIdsByCompanyBilling = (List)billings.stream().filter(bi -> !companyBillingId.equals(bi.getBilling())).map(Billing_info::getOrder_head).collect(Collectors.toList());
        requestedIds.removeAll(excludedIdsByCompanyBilling);
      }
      // Status 1 or 2 counts as in elaboration; new records below are created with status 1, so a
      // second call skips these orders until the status changes.
      excludedIdsInElaboration = (List)billings.stream().filter(bi -> java.util.Arrays.asList(new Integer[] { Integer.valueOf(1), Integer.valueOf(2) }).contains(bi.getStatus())).map(Billing_info::getOrder_head).collect(Collectors.toList());
      requestedIds.removeAll(excludedIdsInElaboration);
      
      // Both maps keep only the remaining ids; toMap throws if two kept billing records share an
      // order.
      Map<Long, Order_head> ohsMap = (Map)ohs.stream().filter(oh -> requestedIds.contains(oh.getId())).collect(Collectors.toMap(Order_head::getId, java.util.function.Function.identity()));
      Map<Long, Billing_info> billingsMap = (Map)billings.stream().filter(bi -> requestedIds.contains(bi.getOrder_head())).collect(Collectors.toMap(Billing_info::getOrder_head, java.util.function.Function.identity()));
      
      String msg = "";
      // Each message reads as a count and the ids, e.g. excluding orders 15 and 18 gives 2
      // (15,18).
      if (CollectionUtils.isNotEmpty(excludedIdsByCompanyBilling)) {
        msg = "" + excludedIdsByCompanyBilling.size();
        if (excludedIdsByCompanyBilling.size() > 0) {
          msg = msg + " (" + String.join(",", (Iterable)excludedIdsByCompanyBilling.stream().map(el -> el.toString()).collect(Collectors.toList())) + ")";
        }
        msgs.put(this.commonUtils.translate("Excluded because company billing not matching", "sr_company_ws.error.billing"), msg);
      }
      if (CollectionUtils.isNotEmpty(excludedIdsByBilled)) {
        msg = "" + excludedIdsByBilled.size();
        if (excludedIdsByBilled.size() > 0) {
          msg = msg + " (" + String.join(",", (Iterable)excludedIdsByBilled.stream().map(el -> el.toString()).collect(Collectors.toList())) + ")";
        }
        msgs.put(this.commonUtils.translate("Excluded because already billed", "sr_company_ws.error.billing"), msg);
      }
      if (CollectionUtils.isNotEmpty(excludedIdsInElaboration)) {
        msg = "" + excludedIdsInElaboration.size();
        if (excludedIdsInElaboration.size() > 0) {
          msg = msg + " (" + String.join(",", (Iterable)excludedIdsInElaboration.stream().map(el -> el.toString()).collect(Collectors.toList())) + ")";
        }
        msgs.put(this.commonUtils.translate("Excluded because already in elaboration", "sr_company_ws.error.billing"), msg);
      }
      // Always added, even when nothing is left, as 0.
      msg = "" + requestedIds.size();
      if (requestedIds.size() > 0) {
        msg = msg + " (" + String.join(",", (Iterable)requestedIds.stream().map(el -> el.toString()).collect(Collectors.toList())) + ")";
      }
      msgs.put(this.commonUtils.translate("Managed for billing", "sr_company_ws.error.billing"), msg);
      List<Billing_info> toUpdate;
      // Nothing is written and no run request is created when every order was excluded.
      if (requestedIds.size() > 0) {
        toUpdate = new ArrayList();
        for (Long id : requestedIds) {
          Billing_info info = null;
          // No record yet: insert a new one in status 1 with empty driver info and add it to the
          // map used below.
          if (!billingsMap.containsKey(id)) {
            info = new Billing_info();
            info.setOrder_head(id);
            info.setDocument_type(type);
            info.setStatus(Integer.valueOf(1));
            info.setBilling(companyBilling.getId());
            info.setCreated(new java.util.Date());
            info.setModified(new java.util.Date());
            info.setDriver_info("{}");
            this.billingInfoDao.insert(info);
            billingsMap.put(id, info);
          } else {
            info = billingsMap.get(id);
            info.setStatus(Integer.valueOf(1));
            info.setModified(new java.util.Date());
            info.setMessage_class("none");
            info.setMessage_code("");
            info.setMessage_content("");
            toUpdate.add(info);
          }
        }
        if (toUpdate.size() > 0) {
          this.billingInfoDao.update(toUpdate, java.util.Arrays.asList(new String[] { "order_head", "message_class", "message_code", "message_content", "status", "modified", "created" }));
        }
        // Adds each order's billing record id to the comma-separated ids kept in the order's
        // billing info, skipping ids already present.
        List<Order_head> ohsToUpdate = new ArrayList();
        for (Long id : requestedIds) {
          if (ohsMap.containsKey(id)) {
            Order_head oh = ohsMap.get(id);
            String billing_info_ids = oh.extractBillingInfoField(Order_head.BillingInfoField.IDS);
            Billing_info bi = billingsMap.containsKey(oh.getId()) ? billingsMap.get(oh.getId()) : null;
            // Splitting a missing or empty field gives an empty list, so the first id is added
            // alone.
            List<String> ids = new ArrayList(java.util.Arrays.asList(org.apache.commons.lang3.StringUtils.split(billing_info_ids, ",")));
            if (!ids.contains(bi.getId().toString())) {
              ids.add(bi.getId().toString());
              oh.putBillingInfoField(Order_head.BillingInfoField.IDS, org.apache.commons.lang3.StringUtils.join(ids, ","));
              oh.setModified(new java.util.Date());
              ohsToUpdate.add(oh);
            }
          }
        }
        
        // Only orders whose id list changed are updated, and only the billing_info and modified
        // columns.
        if (ohsToUpdate.size() > 0) {
          this.orderDAO.update(ohsToUpdate, java.util.Arrays.asList(new String[] { "billing_info", "modified" }));
        }
        // One run request covers all remaining orders and is stamped with the current account.
        OrderUploadBillingBuilder runRequestBuilder = OrderUploadBillingBuilder.createForOrderHeadList(company, requestedIds, "manual billing", companyBilling, options, type).idAccount(account.getId());
        Optional<Run_request> request = this.webCommonCore.createRunRequest((BaseRunRequestBuilder)runRequestBuilder);
        // Failing to create the request is only logged; the result still reports the orders as
        // submitted.
        if (request.isPresent()) {
          logger.info("created rq {} to upload billings for oh {}", request.get().getId(), request.get().getObject_ids());
        } else {
          logger.info("unable to created rq to upload billings");
        }
      }
      
      res.put("orders_submitted", Integer.valueOf(requestedIds.size()));
      res.put("messages", msgs);
    } else {
      // Reached when neither the filters nor the pagination produced any order id.
      msgs.put(this.commonUtils.translate("No orders extracted", "sr_company_ws.error.billing"), "");
      res.put("messages", msgs);
    }
    return res;
  }
  



  /**
   * Creates an upload request for the order rows of orders with at least one row from the given
   * supplier. The supplier filter is added to the caller's pagination, so the object is changed.
   */
  public void createOrdersSupplierUploadRequest(Company company, Long supplierId, Pagination pagination, com.fasterxml.jackson.databind.node.ObjectNode arguments)
  {
    Filter filter = new Filter();
    filter.setOperator("eq");
    filter.setTable("order_row");
    filter.setDb(company.getDb_sr_company());
    filter.setProperty("supplier");
    filter.setValue(supplierId);
    
    pagination.getFilter().add(filter);
    
    List<String> projections = new ArrayList();
    projections.add("id");
    
    // Only ids are projected; an order with several matching rows can come back more than once.
    List<OrderView> orders = this.orderDAO.getOrders(pagination, projections);
    

    // Deduplicates while keeping first-seen order.
    List<Long> ohIds = new ArrayList();
    for (OrderView ow : orders) {
      if (!ohIds.contains(ow.getId())) {
        ohIds.add(ow.getId());
      }
    }
    // Row ids are fetched for whole order heads, not filtered here by supplier.
    List<Long> ids = this.orderDAO.getOrderRowsIdByOrderHead(ohIds);
    com.veldeza.common.model.db.master.IAccount me = this.session.getAccount();
    
    // Any failure is rethrown as a BaseException with code ERROR_CREATE_REQUEST and the original
    // as cause.
    try {
      this.webCommonCore.createOrdersSupplierUploadRequest(company, 100, ids, me.getId(), arguments);
    } catch (Exception ex) {
      throw new BaseException("ERROR_CREATE_REQUEST", "sr_company_ws.error.generic", ex.getLocalizedMessage(), ex);
    }
  }
  
  /**
   * Delegates to the shared export file-name rule, unlike the courier-specific methods above.
   */
  public String getExportFileName(String _fileName, ExportProfile profile) {
    return CommonUtils.getExportFileName(_fileName, profile);
  }
  
  /**
   * Runs a supplier profile export over every order with rows from supplier key, turning each
   * profile field into a SQL select expression aliased by its header.
   */
  public com.veldeza.common.export.MetaDataBundle getSupplierProfileData(Company company, ExportProfile profile, String type, Long key, Pagination pagination) throws BaseException
  {
    // A null pagination fails here, before any work.
    com.google.common.base.Preconditions.checkNotNull(pagination);
    List<String> projections = null;
    if (profile.getFields() != null) {
      // Each field is first converted by convertCustomFieldForNoMasterJoin; a profile without
      // fields passes null projections to the DAO.
      projections = (List)profile.getFields().stream().map(this::convertCustomFieldForNoMasterJoin).map(field -> {
        String header = field.getHeader().replaceAll("\n", "").replaceAll("'", "''");
        String fieldName = field.getField();
        // _value_ fields export a constant: the default value as a SQL string literal, e.g. it's
        // becomes 'it''s'.
        if (fieldName.equals("_value_")) {
          String defaultValue = field.getDefaultValue() != null ? field.getDefaultValue() : "";
          fieldName = "'" + defaultValue.replaceAll("'", "''") + "'";
        } else {
          // Both placeholder spellings become the supplier id, and sr_company becomes the company
          // database name, e.g. sr_company.order_row.sku becomes db1.order_row.sku when that
          // database is db1.
          fieldName = fieldName.replaceAll("#supplierId#", key.toString());
          fieldName = fieldName.replaceAll("#supplier-id#", key.toString());
          fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
        }
        // Example result: db1.order_row.sku as `SKU`.
        return fieldName + " as " + quoteAlias(header);
      }).collect(Collectors.toList());
    }
    // Limit and start are set to -1 on the caller's pagination, then the supplier filter is added
    // to it.
    pagination.setLimit(-1);
    pagination.setStart(Long.valueOf(-1L));
    Filter filter = new Filter();
    filter.setOperator("eq");
    filter.setTable("order_row");
    filter.setDb(company.getDb_sr_company());
    filter.setProperty("supplier");
    filter.setValue(key);
    pagination.getFilter().add(filter);
    
    return this.orderDAO.getExportOrders(profile, pagination, projections);
  }
  
  /**
   * Saves the chosen shipper and flag on the supplier as its last used values, then creates the
   * supplier upload request. The custom shipper goes into the request arguments only when the flag
   * is true. Returns an empty map.
   */
  public java.util.Map<String, Object> exportOrdersSupplier(Long companySupplierId, String customShipper, Boolean useCustomShipper, Pagination pagination) throws Exception
  {
    Company company = this.session.getCompany();
    java.util.Map<String, Object> res = new java.util.HashMap();
    Company_supplier companySupplier = this.companySupplierDao.getSupplier(companySupplierId);
    ObjectMapper om = new ObjectMapper();
    
    CompanySupplierExtraInfo extraInfo = companySupplier.extraInfoAsPOJO();
    extraInfo.getSupplierOptions().setLastShipperUsed(customShipper);
    extraInfo.getSupplierOptions().setLastUseCustomShippers(useCustomShipper);
    companySupplier.extraInfoAsPOJO(extraInfo);
    // Stored before the request is created, so the choice is kept even if that fails.
    this.companySupplierDao.update(companySupplierId, companySupplier);
    
    ObjectNode arguments = com.fasterxml.jackson.databind.node.JsonNodeFactory.instance.objectNode();
    if (Boolean.TRUE.equals(useCustomShipper)) {
      arguments.put("company_supplier_id", companySupplierId);
      arguments.put("custom_shipper", customShipper);
    }
    
    createOrdersSupplierUploadRequest(company, companySupplierId, pagination, arguments);
    return res;
  }
  
  /**
   * Delegates field conversion to the shared utility, so both export paths rewrite fields the same
   * way.
   */
  public ExportProfileField convertCustomFieldForNoMasterJoin(ExportProfileField field) { return CommonUtils.convertCustomFieldForNoMasterJoin(field); }
  
  /**
   * Wraps a column alias in backticks, doubling any inside, e.g. a`b becomes `a``b`; null gives
   * ``.
   */
  private static String quoteAlias(String alias) {
    return "`" + (alias == null ? "" : alias.replace("`", "``")) + "`";
  }
  
  /**
   * Runs a profile-driven order export. Plain fields become SQL projections; profit and loss
   * fields are filled after the query from order counters and appended as text columns. The column
   * metadata is then reordered to follow the profile's fields.
   */
  public MetaDataBundle exportOrders(ExportProfile profile, Pagination pagination) throws BaseException
  {
    Company company = this.session.getCompany();
    
    // Copy of the field list, put back on the profile after the query.
    final List<ExportProfileField> origFields = new ArrayList(profile.getFields());
    final java.util.Map<ExportProfileField.ElaboratedFieldTypeEnum, ExportProfileField> elaboratedFields = profile.filterElaboratedFields();
    

    // Headers are escaped and newlines dropped; the same transformation is used later to match
    // result columns.
    List<String> projections = (List)profile.getFields().stream().map(field -> convertCustomFieldForNoMasterJoin(field)).map(field -> {
      String header = BaseDAO.escape_string_mysql(field.getHeader().replaceAll("\n", ""));
      String fieldName = field.getField();
      

      fieldName = fieldName.replaceAll("sr_company", company.getDb_sr_company());
      
      return fieldName + " as " + quoteAlias(header);
    }).collect(Collectors.toList());
    
    // helper id columns for the profit/loss calculation, removed from the result afterwards
    final String dummyFieldsPrefix = "_ELABORATED_FIELD_";
    
    // Any profit or loss field adds the order head and row id columns so each result row can be
    // tied to its counters.
    elaboratedFields.keySet().forEach(e -> {
      switch (e) {
      case _TOTAL_COST_: 
      case _REVENUE_: 
      case _CALC_PROFIT_: 
      case _PROFIT_LOSS_PERCENT_: 
      case _HEAD_TOTAL_COST_: 
      case _HEAD_REVENUE_: 
      case _HEAD_CALC_PROFIT_: 
      case _HEAD_PROFIT_LOSS_PERCENT_: 
        projections.add(company.getDb_sr_company() + ".order_head.id as `" + dummyFieldsPrefix + "ohId`");
        projections.add(company.getDb_sr_company() + ".order_row.id as `" + dummyFieldsPrefix + "orId`");
        break;
      default: 
        break;
      }
    });
        

    // Result rows come back in query order; the counter maps built below follow that same order by
    // index.
    MetaDataBundle res = this.orderDAO.getExportOrders(profile, pagination, projections);
    

    // Restores the profile's field list to the copy taken at the start, which drives the column
    // ordering at the end.
    profile.setFields(origFields);
    

    // Built once, on the first profit or loss field, and shared by the rest.
    List<Map<String, Object>> forProfitLossCalcOrders = null;
    for (ExportProfileField.ElaboratedFieldTypeEnum e : elaboratedFields.keySet()) {
      ExportProfileField field = elaboratedFields.get(e);
      String colLabel = BaseDAO.escape_string_mysql(field.getHeader().replaceAll("\n", ""));
      
      switch (e) {
      case _TOTAL_COST_: 
      case _REVENUE_: 
      case _CALC_PROFIT_: 
      case _PROFIT_LOSS_PERCENT_: 
      case _HEAD_TOTAL_COST_: 
      case _HEAD_REVENUE_: 
      case _HEAD_CALC_PROFIT_: 
      case _HEAD_PROFIT_LOSS_PERCENT_: 
        if (forProfitLossCalcOrders == null) {
          List<String> dummyFields = Arrays.asList(new String[] { dummyFieldsPrefix + "ohId", dummyFieldsPrefix + "orId" });
          


          // Helper columns are removed from metadata and, below, from each row, so they never
          // reach the export.
          res.getMeta().removeIf(meta -> dummyFields.contains(meta.getName()));
          

          forProfitLossCalcOrders = new ArrayList();
          Long[] orderHeadIds = new Long[((List)res.getData()).size()];
          int cntr = 0;
          // One counter map per result row, in the same order, seeded with the row id and zero
          // profit and revenue.
          for (Map<String, Object> order : res.getData()) {
            Map<String, Object> forProfitLossCalcOrder = new HashMap();
            Object x = order.get(dummyFieldsPrefix + "orId");
            

            forProfitLossCalcOrder.put("ids", x != null ? x.toString() : "");
            forProfitLossCalcOrder.put("order_row_id", x != null ? x.toString() : "");
            forProfitLossCalcOrder.put("profit_loss", Double.valueOf(0.0D));
            forProfitLossCalcOrder.put("revenue", Double.valueOf(0.0D));
            forProfitLossCalcOrders.add(forProfitLossCalcOrder);
            Object ohId = order.get(dummyFieldsPrefix + "ohId");
            // A row with no head id is only logged and leaves no slot in the id array.
            if (ohId == null) {
              logger.warn("found null for {} into order {}", dummyFieldsPrefix + "ohId", order);
            } else {
              // cntr counts filled slots, so copyOf below drops the unused tail left by null ids.
              orderHeadIds[(cntr++)] = Long.valueOf(Long.parseLong(ohId.toString()));
            }
            
            // Removed here after both ids have been read.
            order.entrySet().removeIf(f -> dummyFields.contains(f.getKey()));
          }
          

          if (!forProfitLossCalcOrders.isEmpty()) {
            Pagination rePagination = new Pagination();
            rePagination.setLimit(-1);
            rePagination.setStart(Long.valueOf(-1L));
            ObjectMapper mapper = new ObjectMapper();
            List<Filter> filters = new ArrayList();
            Filter filter = new Filter();
            filter.setProperty("order_head.id");
            filter.setOperator("in");
            // The filter targets the order heads seen in the result, with paging turned off.
            filter.setValue(Arrays.copyOf(orderHeadIds, cntr));
            filters.add(filter);
            
            try
            {
              // If serializing fails, the stack trace is printed and the counters query still
              // runs.
              rePagination.setFilter(mapper.writeValueAsString(filters));
            } catch (com.fasterxml.jackson.core.JsonProcessingException e1) {
              e1.printStackTrace();
            }
            
            try
            {
              // A failure is only logged: the columns are still added, with values the maps
              // already hold or 0.0 defaults.
              this.orderDAO.getOrderCounters(rePagination, forProfitLossCalcOrders);
            } catch (Exception ee) {
              logger.error("Unable to get Company {} Order Counters", ee);

            }
          }
        }
        // No result rows means no column is added for this field.
        if (CollectionUtils.isNotEmpty(forProfitLossCalcOrders))
        {

          // The column name is the escaped header, the same label used for the row values.
          SQLColumn column = new SQLColumn();
          column.setName(colLabel);
          column.setAutoIncrement(Boolean.valueOf(false));
          column.setType("VARCHAR");
          res.getMeta().add(column);
          
          // Row i of the data takes map i's value, matched by position.
          for (int i = 0; i < forProfitLossCalcOrders.size(); i++) {
            String value = "";
            switch (e)
            {
            case _TOTAL_COST_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("row_cost", Double.valueOf(0.0D)));
              break;
            case _REVENUE_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("row_revenue", Double.valueOf(0.0D)));
              break;
            case _CALC_PROFIT_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("row_profit_loss", Double.valueOf(0.0D)));
              break;
            case _PROFIT_LOSS_PERCENT_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("row_profit_loss_perc", Double.valueOf(0.0D)));
              break;
            case _HEAD_TOTAL_COST_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("cost", Double.valueOf(0.0D)));
              break;
            case _HEAD_REVENUE_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("revenue", Double.valueOf(0.0D)));
              break;
            case _HEAD_CALC_PROFIT_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("profit_loss", Double.valueOf(0.0D)));
              break;
            case _HEAD_PROFIT_LOSS_PERCENT_: 
              value = String.valueOf(((Map)forProfitLossCalcOrders.get(i)).getOrDefault("profit_loss_perc", Double.valueOf(0.0D)));
            }
            
            // Applies the field's configured export transform to the text value.
            value = this.commonUtils.exportFieldTransform(field, value);
            ((Map)res.getData().get(i)).put(colLabel, value);
          }
          

          // Leaves only the switch, so the loop goes on to the next profit or loss field, reusing
          // the counters already fetched.
          break;
        }
        
        break;
      }
    }
    

    // Metadata follows the profile's field order, matching headers case-insensitively; columns
    // with no matching field are left out of the metadata, though rows keep their values.
    List<SQLColumn> ordered = new ArrayList();
    for (ExportProfileField f : profile.getFields()) {
      String colLabel = BaseDAO.escape_string_mysql(f.getHeader().replaceAll("\n", ""));
      for (int i = 0; i < res.getMeta().size(); i++) {
        SQLColumn c = res.getMeta().get(i);
        if (c.getName().equalsIgnoreCase(colLabel)) {
          ordered.add(c);
          break;
        }
      }
    }
    res.setMeta(ordered);
    
    return res;
  }
}
