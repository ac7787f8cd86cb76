/*
 * Wraps a CoreTimerImpl built on the given MessagesContainer and forwards every timer and message
 * call to it unchanged. It also keeps named numeric counters. asObjectNode returns the wrapped
 * timer's JSON with those counters merged into a "counters" object. Putting a counter name again
 * overwrites its earlier value.
 */
package com.veldeza.common.catalog;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.timer.CoreTimer;
import com.veldeza.common.timer.CoreTimerImpl;
import com.veldeza.common.timer.MessagesContainer;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoreTimerStatistics implements CoreTimer {

    private CoreTimer coreTimer;

    /**
     * LinkedHashMap keeps each counter in the order it was first put, which is the order it
     * appears in the JSON.
     */
    private final Map<String, Long> counters = new LinkedHashMap<>();

    public CoreTimerStatistics(MessagesContainer messagesContainer) {
        coreTimer = new CoreTimerImpl(messagesContainer);
    }

    @Override
    public void start(String timerName) {
        coreTimer.start(timerName);
    }

    @Override
    public void startNoLog(String timerName) {
        coreTimer.startNoLog(timerName);
    }

    @Override
    public void startNoLog(String timerName, Object... args) {
        coreTimer.startNoLog(timerName, args);
    }

    @Override
    public void addMessage(String message) {
        coreTimer.addMessage(message);
    }

    @Override
    public void addMessage(String message, Object... args) {
        coreTimer.addMessage(message, args);
    }

    @Override
    public void addMessage(int maxLength, String message, Object... args) {
        coreTimer.addMessage(maxLength, message, args);
    }

    @Override
    public void stop() {
        coreTimer.stop();
    }

    @Override
    public void stop(String lastMessage) {
        coreTimer.stop(lastMessage);
    }

    public void putCounter(String counter, long value) {
        counters.put(counter, value);
    }

    /**
     * Returns null for a counter name that was never put.
     */
    public Long getCounter(String counter) {
        return counters.get(counter);
    }

    @Override
    public ObjectNode asObjectNode() {
        ObjectNode res = coreTimer.asObjectNode();
        // with("counters") returns the existing child object or creates it, so every counter lands
        // in one node; with no counters, no such node is added.
        counters.forEach((k, v) -> {
            res.with("counters").put(k, v);
        });
        return res;
    }

    @Override
    public void start(String timerName, Object... args) {
        coreTimer.start(timerName, args);
    }
}
