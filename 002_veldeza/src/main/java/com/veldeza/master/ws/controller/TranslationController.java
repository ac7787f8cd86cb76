/*
 * Serves REST endpoints over translation rows held by TranslationDAO: a filtered, paginated
 * listing, a list of contexts, upsert by id, and delete. Each of these requires a logged-in admin.
 * The PUT endpoint is different: any caller may use it to register a key/context pair. It strips
 * HTML comments from the key and then skips storing for callers who are not logged in, oversized
 * values or the "external" context, yet still reports success. Errors are raised as
 * WebBaseException with HttpStatus.OK, so clients tell outcomes apart by the error code.
 */
package com.veldeza.master.ws.controller;

import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.master.Translation;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.dao.TranslationDAO;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TranslationController {
  private static final Logger logger = LoggerFactory.getLogger(TranslationController.class.getName());

  @Autowired
  private SessionManager session;

  @Autowired
  private TranslationDAO translationDAO;

  @Autowired
  private WebCommonUtils commonUtils;

  @GetMapping(value = "/translation")
  @SuppressWarnings("unchecked")
  public Object getTranslations(Pagination pagination,
      @RequestParam(value = "context", required = false) String context,
      @RequestParam(value = "lang", required = false) String lang,
      @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
    if (!this.session.isLogged()) {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    if (!this.commonUtils.isAdmin(true)) {
      throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
          "sr_company_ws.error.account");
    }

    Response<List<Translation>> res = new Response<List<Translation>>();
    res.setSuccess(true);

    // The filters are collected as named parameters for the DAO. When context is present it is
    // stored under object_context.
    MapSqlParameterSource args = new MapSqlParameterSource();

    if (context != null) {
      args.addValue("object_context", context);
    }
    // The language is added as a parameter named by the lang value itself, with an empty value. A
    // null or empty lang adds nothing.
    if (lang != null && !lang.equalsIgnoreCase("")) {
      args.addValue(lang, "");
    }
    res.setRoot(this.translationDAO.getTranslations(args, pagination, projections));
    // The same Pagination instance that was handed to the DAO is returned to the client alongside
    // the rows.
    res.setPagination(pagination);
    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @GetMapping(value = "/translation/context")
  @SuppressWarnings("unchecked")
  public Object getTranslationContexts(Pagination pagination,
      @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
    if (!this.session.isLogged()) {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    if (!this.commonUtils.isAdmin(true)) {
      throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
          "sr_company_ws.error.account");
    }

    Response<List<Translation>> res = new Response<List<Translation>>();

    res.setSuccess(true);
    res.setRoot(this.translationDAO.getContexts(pagination, projections));
    res.setPagination(pagination);

    return new ResponseEntity<>(res, HttpStatus.OK);
  }

  @SuppressWarnings("unchecked")
  @PostMapping(value = "/translation")
  public Object upsertTranslation(@RequestBody Translation translation,
      @RequestParam(value = "projections", required = false) List<String> projections) throws WebBaseException {
    if (!this.session.isLogged()) {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    if (!this.commonUtils.isAdmin(true)) {
      throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
          "sr_company_ws.error.account");
    }

    Response<Translation> response = new Response<Translation>();

    // translation HAS id, then UPDATE
    if (translation.getId() > 0) {
      logger.info("Updating translation {}.{} with id {}", translation.getObject_context(),
          translation.getObject_key(), translation.getId());
      // Only the update path passes projections to the DAO. The insert path returns whatever
      // insert gives back.
      response.setRoot(this.translationDAO.update(translation.getId(), translation, projections));
    } else {
      // translation DOES NOT HAVE id, then CREATE
      logger.info("Adding translation {}.{}", translation.getObject_context(),
          translation.getObject_key());
      response.setRoot(this.translationDAO.insert(translation));
    }
    try {
      response.setSuccess(true);
      return new ResponseEntity<>(response, HttpStatus.OK);
    } catch (RuntimeException re) {
      logger.error("error while updating translation {}.{} {}", translation.getObject_context(),
          translation.getObject_key(), translation.getId(), re);
      throw new WebBaseException(HttpStatus.OK, "TRANSLATION_NOT_UPDATED",
          "sr_company_ws.error.generic", re);
    }
  }

  @SuppressWarnings("unchecked")
  @PutMapping(value = "/translation")
  public Object insertTranslation(@RequestParam(value = "key", required = true) String keyParam,
      @RequestParam(value = "context", required = true) String context)
      throws WebBaseException {
    Translation translation = new Translation();

    // Removes raw <!-- --> comments and then their HTML-escaped form, trimming after each pass.
    // The match is non-greedy, so "a<!--1-->b<!--2-->" becomes "ab", and since "." does not match
    // line breaks, a comment that spans lines stays in the key.
    String key = keyParam.replaceAll("<!--.*?-->", "").trim().replaceAll("&lt;!--.*?--&gt;", "").trim();

    translation.setObject_key(key);
    translation.setObject_context(context);

    // Cleaning happens before this check, so even a caller who is not logged in gets the cleaned
    // key back. Nothing is stored for them.
    if (!this.session.isLogged()) {
      logger.warn("returnd but not added translation {}.{} cause user is not logged",
          translation.getObject_context(), translation.getObject_key());

      Response<Translation> response = new Response<Translation>();
      response.setSuccess(true);
      response.setRoot(translation);

      return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // The 255-character limit is checked on the cleaned key. An overlong key or context is logged
    // and skipped rather than rejected.
    if (translation.getObject_key().length() > 255) {
      logger.warn("returnd but not added translation {}.{} cause object_key is too long",
          translation.getObject_context(), translation.getObject_key());

      Response<Translation> response = new Response<Translation>();
      response.setSuccess(true);
      response.setRoot(translation);

      return new ResponseEntity<>(response, HttpStatus.OK);
    }

    if (translation.getObject_context().length() > 255) {
      logger.warn("returnd but not added translation {}.{} cause object_context is too long",
          translation.getObject_context(), translation.getObject_key());

      Response<Translation> response = new Response<Translation>();
      response.setSuccess(true);
      response.setRoot(translation);

      return new ResponseEntity<>(response, HttpStatus.OK);
    }

    // Keys in the "external" context are never stored.
    if ("external".equals(translation.getObject_context())) {
      logger.info("skipping translation of \"{}\" for external context", translation.getObject_key());

      Response<Translation> response = new Response<Translation>();
      response.setSuccess(true);
      response.setRoot(translation);

      return new ResponseEntity<Response<Translation>>(response, HttpStatus.OK);
    }

    logger.info("Adding translation {}.{}", translation.getObject_context(),
        translation.getObject_key());

    try {
      // A DAO failure is logged and reported as TRANSLATION_NOT_INSERTED. On success the response
      // echoes the translation built here, not a row read back from the DAO.
      this.translationDAO.insert(translation);
      logger.trace("Added translation {}.{}", translation.getObject_context(),
          translation.getObject_key());
      Response<Translation> response = new Response<Translation>();

      response.setSuccess(true);
      response.setRoot(translation);

      return new ResponseEntity<>(response, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("error while adding translation {}.{}", translation.getObject_context(),
          translation.getObject_key(), e);
      throw new WebBaseException(HttpStatus.OK, "TRANSLATION_NOT_INSERTED",
          "sr_company_ws.error.generic", e);
    }

  }

  @DeleteMapping(value = "/translation")
  public Object deleteTranslation(@RequestBody Translation translation) throws WebBaseException {
    if (!this.session.isLogged()) {
      throw new WebBaseException(HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic");
    }

    if (!this.commonUtils.isAdmin(true)) {
      throw new WebBaseException(HttpStatus.OK, "OPERATION_NOT_PERMITTED",
          "sr_company_ws.error.account");
    }

    logger.info("Removing translation {}.{} {}", translation.getObject_context(),
        translation.getObject_key(), translation.getId());

    try {
      // The row is chosen by the id in the request body, and the whole translation is passed along
      // with it. A DAO failure becomes UNABLE_TO_DELETE_TRANSLATION.
      this.translationDAO.delete(translation.getId(), translation);

      Response<Object> res = new Response<Object>();
      res.setSuccess(true);

      return new ResponseEntity<>(res, HttpStatus.OK);
    } catch (RuntimeException e) {
      logger.error("error while removing translation {}.{} {}", translation.getObject_context(),
          translation.getObject_key(), translation.getId(), e);
      throw new WebBaseException(HttpStatus.OK, "UNABLE_TO_DELETE_TRANSLATION",
          "sr_company_ws.error.generic", e);
    }
  }

}
