/*
 * Exports the entries held in a shared static list as two files: a CSV table with one row per
 * entry and, only once the CSV was written in full, an XML description that names the CSV file,
 * its columns and the date range its entries cover. export() writes the CSV through its own writer
 * and takes the range from the first and last entry. createXMLFile then fills MediaEntry's static
 * fields and streams the XML through the stream Exporter opened on the chosen path. The XML is
 * emitted in a fixed element order, with raw tab and newline text for layout, and a dialog on the
 * export button's shell reports the outcome.
 */
package de.talterex.pruefsoftware.exporter;

import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.importer.DataEntry;
import de.talterex.pruefsoftware.importer.DataFileDialogSelectionListener;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class DataExporter extends Exporter {
	private static final String ALPHANUMERIC = "AlphaNumeric";
	private static final String NUMERIC = "Numeric";

	/**
	 * Passed as both prefix and namespace URI for every element, so all elements are written
	 * unqualified.
	 */
	private static final String EMPTYSTRING = new String();
	private static final String DELIMITER = ","; // csv
	private static final String TEXTQUALIFIER = "\""; // csv
	/**
	 * Also ends each XML line, through addEndLine and the raw DOCTYPE and type texts.
	 */
	private static final String NEWLINE = "\r\n"; // csv
	private static final String TAB = "\t"; // xml

	public static final String COMMA = ",";
	public static final String POINT = ".";

	/**
	 * Full path of the CSV file next to the XML file; its name part goes into the XML's URL
	 * element and the success message.
	 */
	String csvFilePath;

	/**
	 * The superclass has already opened the XML path for writing. A path ending in the XML
	 * extension has its last four characters replaced by the CSV extension, and any other path
	 * gets the CSV extension appended, so the CSV always lands in the same directory as the XML.
	 */
	public DataExporter(String outputFilePath) {
		super(outputFilePath);
		if (outputFilePath.endsWith(Strings.FILE_EXTENSION_XML_FULL))
			csvFilePath = outputFilePath.substring(0, outputFilePath.length()-4) + Strings.FILE_EXTENSION_CSV_FULL;
		else
			csvFilePath = outputFilePath + Strings.FILE_EXTENSION_CSV_FULL;
	}
	
	@Override
	public void export() {
		// Becomes true only when the CSV was written and closed, and stays true only if the XML
		// step then succeeds too.
		boolean success = false;
		Date validityFrom = null;
		Date validityTo = null;

		// create CSV file
		// instantiate BufferedWriter, closed however the export ends
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					csvFilePath), Strings.TEXTENCODING))) {
			createCSVHeader(writer, csvFilePath);
			// Entry dates are parsed with this pattern; a date that fails to parse gives no
			// validity range, so the export fails.
			SimpleDateFormat df = new SimpleDateFormat("hhmmsssyyMMdd");
			DataEntry dataEntry = null;
			// Walks the shared static list DataFileDialogSelectionListener.importedDataEntries in
			// order, so list order is the CSV row order.
			for(int dataEntryIdx = 0; dataEntryIdx < DataFileDialogSelectionListener.importedDataEntries.size(); dataEntryIdx++) {
				dataEntry = DataFileDialogSelectionListener.importedDataEntries.get(dataEntryIdx);
				// Only the first entry's date is parsed for the start of the range; the end comes
				// from the last entry after the loop, and the dates in between are never compared.
				if(validityFrom == null) {
					try {
						validityFrom = df.parse(dataEntry.getDate());
					} catch (ParseException e) {
						throw new IOException(e);
					}
				}
				createCSVEntry(writer, csvFilePath, dataEntry);
			}
			// dataEntry is the last entry here; with no imported entries there is nothing to export
			if (dataEntry == null) {
				throw new IOException("no imported entries");
			}
			try {
				validityTo = df.parse(dataEntry.getDate());
			} catch (ParseException e) {
				throw new IOException(e);
			}
			// Closing here flushes the buffer inside the try, so a failed flush still lands in the
			// catch and blocks success; the automatic close afterwards has no effect on the
			// already closed writer.
			writer.close();
			success = true;
		} catch (IOException e) {
		}
		if(success) {
			// only if success is true before, create XML
			success &= createXMLFile(validityFrom, validityTo);
		}
		
		MessageBox messageBox;
		if(success) {
			messageBox = new MessageBox(Application.btnExportData.getShell(),
					SWT.ICON_INFORMATION | SWT.OK);
			// The three arguments are the XML file's directory up to and including the last
			// separator, the XML file's name and the CSV file's name; with /out/a.xml that gives
			// /out/ and a.xml, and with no separator lastIndexOf yields -1, so the directory is
			// empty and the name is the whole path.
			messageBox.setMessage(
					MessageFormat.format(
							Strings.ExportMessageSuccessFormat,
							outputFilePath.substring(0, outputFilePath.lastIndexOf(File.separatorChar)+1),
							outputFilePath.substring(outputFilePath.lastIndexOf(File.separatorChar)+1, outputFilePath.length()),
							csvFilePath.substring(csvFilePath.lastIndexOf(File.separatorChar)+1, csvFilePath.length())
					));
		} else {
			messageBox = new MessageBox(Application.btnExportData.getShell(),
					SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage(Strings.ExportMessageFail);
		}
		messageBox.setText(Strings.ExportMessageTitle);
		messageBox.open();
		
	}

	/**
	 * Fills MediaEntry's static fields from the range and the CSV path, then streams the whole XML
	 * document and closes the stream; returns false if the stream is missing or any write fails,
	 * true only after a complete write.
	 */
	private boolean createXMLFile(Date validityFrom, Date validityTo) {
		SimpleDateFormat df = new SimpleDateFormat(MediaEntry.Table.FORMATSTRING_JAVA);
		MediaEntry.Name = MediaEntry.NAME;
		MediaEntry.Table.Url = csvFilePath.substring(csvFilePath.lastIndexOf(File.separatorChar)+1, csvFilePath.length());
		MediaEntry.Table.Name = Strings.MediaTableName;
		// yyyyMMdd renders each date as eight digits, year first, matching the YYYYMMDD text
		// written as the validity format.
		MediaEntry.Table.ValidityFrom = df.format(validityFrom);
		MediaEntry.Table.ValidityTo = df.format(validityTo);
	        df = new SimpleDateFormat(Strings.DateFormat);
		// The description shows the same two dates in the display format taken from Strings.
		MediaEntry.Table.Description = MessageFormat.format(Strings.MediaTableDescriptionFormat, df.format(validityFrom), df.format(validityTo));
		MediaEntry.Table.ValidityFormat = MediaEntry.Table.FORMATSTRING;
		MediaEntry.Table.DecimalSymbol = COMMA;
		MediaEntry.Table.DigitGroupingSymbol = POINT;

		XMLOutputFactory outputFactory = XMLOutputFactory
				.newInstance();
        XMLEventWriter eventWriter = null;
        // the XML goes through the stream that Exporter opened on the chosen path, null when the
        // path could not be opened
        if (fileOutputStream == null) {
        	return false;
        }
        try {
			eventWriter = outputFactory
			        .createXMLEventWriter(fileOutputStream);
		} catch (XMLStreamException e) {
			e.printStackTrace();
			return false;
		}
        XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        StartDocument startDocument = eventFactory
        		.createStartDocument();

        try {
        	// Start document, raw DOCTYPE text and the DataSet root come first; every later write
        	// nests inside the root until its end element below.
        	eventWriter.add(startDocument);
	        addEndLine(eventWriter, 1);
	
	        XMLEvent dtd = eventFactory.createDTD(
	        		"<!DOCTYPE DataSet SYSTEM \"gdpdu-01-08-2002.dtd\">" + NEWLINE);
	        eventWriter.add(dtd);
	
	        StartElement startElement = eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING,
	        		                               DataSetEntry.DATASET);
	        eventWriter.add(startElement);
	        addEndLine(eventWriter, 1);
	
	        // Version and DataSupplier sit directly under DataSet; Media follows and wraps the
	        // Name element and the Table description.
	        createXMLElement(eventWriter, DataSetEntry.VERSION, "1.0");
	        createDataSupplier(eventWriter);
	
	        addTabs(eventWriter, 1);
	        eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.MEDIA));
	        addEndLine(eventWriter, 1);
	
	        addTabs(eventWriter, 1);
	        createXMLElement(eventWriter, MediaEntry.NAME, MediaEntry.Name);
	
	        createTable(eventWriter);
	        
	        addTabs(eventWriter, 1);
	        eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.MEDIA));
	        addEndLine(eventWriter, 1);
	
	        eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING,
	                DataSetEntry.DATASET));
	        addEndLine(eventWriter, 1);
	
	        eventWriter.add(eventFactory.createEndDocument());
	        eventWriter.close();
	        // the event writer leaves the file's stream open
	        fileOutputStream.close();
	        
	        return true;
		} catch (XMLStreamException | IOException e) {
			e.printStackTrace();
		}
        return false;
	}

	/**
	 * Writes the Table element: URL, Name, Description, the Validity block, the two number
	 * symbols, then the VariableLength block describing each CSV column.
	 */
	private void createTable(XMLEventWriter eventWriter) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		
        addTabs(eventWriter, 2);
		eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.TABLE));
		addEndLine(eventWriter, 1);
		
        addTabs(eventWriter, 2);
		createXMLElement(eventWriter, MediaEntry.Table.URL, MediaEntry.Table.Url);
        addTabs(eventWriter, 2);
		createXMLElement(eventWriter, MediaEntry.Table.NAME, MediaEntry.Table.Name);
        addTabs(eventWriter, 2);
		createXMLElement(eventWriter, MediaEntry.Table.DESCRIPTION, MediaEntry.Table.Description);
		createValidity(eventWriter, MediaEntry.Table.ValidityFrom, MediaEntry.Table.ValidityTo);
        addTabs(eventWriter, 2);
		createXMLElement(eventWriter, MediaEntry.Table.DECIMALSYMBOL, MediaEntry.Table.DecimalSymbol);
        addTabs(eventWriter, 2);
		createXMLElement(eventWriter, MediaEntry.Table.DIGITGROUPINGSYMBOL, MediaEntry.Table.DigitGroupingSymbol);
		
        addTabs(eventWriter, 3);
		eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLELENGTH));
		addEndLine(eventWriter, 1);
		
		// These column names and their order must match the header written by createCSVHeader and
		// the fields written by createCSVEntry; sqn is the only primary key.
		createVariableColumn(eventWriter, "sqn", NUMERIC, true);
		createVariableColumn(eventWriter, "stake", ALPHANUMERIC, false);
		createVariableColumn(eventWriter, "date", ALPHANUMERIC, false);
		createVariableColumn(eventWriter, "hash", ALPHANUMERIC, false);
		createVariableColumn(eventWriter, "sig", ALPHANUMERIC, false);
		createVariableColumn(eventWriter, "validity", ALPHANUMERIC, false);
		createVariableColumn(eventWriter, "header", NUMERIC, false);

        addTabs(eventWriter, 3);
		eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLELENGTH));
		addEndLine(eventWriter, 1);

        addTabs(eventWriter, 2);
		eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.TABLE));
		addEndLine(eventWriter, 1);
	}

	/**
	 * A DTD event's text is written out as given, so an event holding only CRLF puts a bare line
	 * break into the output; addTabs does the same with tabs.
	 */
	private void addEndLine(XMLEventWriter eventWriter, int endLines) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		XMLEvent endLine = eventFactory.createDTD(NEWLINE);
		for(int i=0; i<endLines;i++)
			eventWriter.add(endLine);
	}

	private void addTabs(XMLEventWriter eventWriter, int tabs) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		XMLEvent tab = eventFactory.createDTD(TAB);
		for(int i=0; i<tabs;i++)
			eventWriter.add(tab);
	}

	/**
	 * Writes Validity holding a Range with From and To, then Format; since createXMLElement adds
	 * one tab of its own, From and To end up with five tabs and Format with four.
	 */
	private void createValidity(XMLEventWriter eventWriter, String from, String to) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		
		addTabs(eventWriter, 3);
		eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VALIDITY));
		addEndLine(eventWriter, 1);
		
        addTabs(eventWriter, 4);
		eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.RANGE));
		addEndLine(eventWriter, 1);

        addTabs(eventWriter, 4);
		createXMLElement(eventWriter, MediaEntry.Table.FROM, from);

		addTabs(eventWriter, 4);
		createXMLElement(eventWriter, MediaEntry.Table.TO, to);

        addTabs(eventWriter, 4);
		eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.RANGE));
		addEndLine(eventWriter, 1);

        addTabs(eventWriter, 3);
		createXMLElement(eventWriter, MediaEntry.Table.FORMAT, MediaEntry.Table.FORMATSTRING);

        addTabs(eventWriter, 3);
		eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VALIDITY));
		addEndLine(eventWriter, 1);
	}

	/**
	 * Writes one VariablePrimaryKey or VariableColumn element with the column's Name and an empty
	 * type element; isPrimaryKey picks the element name for both the start and the end tag, so
	 * they always match.
	 */
	private void createVariableColumn(XMLEventWriter eventWriter, String name, String type,
			boolean isPrimaryKey) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        addTabs(eventWriter, 4);
        if(isPrimaryKey)
	        eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLEPRIMARYKEY));
        else
	        eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLECOLUMN));
	        
        addEndLine(eventWriter, 1);
        addTabs(eventWriter, 4);
        createXMLElement(eventWriter, MediaEntry.NAME, name);

        addTabs(eventWriter, 5);
        // The type element is written as raw text with its own line break; a type other than the
        // two constants writes no type element at all.
        if(type.equals(ALPHANUMERIC))
	        eventWriter.add(eventFactory.createDTD("<" + ALPHANUMERIC + "/>" + NEWLINE));
        else if(type.equals(NUMERIC))
	        eventWriter.add(eventFactory.createDTD("<" + NUMERIC + "/>" + NEWLINE));
	        
        addTabs(eventWriter, 4);
        if(isPrimaryKey)
	        eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLEPRIMARYKEY));
        else
	        eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, MediaEntry.Table.VARIABLECOLUMN));
        addEndLine(eventWriter, 1);
	}

	/**
	 * Writes DataSupplier with Name, Location and Comment read from DataSupplierEntry's static
	 * fields as they stand at this moment.
	 */
	private void createDataSupplier(XMLEventWriter eventWriter) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		XMLEvent end = eventFactory.createDTD(NEWLINE);
		addTabs(eventWriter, 1);
		
        eventWriter.add(eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, DataSupplierEntry.DATASUPPLIER));
        eventWriter.add(end);
        addTabs(eventWriter, 1);
        createXMLElement(eventWriter, DataSupplierEntry.NAME, DataSupplierEntry.Name);
        addTabs(eventWriter, 1);
        createXMLElement(eventWriter, DataSupplierEntry.LOCATION, DataSupplierEntry.Location);
        addTabs(eventWriter, 1);
        createXMLElement(eventWriter, DataSupplierEntry.COMMENT, DataSupplierEntry.Comment);
        addTabs(eventWriter, 1);
        eventWriter.add(eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, DataSupplierEntry.DATASUPPLIER));
        eventWriter.add(end);
	}
	
	/**
	 * Writes start tag, text and end tag on a single line; it adds one tab of its own, so a
	 * caller's addTabs(2) indents the element by three tabs.
	 */
	private void createXMLElement(XMLEventWriter eventWriter, String name, String value) throws XMLStreamException {
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();

		StartElement sElement = eventFactory.createStartElement(EMPTYSTRING, EMPTYSTRING, name);
		addTabs(eventWriter, 1);
        eventWriter.add(sElement);
        // The value goes in as a Characters event, which the writer escapes, unlike the raw DTD
        // text used for layout.
        Characters characters = eventFactory.createCharacters(value);
        eventWriter.add(characters);
        EndElement eElement = eventFactory.createEndElement(EMPTYSTRING, EMPTYSTRING, name);
        eventWriter.add(eElement);
        addEndLine(eventWriter, 1);
	}
	
	/**
	 * Writes the column names in the order createTable declares them, ending with CRLF.
	 */
	private void createCSVHeader(Writer writer, String csvFile) {
		try {
			writer.write("sqn"+DELIMITER+"stake"+DELIMITER+"date"+DELIMITER+"hash"+DELIMITER+"sig"+DELIMITER+"validity"+DELIMITER+"header"+NEWLINE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one CSV row: stake, hash and signature are wrapped in double quotes, and a missing
	 * hash or signature becomes an empty quoted field, while sqn, date, validity and header go in
	 * bare. An entry with sqn 7, stake S, date D, no hash, signature G, validity V and header 2
	 * gives 7,"S",D,"","G",V,2 followed by CRLF.
	 */
	private void createCSVEntry(Writer writer, String csvFile, DataEntry entry) {
		try {
			String entryLine = (entry.getSqn()+DELIMITER+
					(TEXTQUALIFIER+entry.getStake()+TEXTQUALIFIER)+DELIMITER+
					entry.getDate()+DELIMITER
					);
			// hash
			if(entry.getHash() == null)
				entryLine += TEXTQUALIFIER+TEXTQUALIFIER+DELIMITER;
			else
				entryLine += TEXTQUALIFIER+entry.getHash()+
						TEXTQUALIFIER+DELIMITER;

			// signature -> seal entry
			if(entry.getSignature() == null) // not signed entry
				entryLine += TEXTQUALIFIER+TEXTQUALIFIER+DELIMITER;
			else // signed entry
				entryLine += TEXTQUALIFIER+entry.getSignature()+TEXTQUALIFIER+DELIMITER;
			
			// validity -> for every entry
			entryLine += entry.getValidity()+DELIMITER;
			// header
			entryLine += entry.getHeaderNumber()+NEWLINE;
			
			writer.write(entryLine);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
