package de.talterex.pruefsoftware.importer;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class exists as a base class for handling XML file import.
 * It opens an XML parser using the StaX parser library.
 */
public abstract class XmlImporter extends Importer {

	XMLStreamReader parser;

	/**
	 * If the file is missing, the reader is null and createParser fails at runtime with an
	 * exception that its catch does not handle.
	 */
	public XmlImporter(String filePath){
		super(filePath);
		createParser();
	}

	public XmlImporter(InputStream is)
	{
		super(is);
		createParser();
	}

	/**
	 * Both properties must be set before the reader is created, because the factory applies them
	 * only to readers it creates afterwards.
	 */
	private void createParser()
	{
		// parser factory that creates the XML stream reader
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve DTDs or external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		// With DTD support off, entity references in the document are not expanded from external
		// sources.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			// create an XML stream reader and pass the file reader as input
			parser = factory.createXMLStreamReader(inputStreamReader);
		} catch (XMLStreamException e) {
			// On failure parser stays null, so subclasses must check it before use.
			e.printStackTrace();
		}
	}

	/**
	 * Checks the XML file against its schema.
	 */
	public abstract boolean validate();
}
