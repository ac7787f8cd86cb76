/*
 * Queues added lines and, on each drain, appends them in order to a list. getMessages returns that
 * live list, so it shows only lines that have been drained.
 */
package com.veldeza.common.timer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class MessagesContainerList implements MessagesContainer {

	private final List<String> messages;

	private Queue<String> cache;

	public MessagesContainerList() {
		this.messages = new ArrayList<>();
		this.cache = new ArrayDeque<>();
	}

	@Override
	public void add(String message) {
		cache.add(message);
	}

	public List<String> getMessages() {
		return messages;
	}

	@Override
	public void drainToWriter() {
		messages.addAll(cache);
		cache.clear();
	}
}
