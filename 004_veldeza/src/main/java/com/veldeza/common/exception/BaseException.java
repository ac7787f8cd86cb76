package com.veldeza.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class BaseException extends RuntimeException {

	private final String code;

	private final String originalMessage;

	private final Object[] args;

	private final Map<String, Object> mapArgs;

	/**
	 * 
	 * @param code
	 * @param context
	 */
	public BaseException(String code, String context) {
		// An empty original message is used when none is supplied.
		this(code, context, "");
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param ex
	 */
	public BaseException(String code, String context, Throwable ex) {
		// The cause's localized message becomes the original message, so a null ex throws
		// NullPointerException here.
		this(code, context, ex.getLocalizedMessage(), ex);
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 */
	public BaseException(String code, String context, String originalMessage) {
		this(code, context, originalMessage, null, new Object[] {});
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param ex
	 */
	public BaseException(String code, String context, String originalMessage, Throwable ex) {
		this(code, context, originalMessage, ex, new Object[] {});
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param args
	 */
	public BaseException(String code, String context, String originalMessage, Object... args) {
		this(code, context, originalMessage, null, args);
	}

	/**
	 *
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param args
	 */
	public BaseException(String code, String context, String originalMessage, Map<String, Object> args) {
		this(code, context, originalMessage, null, args);
	}

	/**
	 *
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param args
	 * @param ex
	 */
	public BaseException(String code, String context, String originalMessage, Map<String, Object> args, Throwable ex) {
		this(code, context, originalMessage, ex, args);
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param ex
	 * @param args
	 */
	@Deprecated
	public BaseException(String code, String context, String originalMessage, Throwable ex, Object args) {
		// Accepts either a Map, an array or a single value and routes it into exactly one of args
		// or mapArgs; a null args becomes a one-element array holding null.
		super(context, ex);

		this.originalMessage = originalMessage;
		this.code = code;

		if (args instanceof Map) {
			this.mapArgs = (Map<String, Object>) args;
			this.args = null;
		} else if (args != null && args.getClass().isArray()) {
			this.mapArgs = null;
			this.args = (Object[]) args;
		} else {
			this.mapArgs = null;
			this.args = new Object[] { args };
		}
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param ex
	 * @param args
	 */
	public BaseException(String code, String context, String originalMessage, Throwable ex, Object... args) {
		// Keeps args as given; mapArgs is always null here.
		super(context, ex);

		this.originalMessage = originalMessage;
		this.code = code;

		this.mapArgs = null;
		this.args = args;
	}

	/**
	 * 
	 * @param code
	 * @param context
	 * @param originalMessage
	 * @param ex
	 * @param args
	 */
	public BaseException(String code, String context, String originalMessage, Throwable ex, Map<String, Object> args) {
		// Keeps mapArgs as given; args is always null here.
		super(context, ex);

		this.originalMessage = originalMessage;
		this.code = code;

		this.mapArgs = args;
		this.args = null;
	}

	/**
	 * 
	 * @return code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * 
	 * @return args
	 */
	public Object[] getArgs() {
		return args;
	}

	/**
	 * 
	 * @return mapArgs
	 */
	public Map<String, Object> getMapArgs() {
		return mapArgs;
	}

	/**
	 * 
	 * @return originalMessage
	 */
	public String getOriginalMessage() {
		return originalMessage;
	}

	public Throwable getException() {
		return this.getCause();
	}

	public String getDetailedMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Code: ").append(code).append("\n");
		// getMessage() holds the context string, because the context is what is passed to the
		// RuntimeException constructor.
		sb.append("Context: ").append(getMessage()).append("\n");
		sb.append("Original Message: ").append(originalMessage).append("\n");

		if (args != null && args.length > 0) {
			sb.append("Args: ");
			for (Object arg : args) {
				sb.append(arg).append(", ");
			}
			// Drops the trailing ", " left by the loop; safe because at least one arg was
			// appended.
			sb.setLength(sb.length() - 2); // rimuove l'ultima virgola e spazio
			sb.append("\n");
		}

		if (mapArgs != null && !mapArgs.isEmpty()) {
			sb.append("Map Args: ").append(mapArgs).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Returns the original message, not the context, so log output and exceptionMessage show the
	 * original text.
	 */
	@Override
	public String getLocalizedMessage() {
		return getOriginalMessage();
	}

	public String exceptionMessage(Boolean includeStack) {

		return BaseException.exceptionMessage(this, includeStack);

	}

	/**
	 * A null includeStack throws on unboxing. Without the stack the result is the message followed
	 * by a line break and an empty string.
	 */
	public static String exceptionMessage(Exception ex, Boolean includeStack) {

		StringWriter sw = new StringWriter();

		if (includeStack) {

			ex.printStackTrace(new PrintWriter(sw));
		}

		String msg = String.format("%s %n %s",
				(ex instanceof BaseException) ? ((BaseException) ex).getLocalizedMessage() : ex.getMessage(),
				sw.toString());

		return msg;

	}

}
