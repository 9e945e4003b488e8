package de.talterex.pruefsoftware.exporter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Base exporter that stores the target path and opens it for writing at construction.
 */
public abstract class Exporter implements ExporterInterface {
	protected String outputFilePath;
	protected FileOutputStream fileOutputStream;

	public Exporter(String outputFilePath) {
		this.outputFilePath = outputFilePath;
		try {
			// Opening here creates or truncates the file even before export runs; a failure leaves
			// fileOutputStream null, and the export then reports it.
			this.fileOutputStream = new FileOutputStream(outputFilePath);
		} catch (FileNotFoundException e) {

		}
	}
	
	@Override
	public void export() {
	}
}
