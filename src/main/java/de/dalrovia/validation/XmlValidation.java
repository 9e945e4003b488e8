/*
 * Checks a file by handing its absolute path to a DataImporter and returning that importer's
 * validation result.
 */
package de.dalrovia.validation;

import de.talterex.pruefsoftware.importer.DataImporter;

import java.io.File;

public class XmlValidation {

	public static boolean validate(File fileToBeChecked) {
		DataImporter importer = new DataImporter(fileToBeChecked
				.getAbsolutePath());
		return importer.validate();
	}
}
