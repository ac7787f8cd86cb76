/*
 * Contract for a nestable named timer that records start, message and stop lines and can report
 * its timings as a JSON object; whether anything is recorded depends on the implementation.
 */
package com.veldeza.common.timer;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface CoreTimer {

   void start(String timerName);

   void start(String timerName, Object... args);

   void startNoLog(String timerName);

   void startNoLog(String timerName, Object... args);

   void addMessage(String message);

   void addMessage(String message, Object... args);

   void addMessage(int maxLength, String message, Object... args);

   void stop();

   void stop(String lastMessage);

   ObjectNode asObjectNode();
}
