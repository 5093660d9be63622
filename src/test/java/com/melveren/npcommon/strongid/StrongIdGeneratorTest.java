package com.melveren.npcommon.strongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrongIdGeneratorTest {

	@Test
	public void generatedIdsCheckAndAlteredOnesDoNot() {
		String id = StrongIdGenerator.getInstance().generateStrongID(false);
		assertEquals(StrongIdGenerator.STRONGID_LENGTH, id.length());
		assertTrue(StrongIdGenerator.isStrongId(id));
		assertTrue(StrongIdGenerator.isStrongId(id.toLowerCase()));
		assertEquals(id, StrongIdGenerator.getCanonical(id.toLowerCase()));

		// another seed under the same check mask fails the check
		char c = id.charAt(12);
		String altered = id.substring(0, 12) + (c == 'A' ? 'B' : 'A') + id.substring(13);
		assertFalse(StrongIdGenerator.isStrongId(altered));

		String shortId = StrongIdGenerator.getInstance().generateStrongID(true);
		assertEquals(StrongIdGenerator.STRONGID_LENGTH_NEW, shortId.length());
		assertTrue(StrongIdGenerator.isStrongId(shortId));
		assertFalse(StrongIdGenerator.isStrongId("abc-defg"));
	}
}
