/*
 * Collects the outcome of verifying one data file. It holds three success flags, three error flags
 * raised through setError codes, and the header, last hash and verified entries filled in by the
 * caller. Flags start false and can only be switched on. So hasErrors reports an error until both
 * setValidXML and setValidHeader have been called, even if no error code was set.
 */
package de.talterex.pruefsoftware.verifier;

import de.talterex.pruefsoftware.importer.DataEntry;
import de.talterex.pruefsoftware.importer.HeaderEntry;

import java.util.ArrayList;

/**
 * VerificationResult, Structure holding the verification results
 */

public class VerificationResult {

	public static final int ERROR_VERIFICATION = 0;
	public static final int ERROR_INVALID_SQN = 1000;
	public static final int ERROR_INVALID_DATA_BLOCK = 2000;
	
	private boolean flag_validXML = false;
	private boolean flag_validHeader = false;
	private boolean flag_someDataIsValid = false;
	private boolean error_verification = false;
	private boolean error_invalidSQN = false;
	private boolean error_invalidDataBlock = false;

	public HeaderEntry header = null;
	public String lastHash = null;
	public ArrayList<DataEntry> verifiedDataEntries = null;


	public void setValidXML() {
		flag_validXML = true;
	}

	public boolean isXMLValid() {
		return flag_validXML;
	}
	
	public void setValidHeader() {
		flag_validHeader = true;
	}

	public boolean isHeaderInvalid() {
		return !flag_validHeader;
	}
	
	public boolean isHeaderValid() {
		return flag_validHeader;
	}
	
	public void setFlagSomeDataIsValid() {
		flag_someDataIsValid = true;
	}

	public boolean isSomeDataValid() {
		return flag_someDataIsValid;
	}

	/**
	 * True only after setError(ERROR_VERIFICATION).
	 */
	public boolean canceledVerification() {
		return error_verification;
	}

	/**
	 * An unknown code is ignored. Each known code sets exactly one flag.
	 */
	public void setError(int error) {
		switch (error) {
		case ERROR_VERIFICATION:
			error_verification = true;
			break;
		case ERROR_INVALID_DATA_BLOCK:
			error_invalidDataBlock = true;
			break;
		case ERROR_INVALID_SQN:
			error_invalidSQN = true;
			break;
		default:
			break;
		}
	}
	
	public boolean hasErrors() {
		return !flag_validXML |
		!flag_validHeader |
		error_verification |
		error_invalidSQN |
		error_invalidDataBlock;
	}
}
