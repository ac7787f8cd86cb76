/*
 * Drives CoreTimerImpl against an in-memory MessagesContainerList and checks the published lines.
 * A timer started while another runs nests under it with one tab per level, and its lines reach
 * the container only on stop. Stopping a parent with a running child writes the parent's end
 * first, then a forced-stop note for the child. addMessage with a length cuts long text.
 */
package com.veldeza.common.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Core timers: nested timers indent under the running one, lines are published at stop, a
 * stopped parent closes its running children, long messages are cut.
 */
class CoreTimerImplTest {

	@Test
	void nestedTimersAreIndentedAndPublishedOnStop() {
		MessagesContainerList messages = new MessagesContainerList();
		CoreTimerImpl timer = new CoreTimerImpl(messages);
		timer.start("import");
		timer.start("download {}", 5);
		timer.addMessage("got {} rows", 10);
		// Nothing is published before the first stop, not even the start lines.
		assertTrue(messages.getMessages().isEmpty());
		timer.stop();
		List<String> lines = messages.getMessages();
		assertTrue(lines.get(0).startsWith("import: started at"));
		assertTrue(lines.get(1).startsWith("\tdownload 5: started at"));
		assertEquals("\tgot 10 rows", lines.get(2));
		assertTrue(lines.get(3).startsWith("\tdownload 5: ended at"));
		timer.stop("done");
		assertTrue(messages.getMessages().get(4).startsWith("import: ended at") && messages.getMessages().get(4).endsWith("for: done"));
		assertEquals("import", timer.asObjectNode().get("name").asText());
		assertEquals("download 5", timer.asObjectNode().get("childs").get(0).get("name").asText());
	}

	@Test
	void stoppingParentForcesRunningChildStop() {
		MessagesContainerList messages = new MessagesContainerList();
		CoreTimerImpl parent = new CoreTimerImpl(messages);
		parent.start("parent");
		parent.start("child");
		parent._stop(null);
		List<String> lines = messages.getMessages();
		assertTrue(lines.get(2).startsWith("parent: ended at"));
		// The order after _stop is the parent's end, then the forced-stop note, then the child's
		// end, with both child lines indented.
		assertEquals("\tForced stop by parent core timer", lines.get(3));
		assertTrue(lines.get(4).startsWith("\tchild: ended at"));
	}

	@Test
	void longMessagesAreTruncated() {
		MessagesContainerList messages = new MessagesContainerList();
		CoreTimerImpl timer = new CoreTimerImpl(messages);
		timer.start("t");
		timer.addMessage(5, "{}", "abcdefghij");
		timer.stop();
		// The limit of 5 keeps abcde and appends three dots. Index 1 is used because index 0 holds
		// the start line.
		assertEquals("abcde...", messages.getMessages().get(1));
	}
}
