package de.talterex.pruefsoftware.importer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class acts as base class for importers. It essentially initializes the file reader.
 * It does not contain functionality to parse content since it does not function on its own.
 *
 */
public abstract class Importer {

	// a basic reader that is created within every importer
	// inputs can be file paths or existing input streams
	InputStreamReader inputStreamReader;
	/**
	 * Holds the path given to the path constructor; stays null when the importer was built from a
	 * stream.
	 */
	String filePath;
	/**
	 * Only set by the path constructor, and only when the file opened; it is null for stream-based
	 * importers.
	 */
	FileInputStream fileInputStream;

	/**
	 * Constructor to create an importer that reads from a file path.
	 * This constructor assumes that a file should be read directly from disk
	 * and does not focus on getting the input stream where the content is stored.
	 * @param filePath a file path as string
	 */
	public Importer(String filePath) {
		// save the file path for later use
		this.filePath = filePath;
		// now open the file
		try {
			// A missing file is swallowed below, so inputStreamReader stays null and subclasses
			// receive a null reader instead of an exception.
			this.fileInputStream = new FileInputStream(filePath);
			this.inputStreamReader = new InputStreamReader(this.fileInputStream);
		} catch (FileNotFoundException e) {
			// if the file could not be opened, the input stream reader is left uninitialized.
		}
	}

	/**
	 * Constructor that uses an existing input stream used as input.
	 * The input stream has to be opened before by the caller.
	 * @param inputStream the stream to read from
	 */
	public Importer(InputStream inputStream){
		// No charset is given, so bytes are decoded with the platform default charset, the same as
		// in the path constructor.
		inputStreamReader = new InputStreamReader(inputStream);
	}
}
