package de.talterex.pruefsoftware.utils;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Map;

/**
 * CertificateValueComparator, Comperator to sort internally the X509Certificates by CN and SerialNumber
 */

public class CertificateValueComparator implements Comparator<String> {
	/**
	 * Keys passed to compare must be present here, otherwise map.get returns null and compare
	 * throws.
	 */
	Map<String, X509Certificate> map;

	public CertificateValueComparator(Map<String, X509Certificate> map) {
		this.map = map;
	}

	@Override
	public int compare(String keyA, String keyB) {
		X509Certificate certA = map.get(keyA);
		String certAName = CertificateElementExtractor.getElement(CertificateElementExtractor.CN, certA.getSubjectDN().getName());
		BigInteger certASerialnumber = certA.getSerialNumber();

		X509Certificate certB = map.get(keyB);
		String certBName = CertificateElementExtractor.getElement(CertificateElementExtractor.CN, certB.getSubjectDN().getName());
		BigInteger certBSerialnumber = certB.getSerialNumber();

		// Certificates are ordered by CN first, then by serial number; two keys whose certificates
		// share both are treated as equal by a TreeMap, so only one of them is kept.
		int result = certAName.compareTo(certBName);
		if (result != 0) {
			//if the name is different, then this is the final result
			return result; 
		}
		
		//if the name is identical, the serial numbers must be different, otherwise the certificate
		//would be identical.
		return certASerialnumber.compareTo(certBSerialnumber);
	}
}
