package com.syvirel.biz.pivot.server.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML schema of the JAXB configured classes, written by the generator's main. */
class XmlSchemaGeneratorTest {

	@Test
	void writesTheSchemaIntoTheFolder(@TempDir Path folder) throws Exception {
		// The trailing separator matters: the schema file has to land inside the folder that the
		// next line reads from.
		XmlSchemaGenerator.main(new String[] { folder + "/" });
		final String xsd = Files.readString(folder.resolve("activepivot-types.xsd"));
		assertTrue(xsd.contains("targetNamespace=\"http://www.syvirel.com\"") && xsd.contains("name=\"managerDescription\""), xsd);
		// A folder that does not exist makes main throw; main does not create it.
		assertThrows(Exception.class, () -> XmlSchemaGenerator.main(new String[] { folder + "/missing/" }));
	}
}
