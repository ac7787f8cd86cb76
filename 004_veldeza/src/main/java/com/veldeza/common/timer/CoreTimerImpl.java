/*
 * Times named sections as a tree and writes tab-indented text lines about them to one
 * MessagesContainer shared by the whole tree. Calling start while a timer runs opens a child under
 * the deepest running timer, so start/stop pairs nest. addMessage and stop act on that deepest
 * running timer, found by following the last child at each level. Each stop queues its end line,
 * force-stops its children that still run, and then drains the container. The tree can also be
 * searched for elapsed time by name or rendered as JSON.
 */
package com.veldeza.common.timer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class CoreTimerImpl implements CoreTimer {

	private final MessagesContainer messages;

	/**
	 * Nesting level; prefix holds this many tab characters so that child lines are indented under
	 * their parent's lines.
	 */
	private final int treeDepth;
	private final String prefix;

	private final Stopwatch timer;

	private String timerName;
	private LocalDateTime startTime;
	private volatile LocalDateTime endTime;

	private static final DateTimeFormatter dateTimeFormatter =
			DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * Children in start order; getCurrent only looks at the last one when it looks for the running
	 * timer.
	 */
	private final List<CoreTimerImpl> childs;

	public CoreTimerImpl() {
		this(new MessagesContainerList());
	}

	public CoreTimerImpl(MessagesContainer _messages) {
		this(_messages, 0);
	}

	public CoreTimerImpl(MessagesContainer _messages, int treeDepth) {
		this.timerName = null;
		this.startTime = null;

		this.timer = Stopwatch.createUnstarted();
		this.childs = new ArrayList<>();

		this.messages = _messages;

		this.treeDepth = treeDepth;

		// Example: depth 2 gives the prefix "\t\t".
		prefix = IntStream.range(0, this.treeDepth).mapToObj(index -> "\t").collect(Collectors.joining());
	}

	public CoreTimerImpl(String _timerName, MessagesContainerList _messages) {
		this(_timerName, _messages, 0, false);
	}

	public CoreTimerImpl(String _timerName, MessagesContainer _messages,
						 boolean noLog) {
		this(_timerName, _messages, 0, noLog);
	}

	/**
	 * Creates the timer and starts it at once, without a start line when noLog is true.
	 */
	public CoreTimerImpl(String _timerName,
						 MessagesContainer _messages, int treeDepth, boolean noLog) {
		this(_messages, treeDepth);
		if (noLog) {
			startNoLog(_timerName);
		} else {
			start(_timerName);
		}
	}

	/**
	 * SLF4J "{}" placeholders in the name are filled from args, so start("load {}", "users") names
	 * the timer "load users".
	 */
	public void start(String _timerName, Object... args) {
		FormattingTuple message = arrayFormat(_timerName, args);
		start(message.getMessage());
	}

	public void startNoLog(String _timerName, Object... args) {
		FormattingTuple message = arrayFormat(_timerName, args);
		startNoLog(message.getMessage());
	}

	public void start(String _timerName) {
		_start(_timerName, false);
	}

	public void startNoLog(String _timerName) {
		_start(_timerName, true);
	}

	/**
	 * An idle timer becomes the running timer itself. A running timer passes the request to its
	 * deepest running descendant, which opens a child one level deeper. Example: start("a"),
	 * start("b"), start("c") builds a > b > c; stop() then ends c, and the next start adds a
	 * second child under b.
	 */
	private void _start(String _timerName, boolean noLog) {
		if (isRunning()) {
			CoreTimerImpl current = getCurrent();
			if (current == this) {
				CoreTimerImpl res = new CoreTimerImpl(_timerName, messages, treeDepth + 1, noLog);
				current.addChild(res);
			} else {
				if (noLog) {
					current.startNoLog(_timerName);
				} else {
					current.start(_timerName);
				}
			}
		} else {
			this.timerName = _timerName;
			this.startTime = LocalDateTime.now();
			// reset drops time left from an earlier run, so a restarted timer counts from zero.
			this.timer.reset().start();
			if (noLog) return;
			FormattingTuple message = arrayFormat("{}{}: started at {}",
					prefix, timerName, dateTimeFormatter.format(startTime));
			messages.add(message.getMessage());
		}
	}

	private void addChild(CoreTimerImpl res) {
		this.childs.add(res);
	}

	/**
	 * Follows the last child while it is running and stops at a timer that has no children or
	 * whose last child has stopped. The result is the deepest running timer, or this one when
	 * nothing below it runs.
	 */
	private CoreTimerImpl getCurrent() {
		if (this.childs.size() == 0) {
			return this;
		} else {
			CoreTimerImpl lastChild = this.childs.get(this.childs.size() - 1);
			if (lastChild.isStopped()) {
				return this;
			} else {
				return lastChild.getCurrent();
			}
		}
	}

	private boolean isStopped() {
		return !isRunning();
	}

	private boolean isRunning() {
		return timer.isRunning();
	}

	public void addMessage(String logMessage) {
		getCurrent()._addMessage(logMessage);
	}

	private void _addFormattingTuple(final int maxLength,
									 final FormattingTuple _logMessage) {
		String logMessage;
		// Example: with maxLength 10, a 25-character message keeps its first 10 characters plus
		// "..."; a maxLength of 0 or less keeps the whole text.
		if (maxLength > 0 && _logMessage.getMessage().length() > maxLength) {
			logMessage =
					_logMessage.getMessage().substring(0, maxLength) + "...";
		} else {
			logMessage = _logMessage.getMessage();
		}
		messages.add(arrayFormat("{}{}", prefix, logMessage).getMessage());

		// SLF4J takes a trailing Throwable that no placeholder uses as the throwable; its stack
		// trace is queued as a separate line.
		if (_logMessage.getThrowable() != null) {
			messages.add(Throwables.getStackTraceAsString(_logMessage.getThrowable()));
		}
	}

	/**
	 * Example: 1234 ms gives "1.234s".
	 */
	private String elapsedAsSeconds() {
		long millis = timer.elapsed(TimeUnit.MILLISECONDS);
		double seconds = ((double) millis / 1000D);
		return "" + seconds + "s";
	}

	public void addMessage(String logMessage, Object... args) {
		getCurrent()._addMessage(logMessage, args);
	}

	public void addMessage(int maxLength, String logMessage, Object... args) {
		getCurrent()._addMessage(maxLength, logMessage, args);
	}

	private void _addMessage(String logMessage, Object... args) {
		// Default cap of 1500 characters for messages logged without an explicit length.
		_addMessage(1500, logMessage, args);
	}

	private void _addMessage(int maxLength, String logMessage, Object... args) {
		FormattingTuple logMessageFormatted = arrayFormat(logMessage, args);
		// When the last argument is a Throwable, truncation is turned off, so the text before the
		// stack trace is kept whole.
		if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
			_addFormattingTuple(0, logMessageFormatted);
		} else {
			_addFormattingTuple(maxLength, logMessageFormatted);
		}
	}


	public void stop() {
		getCurrent()._stop((String) null);
	}

	public void stop(String endMessage) {
		getCurrent()._stop(endMessage);
	}

	/**
	 * Reached through getCurrent from stop. A timer that is already stopped returns at once, so
	 * repeated stops add no lines.
	 */
	public void _stop(String endMessage) {
		if (isStopped()) return;
		this.endTime = LocalDateTime.now();
		this.timer.stop();
		FormattingTuple message;
		if (StringUtils.isBlank(endMessage)) {
			message = arrayFormat("{}{}: ended at {} " +
							"after {}", prefix, timerName,
					dateTimeFormatter.format(endTime), "" + elapsedAsSeconds());
		} else {
			message = arrayFormat("{}{}: ended at {} " +
							"after {} for: {}", prefix, timerName,
					dateTimeFormatter.format(endTime), "" + elapsedAsSeconds(),
					endMessage.toString());
		}
		messages.add(message.getMessage());
		// Children that still run are ended with a "Forced stop" note, and each of their stops
		// also drains the container.
		childs.forEach(c -> c.forcedStop());
		// Queued lines reach the container's output only here, so nothing is visible until some
		// timer in the tree stops.
		messages.drainToWriter();
	}

	/**
	 * addMessage and stop act on getCurrent(), which is the deepest running timer under this one.
	 */
	public void forcedStop() {
		if (isStopped()) return;
		addMessage("Forced stop by parent core timer");
		stop();
	}

	private FormattingTuple arrayFormat(final String messagePattern,
										final Object... argArray) {
		return MessageFormatter.arrayFormat(messagePattern, argArray);
	}

	/**
	 * Checks this timer's name, then every direct child's name, then each child's subtree in turn.
	 * It returns the first matching elapsed time, or null when no name matches.
	 */
	public Duration getTime(String _timerName) {
		if (timerName.equals(_timerName)) return timer.elapsed();
		Duration res = childs.stream()
				.filter(c -> c.timerName.equals(_timerName)).map(c -> c.timer
						.elapsed()).findFirst().orElse(null);
		if (res != null) return res;
		return childs.stream()
				.map(c -> c.getTime(_timerName))
				.filter(Objects::nonNull)
				.findFirst().orElse(null);
	}

	@Override
	public ObjectNode asObjectNode() {
		ObjectNode res = JsonNodeFactory.instance.objectNode();
		res.put("name", timerName);
		// Whole seconds, truncated: 1.9 s is reported as 1.
		res.put("elapsed", timer.elapsed(TimeUnit.SECONDS));
		// The "childs" array is created only when there is at least one child.
		childs.forEach(c -> res.withArray("childs").add(c.asObjectNode()));
		return res;
	}
}
