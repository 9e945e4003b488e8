package de.talterex.pruefsoftware.verifier;

import java.security.cert.PKIXCertPathBuilderResult;

/**
 * Outcome of a certificate verification: valid when a certification path was built.
 */
public class CertificateVerificationResult {

	private final PKIXCertPathBuilderResult result;

	public CertificateVerificationResult(PKIXCertPathBuilderResult result) {
		this.result = result;
	}

	/**
	 * A null builder result is the only invalid case; nothing else is checked.
	 */
	public boolean isValid() {
		return result != null;
	}
}
