/*
 * Declares the API service: three raw-proxy overloads forward the current request, and the
 * runOnApi variants pass an SrApi to a caller-supplied function and return its result. runOnDanea
 * and runOnPaypal are default methods that throw UnsupportedOperationException unless an
 * implementation overrides them.
 */
package com.veldeza.webcommon;

import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.master.ws.account.SessionManager;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.function.FailableFunction;
import org.springframework.web.multipart.MultipartFile;

public interface SrApiService {

	/**
	 * The three overloads differ only in the forwarded request body: none, a raw stream, or one
	 * uploaded file.
	 */
	void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, SrApi srApi)
			throws BaseException;
	
	void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, InputStream is, SrApi srApi)
			throws BaseException;

	void createRawRemoteApiServerRequest(HttpServletRequest request, HttpServletResponse response, MultipartFile multipartFile, SrApi srApi)
			throws BaseException;
	

	<T> T runOnApi(String requestID, SessionManager sm, final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException;

	<T> T runOnApiArchived(String requestID, SessionManager sm, final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException;

	<T> T runOnApi(String requestID, Object jbody, SessionManager sm, final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException;
	
	<T> T runOnApi(RunOnApiParams<T> params)throws WebBaseException;


	/**
	 * UnsupportedOperationException is unchecked, so callers get no compile-time sign that a
	 * non-overriding implementation always fails here.
	 */
	default <T> T runOnDanea(
			String requestID,
			SessionManager sm,
			final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException {

		throw new UnsupportedOperationException("runOnDanea is not implemented");
	}

	default <T> T runOnDanea(
			String requestID,
			Object jbody,
			SessionManager sm,
			final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException {

		throw new UnsupportedOperationException("runOnDanea is not implemented");
	}

	/**
	 * Same default behaviour as runOnDanea: it throws on every call unless overridden.
	 */
	default <T> T runOnPaypal(
			String requestID,
			SessionManager sm,
			final FailableFunction<SrApi, T, WebBaseException> command)
			throws WebBaseException {

		throw new UnsupportedOperationException("runOnDanea is not implemented");
	}

}
