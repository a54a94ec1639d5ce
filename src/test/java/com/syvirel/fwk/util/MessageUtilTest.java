package com.syvirel.fwk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageUtilTest {

	@Test
	void formsMessagesFromDefaultTexts() {
		// Default text declared by the message class of the bundle
		assertEquals("Parameters size should be 2, but now is 3.",
				MessageUtil.formMessage("activepivot-core", "EXC_WRONG_PARAMETER_COUNT", 2, 3));
		// A key known nowhere gives the key and its parameters
		assertEquals("NO_SUCH_KEY a 1", MessageUtil.formMessage("no-such-bundle", "NO_SUCH_KEY", "a", 1));
	}

}
