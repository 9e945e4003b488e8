/*
 * Checks that the sequence numbers of a data file's entries rise by exactly one, starting from
 * whatever the first entry holds, and returns false at the first gap, repeat or drop.
 */
package de.dalrovia.validation;

import de.talterex.pruefsoftware.importer.DataEntry;
import de.talterex.pruefsoftware.importer.DataImporter;
import de.talterex.pruefsoftware.importer.HeaderEntry;
import de.talterex.pruefsoftware.verifier.VerificationResult;

import java.io.File;
import java.util.ArrayList;

public class SequenceValidation {

	public static boolean validate(File fileToBeChecked) {
		DataImporter importer = new DataImporter(fileToBeChecked
				.getAbsolutePath());

		VerificationResult result = new VerificationResult();
		DataEntry currentDataEntry = null;
		ArrayList<DataEntry> verifiedDataEntries = new ArrayList<DataEntry>();
		ArrayList<DataEntry> currentBlockOfDataEntries = new ArrayList<DataEntry>();
		HeaderEntry header = null;

		Long currentSQN = null;
		Long expectedSQN = null;

		result.setValidXML();

		while ((currentDataEntry = importer.getNextDataEntry()) != null) {
			currentBlockOfDataEntries.add(currentDataEntry);

			currentSQN = currentDataEntry.getSqn();
			// The first entry only sets the baseline. For example, 5, 6, 8 passes 6 and fails at
			// 8, where 7 was expected. A file with no entries returns true.
			if (expectedSQN == null) {
				expectedSQN = currentSQN + 1;
			} else {
				if (!currentSQN.equals(expectedSQN)) {
					result.setError(VerificationResult.ERROR_INVALID_SQN);
					return false;
				} else {
					expectedSQN = currentSQN + 1;
				}
			}
		}
		result.header = header;
		result.verifiedDataEntries = verifiedDataEntries;
		return true;
	}
}
