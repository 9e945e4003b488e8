package de.talterex.pruefsoftware.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

		// "NAME=" counts only at the start or after an unescaped comma, so the search for "C="
		// does not match inside "DC=" or a value holding "C=".
		Matcher element = Pattern.compile("(^|[^\\\\]" + COMMA + ")\\s*" + Pattern.quote(x509CertificateElement + EQUALS))
				.matcher(distinguishedName);
		startIndex = element.find() ? element.end() - x509CertificateElement.length() - 1 : -1;
		if (startIndex == -1) {
			// An absent element gives an empty string, never null, so callers can compare the
			// result directly.
			return new String();
		}

		// The value ends at the next comma that is not escaped, or at the end of the string.
		endIndex = distinguishedName.indexOf(COMMA, startIndex);
		while (endIndex > 0 && distinguishedName.charAt(endIndex - 1) == '\\') {
			endIndex = distinguishedName.indexOf(COMMA, endIndex + 1);
		}
		if (endIndex == -1) {
			endIndex = distinguishedName.length();
		}

		// The value starts one character past the element name, skipping the equals sign; for
		// "CN=Alice,O=X" and element "CN" this yields "Alice". An escaped comma in the value is
		// shown as a plain one.
		String result = distinguishedName.substring(startIndex + x509CertificateElement.length() + 1, endIndex)
				.replace("\\" + COMMA, COMMA);

		return result;
	}

}
