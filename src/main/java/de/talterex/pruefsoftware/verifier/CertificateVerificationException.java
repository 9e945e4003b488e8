/*
 * Exception for failed certificate checks. Its five shared Throwable instances are named for kinds
 * of failure and can be passed as the cause, then compared by identity.
 */
package de.talterex.pruefsoftware.verifier;

public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;
	public static Throwable SELFSIGNED = new Throwable();
	public static Throwable REVOKED = new Throwable();
	public static Throwable EXPIRED = new Throwable();
	public static Throwable NOTYETVALID = new Throwable();
	public static Throwable NOCRLFOUND = new Throwable();
	
	public CertificateVerificationException(String message, Throwable cause ) {
		super(message, cause);
	}

	public CertificateVerificationException(String message) {
		super(message);
	}

}
