/*
 * Carries an API reply: a success flag, a typed root payload and optional pagination, plus
 * metadata and error details. The static builders set only the flag, the root and, in one variant,
 * pagination. Server, code, hash, date and the error fields are left for callers to fill through
 * setters or writeException.
 */
package com.veldeza.common.model;

import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Response<T> {

	private boolean success;
	private String server;
	private String code;
	private T root;
	private Pagination pagination;
	private String hash;
	private String exception;
	private String date;
	/**
	 * Stays an empty array, not null, until writeException replaces it. It has no setter of its
	 * own; writeException fills it together with exception and traceAsString.
	 */
	@Deprecated
	private StackTraceElement[] trace = new StackTraceElement[0];
	private String traceAsString = null;

	public static <T> Response<T> buildSuccess(T root, Pagination pagination) {
		Response<T> res = new Response<T>();
		res.setSuccess(true);
		res.setRoot(root);
		res.setPagination(pagination);
		return res;
	}

	public static <T> Response<T> buildSuccess(T root) {
		Response<T> res = new Response<T>();
		res.setSuccess(true);
		res.setRoot(root);
		return res;
	}

	public static <T> Response<T> buildFailure(T root) {
		Response<T> res = new Response<T>();
		res.setSuccess(false);
		res.setRoot(root);
		return res;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public T getRoot() {
		return root;
	}

	public void setRoot(T root) {
		this.root = root;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public void setPagination(Pagination pagination) {
		this.pagination = pagination;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}

	public StackTraceElement[] getTrace() {
		return trace;
	}

	public String getTraceAsString() {
		return traceAsString;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Walks the whole cause chain, outermost first. For an outer error "load failed" caused by
	 * "disk full", exception becomes "load failed\n\t Caused by: disk full". trace holds every
	 * frame of both throwables back to back, and traceAsString keeps Guava's printed stack trace.
	 */
	public void writeException(Throwable _exception) {
		exception = Throwables.getCausalChain(_exception).stream().map(Throwable::getMessage)
				.collect(Collectors.joining("\n\t Caused by: "));
		List<StackTraceElement> traceList = Throwables.getCausalChain(_exception).stream()
				.map(Throwable::getStackTrace).flatMap(s -> Arrays.asList(s).stream()).collect(Collectors.toList());
		trace = traceList.toArray(new StackTraceElement[0]);
		traceAsString = Throwables.getStackTraceAsString(_exception);
	}

}
