package com.veldeza.common.model.db.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class Api_rate_limitTest {

	@Test
	void timestampsAndViolationsAreStoredAsJsonArrays() {
		Api_rate_limit limit = new Api_rate_limit();
		assertTrue(limit.timestampsAsList().isEmpty());

		List<Long> violations = limit.violationsAsList();
		violations.add(1000L);
		limit.violationsAsList(violations);
		limit.timestampsAsList(List.of(5L, 7L));

		assertEquals("[5,7]", limit.getTimestamps());
		assertEquals(List.of(1000L), limit.violationsAsList());
	}
}
