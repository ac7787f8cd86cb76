/*
 * Satisfies the timer contract with methods that do nothing, so callers can time and log code
 * unconditionally while nothing is recorded. Calls have no effect in any order.
 */
package com.veldeza.common.timer;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class CoreTimerNoopImpl implements CoreTimer {
    @Override
    public void start(String timerName) {
        // intentional
    }

    @Override
    public void startNoLog(String timerName) {
        // intentional
    }

    @Override
    public void startNoLog(String timerName, Object... args) {
        // intentional
    }

    @Override
    public void addMessage(String message) {
        // intentional
    }

    @Override
    public void stop() {
        // intentional
    }

    @Override
    public void stop(String lastMessage) {
        // intentional
    }

    @Override
    public void addMessage(String message, Object... args) {
        // intentional
    }

    @Override
    public ObjectNode asObjectNode() {
        // Returns a new empty node on each call, with no name, elapsed or children fields, so
        // callers that serialize timings still get a valid object.
        return JsonNodeFactory.instance.objectNode();
    }

    @Override
    public void start(String timerName, Object... args) {

    }

    @Override
    public void addMessage(int maxLength, String message, Object... args) {

    }
}
