/*
 * Serves REST endpoints that read and write settings rows through SettingDAO. Two kinds of row are
 * used: meta_template rows, each a tree of setting definitions keyed by object key, and one
 * global_setting/veldeza row that stores saved values grouped by label. Each write endpoint, and
 * several read endpoints, first calls checkIsLoggedAndAdmin. The menu and value reads instead
 * check login plus per-key permissions through WebCommonUtils. Writes run in a required
 * sr_master_txManager transaction. Every failure is raised as a WebBaseException carrying
 * HttpStatus.OK, so clients must read the error code rather than the HTTP status.
 */
package com.veldeza.master.ws.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.company.ws.auth.SecurityConfig;
import com.veldeza.company.ws.exceptions.OperationNotPermittedException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.SettingDAO;
import com.veldeza.master.ws.dao.Setting_keyDAO;
import com.veldeza.master.ws.model.JsonSetting;
import com.veldeza.master.ws.model.JsonSettingInstance;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SettingController {
  private static final Logger logger = LoggerFactory.getLogger(SettingController.class.getName());

  @Autowired
  private SessionManager session;

  @Autowired
  private SettingDAO settingDAO;

  @Autowired
  private Setting_keyDAO setting_keyDAO;

  @Autowired
  private WebCommonUtils commonUtils;

  @Autowired
  private SecurityConfig securityConfig;

  @SuppressWarnings({"unused", "unchecked"})
  @GetMapping(value = "/setting/{id}")
  public Object getSettingById(@PathVariable Long id) throws WebBaseException {
    // The admin check runs before the try block, so its USER_NOT_LOGGED or OPERATION_NOT_PERMITTED
    // errors reach the caller unchanged instead of being rewrapped as WRONG_JSON_FORMAT.
    checkIsLoggedAndAdmin("getSettingById");
    try {
      Response<JsonNode> res = new Response<JsonNode>();

      res.setSuccess(true);
      Setting setting = settingDAO.getSetting(id);

      // Only the "root" member of the stored JSON is returned. Any exception raised while loading
      // or reading the row is reported as WRONG_JSON_FORMAT by the catch below.
      res.setRoot(setting.getSetting().get("root"));
      return new ResponseEntity<>(res, HttpStatus.OK);
    } catch (Exception e) {
      throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting",
          e.getLocalizedMessage(), e);
    }
  }

  @SuppressWarnings({"unused", "unchecked", "rawtypes"})
  @GetMapping(value = "/setting")
  public Object getSetting() throws WebBaseException {
    checkIsLoggedAndAdmin("getSetting");

    // Besides being admin, the caller must also hold the setting-builder permission.
    if (!commonUtils.checkPermission("setting-builder")) {
      throw new OperationNotPermittedException();
    }

    try {
      Response<JsonNode> res = new Response<JsonNode>();

      res.setSuccess(true);

      ArrayNode root = JsonNodeFactory.instance.arrayNode();

      // Collects the whole JSON of every meta_template row into one array. The array is then
      // passed through commonUtils.setLockedSetting before it is returned.
      List<Setting> settings = settingDAO.getSettingByObjectType("meta_template");
      for (Setting setting : settings) {
        root.add(setting.getSetting());
      }

      res.setRoot(commonUtils.setLockedSetting(root));

      return new ResponseEntity<>(res, HttpStatus.OK);
    } catch (Exception e) {
      throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting",
          e.getLocalizedMessage(), e);
    }
  }

  @SuppressWarnings("unused")
  @GetMapping(value = "/setting/{type}/{context}")
  public Object getSettingByKey(@PathVariable String type, @PathVariable String context, String key)
      throws WebBaseException {
    Response<JsonNode> res = new Response<JsonNode>();
    if (session.isLogged()) {
      // The whitelist is an array of entries. Each entry has a "value" object holding a type, a
      // context, a key and an acl. A missing whitelist yields KEY_NOT_FOUND.
      JsonNode node = commonUtils.getPropertyValueByKey("global",
          "veldeza-defaults-setting-visible-keys-form");
      if (node != null) {
        ArrayNode arr = (ArrayNode) node;
        JsonNode key_node = null;
        for (JsonNode allows : arr) {
          JsonNode value = allows.get("value");
          // All three fields must match exactly, and the first matching entry wins.
          if (value.get("veldeza-defaults-setting-visible-keys-type").asText().equals(type)
              && value.get("veldeza-defaults-setting-visible-keys-context").asText()
                  .equals(context)
              && value.get("veldeza-defaults-setting-visible-keys-key").asText().equals(key)) {
            key_node = value;
            break;
          }
        }
        if (key_node != null) {
          // Admins always pass. A non-admin passes when the entry's acl is empty or when they hold
          // the permission named by the acl. For example, a non-admin with acl "" is allowed,
          // while one with acl "mail-admin" who lacks that permission gets
          // OPERATION_NOT_PERMITTED.
          if ((!commonUtils.isAdmin(true) && !key_node
              .get("veldeza-defaults-setting-visible-keys-acl").asText().equals(""))
              && !commonUtils.checkPermission(
                  key_node.get("veldeza-defaults-setting-visible-keys-acl").asText())) {
            throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
                "sr_company_ws.error.generic");
          }
          try {
            JsonNode value = null;
            // For meta_template, context names the template row and key is searched inside its
            // children. For any other type, context is ignored and key is read as a global
            // property.
            if (type.equals("meta_template")) {
              Setting defaultSettings = settingDAO.getSetting(context, "meta_template");

              value = CommonUtils.searchSettingForEntity(defaultSettings.getSetting().get("children"), key);

              res.setSuccess(true);
            } else {
              value = commonUtils.getPropertyValueByKey("global", key);

              res.setSuccess(true);
            }

            res.setRoot(value);
          } catch (Exception e) {
            throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT",
                "sr_company_ws.error.setting", e);
          }
          return new ResponseEntity<>(res, HttpStatus.OK);
        } else {
          throw new WebBaseException(HttpStatus.OK, "KEY_NOT_FOUND", "sr_company_ws.error.setting");
        }
      } else {
        throw new WebBaseException(HttpStatus.OK, "KEY_NOT_FOUND", "sr_company_ws.error.setting");
      }
    } else {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }
  }

  @GetMapping(value = "/setting/root/{label}")
  public Object getSetting(@PathVariable String label) throws WebBaseException {
    if (!session.isLogged()) {
      throw new UserNotLoggedException();
    }

    // Only this one label demands the extra global-settings permission; every other label relies
    // on the per-child filter below.
    if ("menu-global-setting".compareTo(label) == 0) {
      if (!commonUtils.checkPermission("global-settings")) {
        throw new OperationNotPermittedException();
      }
    }

    Response<List<JsonNode>> res = new Response<List<JsonNode>>();
    res.setSuccess(true);
    try {
      Setting setting = settingDAO.getSetting(label, "meta_template");
      List<JsonNode> achildren = new ArrayList<JsonNode>();

      // A child is kept when the user holds the permission named by the child key, or the one
      // named label-key, or is admin. For example, label "menu-global-setting" with child key
      // "mail" checks "mail" and then "menu-global-setting-mail".
      for (int i=0; i<setting.getSetting().get("children").size(); i++) {
        JsonNode child = setting.getSetting().get("children").get(i);

        String key = child.get("key").asText();

        if (commonUtils.checkPermission(key) || commonUtils.checkPermission(label + "-" + key) || commonUtils.isAdmin(true)) {
          achildren.add(child);
        }
      }

      res.setRoot(achildren);


    } catch (Exception e) {
      // Any exception here, including one from a template row that is not found, is logged as a
      // warning and turned into WRONG_JSON_FORMAT.
      logger.warn("User " + session.getAccountId() + " try to access method not allowed: getSetting", e);
      throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT", "sr_company_ws.error.setting",
          e.getLocalizedMessage(), e);
    }

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  /**
   * It carries no request mapping, so Spring does not route requests to it. It wraps the list
   * under "root", then updates the row with the given id or inserts a new general_setting_template
   * row when no such row exists.
   */
  @Deprecated
  @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
  public Object saveSettingById(@PathVariable Long id, @RequestBody List<JsonSetting> setting)
      throws WebBaseException, JsonProcessingException {
    checkIsLoggedAndAdmin("saveSettingById");
    Response<JsonNode> res = new Response<JsonNode>();

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode root = JsonNodeFactory.instance.objectNode();

    JsonNode jsetting = mapper.convertValue(setting, JsonNode.class);

    root.set("root", jsetting);

    logger.debug(mapper.writeValueAsString(setting));

    Setting newSetting = new Setting();

    newSetting.setSetting(root.toString());
    newSetting.setModified(new Date());
    newSetting.setObject_key("general_setting_template");
    newSetting.setObject_type("sr_company_ws");

    Setting precSetting = settingDAO.getSetting(id);
    if (precSetting != null) {
      logger.debug("Found general setting with id: {}", precSetting.getId());
      settingDAO.updateTrxRequired(precSetting.getId(), newSetting);

    } else {
      settingDAO.insertTrxRequired(newSetting);

    }

    res.setSuccess(true);
    res.setRoot(newSetting.getSetting().get("root"));

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @PostMapping(value = "/setting", headers = "Accept=application/json")
  @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
  public Object saveSetting(@RequestBody List<JsonSetting> setting) throws WebBaseException {
    // The save is a full replacement of the meta_template set. Rows whose key is absent from the
    // posted list are deleted first, and then each posted item is updated or inserted. For
    // example, with stored keys a, b, c and posted keys a, d, rows b and c are deleted, a is
    // updated and d is inserted.
    checkIsLoggedAndAdmin("saveSetting");
    Response<List<JsonSetting>> res = new Response<List<JsonSetting>>();

    ObjectMapper mapper = new ObjectMapper();
    List<String> exclusions = new ArrayList<String>();
    for (JsonSetting item : setting) {
      exclusions.add(item.getKey());
    }
    logger.debug("Exclusions: {}", exclusions);
    settingDAO.deleteNotIn("meta_template", exclusions);

    for (JsonSetting item : setting) {
      JsonNode jsetting = mapper.convertValue(item, JsonNode.class);


      Setting newSetting = new Setting();

      newSetting.setSetting(jsetting.toString());
      newSetting.setModified(new Date());
      newSetting.setObject_key( item.getKey() );
      newSetting.setObject_type("meta_template");

      // The key and type lookup decides between update and insert. The created date is set only on
      // the insert path.
      Setting precSetting = settingDAO.getSetting(item.getKey(), "meta_template");
      if (precSetting != null) {
        logger.trace("Found general setting with id: {}", precSetting.getId());
        settingDAO.updateTrxRequired(precSetting.getId(), newSetting);

      } else {
        newSetting.setCreated(new Date());
        settingDAO.insertTrxRequired(newSetting);

      }
    }

    res.setSuccess(true);
    res.setRoot(setting);

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  @GetMapping(value = "/global/setting/{label}")
  public Object getGlobalSetting(@PathVariable String label) throws WebBaseException {
    Response res = new Response();
    ObjectMapper mapper = new ObjectMapper();

    if (session.isLogged()) {
      IAccount me = session.getAccount();

      // Non-admins need the same child permission that the settings menu listing asks for.
      String[] path = label.split("\\|");
      // The label may be a "|"-separated path. The permission key is its second segment when one
      // exists, otherwise the whole label. For example, "menu-global-setting|mail" checks "mail"
      // and "menu-global-setting-mail". In "a|b|c" only "b" is used as the key.
      String key = path.length > 1 ? path[1] : path[0];
      if (!commonUtils.isAdmin(true) && !commonUtils.checkPermission(key)
          && !commonUtils.checkPermission(path[0] + "-" + key)) {
        logger.warn("User " + me.getId() + " try to access method not allowed: getGlobalSetting");
        throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
            "sr_company_ws.error.generic");
      }

      res.setSuccess(true);
      try {
        List<String> labels = Arrays.asList(label.split("\\|"));

        // The first path segment names the meta_template row that holds the definitions.
        Setting setting = settingDAO.getSetting(labels.get(0), "meta_template");

        if (setting == null) {
          logger.warn(
              "User " + me.getId() + " try to access non existing setting: " + label);

          HashMap<String, Object> args = new HashMap<String, Object>();
          args.put("setting", label);

          // This carries the label as the {setting} argument. The WebBaseException catch below
          // rethrows it unchanged, so the code is not replaced by WRONG_JSON_FORMAT.
          throw new WebBaseException(HttpStatus.OK, "SETTING_NOT_FOUND: {setting}",
              "sr_company_ws.error.setting", null,null, args);
        }

        ArrayNode settingList = JsonNodeFactory.instance.arrayNode();
        settingList.add(setting.getSetting());

        // The template row is wrapped in a one-element array so that findSettingNodes can walk it
        // from path index 0.
        ArrayNode children = CommonUtils.findSettingNodes(labels, 0, settingList);

        Setting oprecSetting = settingDAO.getSetting("global_setting", "veldeza");
        if (oprecSetting != null) {
          JsonNode precSetting = oprecSetting.getSetting();
          // Saved values are looked up by the full label string, "|" included, which is the same
          // key saveGlobalSetting writes under. When nothing is saved, the template children are
          // returned without values.
          if (precSetting.get(label) != null) {
            ArrayNode vchildren = mapper.convertValue(precSetting.get(label), ArrayNode.class);
            logger.trace("VChildren: {}", vchildren);
            children = CommonUtils.fillSettingNodes(children, vchildren);
          }
        }
        logger.trace("Children: {}", children);
        res.setRoot(children);
      } catch(WebBaseException e) {
    	throw e;
      } catch (Exception e) {
        logger.error(
            "User " + me.getId() + " try to access method not allowed: getSetting", e);
        throw new WebBaseException(HttpStatus.OK, "WRONG_JSON_FORMAT",
            "sr_company_ws.error.setting", e.getLocalizedMessage(), e);
      }
    } else {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }
    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  /**
   * Stores the posted values under the label inside the single global_setting/veldeza row. The
   * row is created on first save, and any other labels already in it are kept.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @PostMapping(value = "/global/setting/{label}", headers = "Accept=application/json")
  @Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
  public Object saveGlobalSetting(@PathVariable String label, @RequestBody List<JsonSettingInstance> setting)
      throws WebBaseException {
    checkIsLoggedAndAdmin("saveGlobalSetting");
    Response res = new Response();
    ObjectMapper mapper = new ObjectMapper();
    // This fresh object is used only when the global row does not exist yet. Otherwise the label
    // is set into a copy of the stored tree.
    ObjectNode current = JsonNodeFactory.instance.objectNode();
    JsonNode jcurrent = mapper.convertValue(setting, JsonNode.class);
    current.set(label, jcurrent);

    Setting oprecSetting = settingDAO.getSetting("global_setting", "veldeza");
    if (oprecSetting == null) {
      Setting currentSetting = new Setting();

      currentSetting.setSetting(current.toString());
      currentSetting.setModified(new Date());
      currentSetting.setCreated(new Date());
      currentSetting.setObject_key("global_setting");
      currentSetting.setObject_type("veldeza");

      settingDAO.insertTrxRequired(currentSetting);
    } else {
      JsonNode precSetting = oprecSetting.getSetting();
      // Only this label's entry is replaced. Other labels in the row stay as they were, and saving
      // the same label again overwrites its previous values.
      ObjectNode settingRoot = mapper.convertValue(precSetting, ObjectNode.class);
      settingRoot.set(label, jcurrent);
      oprecSetting.setModified(new Date());
      oprecSetting.setSetting(settingRoot.toString());

      settingDAO.updateTrxRequired(oprecSetting.getId(), oprecSetting);
    }

    // This runs after either the insert or the update, and is given only the values posted for
    // this label.
    commonUtils.insertAllKeysFromSetting(jcurrent, label);

    // The match ignores case, so "Security-Settings" also re-runs SecurityConfig.init() once the
    // new values are written.
    if ("security-settings".compareToIgnoreCase(label) == 0) {
      securityConfig.init();
    }

    res.setRoot(setting);
    res.setSuccess(true);
    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @GetMapping(value = "/setting/lock/{key}")
  public Object settingLock(@PathVariable String key) throws WebBaseException {
    checkIsLoggedAndAdmin("settingLock");

    Response res = new Response();

    // Locking records the key through Setting_keyDAO, and the unlock endpoint deletes it. Both
    // endpoints echo the key back as root.
    setting_keyDAO.insertKeyIfNotExists(key);

    res.setSuccess(true);
    res.setRoot(key);

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @GetMapping(value = "/setting/unlock/{key}")
  public Object settingUnLock(@PathVariable String key) throws WebBaseException {
    checkIsLoggedAndAdmin("settingUnLock");

    Response res = new Response();

    setting_keyDAO.deleteKey(key);

    res.setSuccess(true);
    res.setRoot(key);

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  /**
   * Used by each admin-only endpoint. A caller who is not logged in gets USER_NOT_LOGGED. A
   * logged-in non-admin gets OPERATION_NOT_PERMITTED after a warning that names their account id
   * and the method.
   */
  private void checkIsLoggedAndAdmin(String method) throws WebBaseException {
    if (!session.isLogged()) {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    IAccount me = session.getAccount();

    if (!commonUtils.isAdmin(true)) {
      logger.warn("User " + me.getId() + " try to access method not allowed: " + method);

      throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
          "sr_company_ws.error.generic");
    }
  }

}
