/*
 * Sink for timer lines: add queues a line, and drainToWriter flushes the queued lines.
 */
package com.veldeza.common.timer;

public interface MessagesContainer {
   void add(String message);

   void drainToWriter();
}
