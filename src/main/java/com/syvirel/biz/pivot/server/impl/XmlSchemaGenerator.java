package com.syvirel.biz.pivot.server.impl;

import com.syvirel.fwk.serialization.impl.JaxbConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

/**
 * This class generates the XML Schema (xsd) of the JAXB configured classes into the given directory.
 */
public class XmlSchemaGenerator {

	/** logger */
	private static final Logger logger = Logger.getLogger(XmlSchemaGenerator.class.getName());


	/** Default Output Path */
	public static final String DEFAULT_PATH = "./impl/src/main/resources/DESC-INF/";


	/**
	 * XSD Generation
	 *
	 * @param args String[] - args[0] (optional): Output Directory
	 * @throws Exception if an error occurred
	 */
	public static void main(String[] args) throws Exception {

		final JaxbConfiguration configuration = new JaxbConfiguration();
		configuration.configure();

		final String path;
		if(args!=null && args.length>0)	{ path = args[0]; }
		else { path = DEFAULT_PATH; }
		logger.info("Generating XML Schema into " +path +" ("+ configuration.getClasses().length +" classes)");

		configuration.getContext().generateSchema(new SchemaOutputResolver() {

			@Override
			public Result createOutput(String namespace, String fileName) throws IOException {

				// Only the known namespace gets a fixed file name; any other namespace keeps the
				// name JAXB proposed and is still written, with a warning.
				if("http://www.syvirel.com".equals(namespace)) {
					fileName = "activepivot-types.xsd";
				} else {
					logger.warning("Received an unexpected XML Namespace: '"+namespace+"'");
				}

				// The path is concatenated without a separator, so a directory given in args[0]
				// must end with a slash, as the default does.
				String filePath = path +fileName;
				File file = new File(filePath);
				file.createNewFile();
				System.out.println(file);
				FileWriter fw = new FileWriter(file);
				final StreamResult result = new StreamResult(fw);
				// The system id is the bare file name, so references between generated schemas
				// resolve relative to each other rather than to the output directory.
				result.setSystemId(fileName);
				return result;
			}
		});
	}
}
