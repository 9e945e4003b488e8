package de.talterex.pruefsoftware.utils;

/**
 * CertificateElementExtractor, Utilities to parse the X509Certificate
 */

public class CertificateElementExtractor {

	private static final String COMMA = ",";
	private static final String EQUALS = "=";

	public static final String CN = "CN";
	public static final String O = "O";
	public static final String OU = "OU";
	public static final String L = "L";
	public static final String C = "C";
	
	public static String getElement ( String x509CertificateElement, String distinguishedName )
	{
		int startIndex = 0;
		int endIndex = 0;

		// The first match of "NAME=" wins anywhere in the string, so the search for "C=" also
		// matches inside "OC=" or a value holding "C=".
		startIndex = distinguishedName.indexOf(x509CertificateElement + EQUALS);
		if (startIndex == -1) {
			// An absent element gives an empty string, never null, so callers can compare the
			// result directly.
			return new String();
		}

		// The value ends at the next comma or at the end of the string, so a value with an escaped
		// comma is cut at that comma.
		endIndex = distinguishedName.indexOf(COMMA, startIndex);
		if (endIndex == -1) {
			endIndex = distinguishedName.length();
		}

		// The value starts one character past the element name, skipping the equals sign; for
		// "CN=Alice,O=X" and element "CN" this yields "Alice".
		String result = distinguishedName.substring(startIndex + x509CertificateElement.length() + 1, endIndex);

		return result;
	}

}
