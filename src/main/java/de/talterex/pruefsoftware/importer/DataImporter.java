package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * Handles the data import.
 *
 */
public class DataImporter extends XmlImporter {
	/**
	 * The file size in bytes, read once, serves as the progress maximum.
	 */
	double fileLength;
	
	public DataImporter(String filePath)
	{
		super(filePath);
		File file = new File(filePath);
		fileLength = file.length();
	}
	
	/**
	 * Advances the stream to the next entry or entryWithSig start tag. Returns null at end of
	 * input or on a stream error.
	 */
	public DataEntry getNextDataEntry() {
		DataEntry dataEntry = new DataEntry();

		try {
			while (parser.hasNext()) {
				// Is it an entry or entryWithSig element?
				if (parser.getEventType() == XMLStreamConstants.START_ELEMENT &&
					(parser.getLocalName().equals(DataEntry.ENTRY) ||
					 parser.getLocalName().equals(DataEntry.ENTRYWITHSIG))) {
					
				    // Finally, collect the data for a DataEntry object
				    dataEntry.setStake(parser.getAttributeValue(null, DataEntry.STAKE));
				    // A missing or non-numeric sqn throws NumberFormatException, which this catch
				    // does not handle.
				    dataEntry.setSqn(new Long(parser.getAttributeValue(null, DataEntry.SQN)));
				    dataEntry.setDate(parser.getAttributeValue(null, DataEntry.DATE));
				    dataEntry.setHash(parser.getAttributeValue(null, DataEntry.HASH));
				    dataEntry.setSignature(parser.getAttributeValue(null, DataEntry.SIG));
				    // The parser is moved past the start tag so the next call does not return the
				    // same element.
				    parser.next();
					
					return dataEntry;
				}
				parser.next();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Collects header child fields until the closing header tag. Returns null if the stream ends
	 * or fails first.
	 */
	public HeaderEntry getHeaderEntry() {
		HeaderEntry headerEntry = new HeaderEntry();
		
		try {
			while (parser.hasNext()) {
				// getElementText leaves the parser on the END_ELEMENT, so the end-tag check below
				// still sees it.
				if (parser.getEventType() == XMLStreamConstants.START_ELEMENT) {
					if (parser.getLocalName().equals(HeaderEntry.ID)) {
						headerEntry.setDevice_id(parser.getElementText());
					} else if (parser.getLocalName().equals(HeaderEntry.VERSION)) {
						headerEntry.setSoftware_version(parser.getElementText());
					} else if (parser.getLocalName().equals(HeaderEntry.SWHASH)) {
						headerEntry.setSoftware_swhash(parser.getElementText());
					} else if (parser.getLocalName().equals(HeaderEntry.PHASH)) {
						headerEntry.setPreviousEntryHash(parser.getElementText());
					}
				}
				
				if (parser.getEventType() == XMLStreamConstants.END_ELEMENT) {
					if (parser.getLocalName().equals(HeaderEntry.HEADER)) {
						return headerEntry;
					}
				}
				parser.next();
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public boolean validate() {
		Source xmlFile = new StreamSource(filePath);
		SchemaFactory schemaFactory = SchemaFactory
		    .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = null;
		try {
		  URL url = Application.class.getResource(Strings.RESSOUCES_DEFINITIONS_VDAI_IMPORT_XSD);
		  schema = schemaFactory.newSchema(
		      url);
		} catch (SAXException e1) {
		  e1.printStackTrace();
		}
		// If the schema could not be loaded, schema is null and this throws NullPointerException.
		Validator validator = schema.newValidator();
		// Don't resolve external DTDs or schemas referenced by the imported file
		try {
		  // An empty string allows no protocols for external DTD or schema access during
		  // validation.
		  validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		  validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		} catch (SAXException e) {
		  e.printStackTrace();
		}
		try {
		  validator.validate(xmlFile);
		  return true;
		} catch (SAXException e) {
		} catch (IOException e) {
		  e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * @return Retrieves the current position of the reader in the file.
	 * Use this method to get a value suitable for a progress bar for the display.
	 */
	public double getPosition()
	{
		double position = 0.0;
		try {
			// Reports the byte position of the underlying stream. Buffered reading can put it
			// ahead of the parser.
			position = fileInputStream.getChannel().position();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return position;
	}

	/**
	 * @return Retrieves the maximum value for the position of the reader in the file.
	 * Use this method to get a max value suitable for a progress bar for the display.
	 */
	public double getMaxPosition()
	{
		return fileLength;
	}
}
