/*
 * Exercises CertificateVerifier over a small fixed hierarchy: a self-signed root, an intermediate
 * it signs, and machine certificates the intermediate signs. CRLs are written as files and
 * referenced from certificates by file URI. verifyCertificate also checks the CRLs on the path,
 * while verifyCertificateWithoutCRL skips them. The third argument picks the moment of the check;
 * in these tests null acts as now. Failures come as a CertificateVerificationException whose cause
 * must be one of that class's shared marker objects, compared by identity.
 */
package de.talterex.pruefsoftware.verifier;

import static de.talterex.pruefsoftware.TestCertificates.certificate;
import static de.talterex.pruefsoftware.TestCertificates.crl;
import static de.talterex.pruefsoftware.TestCertificates.daysFromNow;
import static de.talterex.pruefsoftware.TestCertificates.keyPair;
import static de.talterex.pruefsoftware.TestCertificates.writeDer;
import static de.talterex.pruefsoftware.TestCertificates.writePem;
import static de.talterex.pruefsoftware.verifier.CertificateVerifier.verifyCertificate;
import static de.talterex.pruefsoftware.verifier.CertificateVerifier.verifyCertificateWithoutCRL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CertificateVerifierTest {

	/**
	 * Static, so all tests share one folder; each test writes its CRLs under its own file names.
	 */
	@TempDir
	static File dir;

	static KeyPair rootKeys;
	static KeyPair intermediateKeys;
	static KeyPair machineKeys;
	static X509Certificate root;
	static X509Certificate intermediate;
	static Set<X509Certificate> cas;

	@BeforeAll
	static void createCAs() throws Exception {
		// Bouncy Castle is put at position 1 so it takes precedence over the built-in providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		rootKeys = keyPair();
		intermediateKeys = keyPair();
		machineKeys = keyPair();
		root = certificate("Root", rootKeys.getPublic(), null, rootKeys.getPrivate(),
				daysFromNow(-20), daysFromNow(3650), true, null);
		// The root CRL's file is named first so its URI can go into the intermediate; the file is
		// written only once the root exists to sign it.
		File rootCrl = new File(dir, "root.crl");
		intermediate = certificate("Intermediate", intermediateKeys.getPublic(), root, rootKeys.getPrivate(),
				daysFromNow(-20), daysFromNow(3650), true, rootCrl.toURI().toString());
		writeDer(rootCrl, crl(root, rootKeys.getPrivate(), new Date()).getEncoded());
		// Both CAs are passed as candidates; the tests expect the root to become the trust anchor
		// and the intermediate to sit on the path.
		cas = Set.of(root, intermediate);
	}

	/**
	 * A machine certificate under the intermediate, valid from 10 days ago for a year.
	 */
	private static X509Certificate machineCertificate(File crlFile) throws Exception {
		// A null file gives a certificate with no CRL location.
		return certificate("Machine", machineKeys.getPublic(), intermediate, intermediateKeys.getPrivate(),
				daysFromNow(-10), daysFromNow(365), false, (crlFile == null) ? null : crlFile.toURI().toString());
	}

	/**
	 * The markers are shared instances, so assertSame demands that exact object as the cause, not
	 * just the same type.
	 */
	private static void assertCause(Throwable marker, Executable verification) {
		CertificateVerificationException e = assertThrows(CertificateVerificationException.class, verification);
		assertSame(marker, e.getCause());
	}

	@Test
	void buildsPathToRootCheckingEachCRL() throws Exception {
		File crlFile = new File(dir, "other-revoked.crl");
		X509Certificate machine = machineCertificate(crlFile);
		// Issued by the intermediate yesterday and listing only serial number 1, so this machine
		// passes as long as its serial is another.
		writePem(crlFile, crl(intermediate, intermediateKeys.getPrivate(), daysFromNow(-1), BigInteger.ONE));

		PKIXCertPathBuilderResult result = verifyCertificate(machine, cas, null);

		assertEquals(root, result.getTrustAnchor().getTrustedCert());
		// The path stops below the anchor: machine then intermediate, with the root only as the
		// trust anchor.
		assertEquals(List.of(machine, intermediate), result.getCertPath().getCertificates());
	}

	@Test
	void refusesCertificateNotValidAtDate() throws Exception {
		X509Certificate machine = machineCertificate(null);

		// 400 days ahead is past the one-year end, so EXPIRED; 11 days back is before the start 10
		// days back, so NOTYETVALID.
		assertCause(CertificateVerificationException.EXPIRED, () -> verifyCertificateWithoutCRL(machine, cas, daysFromNow(400)));
		assertCause(CertificateVerificationException.NOTYETVALID, () -> verifyCertificateWithoutCRL(machine, cas, daysFromNow(-11)));
	}

	@Test
	void refusesPathWithCertificateRevokedBeforeDate() throws Exception {
		File crlFile = new File(dir, "revoked.crl");
		X509Certificate machine = machineCertificate(crlFile);
		// The machine's own serial is listed as revoked five days ago.
		writePem(crlFile, crl(intermediate, intermediateKeys.getPrivate(), daysFromNow(-5), machine.getSerialNumber()));

		assertCause(CertificateVerificationException.REVOKED, () -> verifyCertificate(machine, cas, null));
		// Checked six days ago, the revocation still lies ahead, so a path is built.
		assertNotNull(verifyCertificate(machine, cas, daysFromNow(-6)));

		// the intermediate once more (same name and key), revoked by the root
		File rootCrlFile = new File(dir, "root-revoking.crl");
		X509Certificate revokedIntermediate = certificate("Intermediate", intermediateKeys.getPublic(), root,
				rootKeys.getPrivate(), daysFromNow(-20), daysFromNow(3650), true, rootCrlFile.toURI().toString());
		// The root's CRL revokes this copy of the intermediate, while the machine's own CRL below
		// is empty.
		writePem(rootCrlFile, crl(root, rootKeys.getPrivate(), daysFromNow(-5), revokedIntermediate.getSerialNumber()));
		File cleanCrlFile = new File(dir, "clean.crl");
		X509Certificate cleanMachine = machineCertificate(cleanCrlFile);
		writePem(cleanCrlFile, crl(intermediate, intermediateKeys.getPrivate(), new Date()));

		// Revocation is checked for every certificate on the path, so the revoked intermediate
		// alone makes the clean machine fail.
		assertCause(CertificateVerificationException.REVOKED,
				() -> verifyCertificate(cleanMachine, Set.of(root, revokedIntermediate), null));
	}

	@Test
	void needsVerifiableCRLOnlyWithCRLCheck() throws Exception {
		File foreignCrlFile = new File(dir, "foreign.crl");
		// Names the intermediate as issuer but is signed with the root's key, so it cannot be
		// verified as the intermediate's CRL.
		writePem(foreignCrlFile, crl(intermediate, rootKeys.getPrivate(), new Date()));
		// Three machines: one with no CRL location, one pointing at an absent file, one pointing
		// at the falsely signed CRL.
		List<X509Certificate> machines = List.of(machineCertificate(null),
				machineCertificate(new File(dir, "missing.crl")), machineCertificate(foreignCrlFile));

		for (X509Certificate machine : machines) {
			assertCause(CertificateVerificationException.NOCRLFOUND, () -> verifyCertificate(machine, cas, null));
			// All three pass once the CRL check is skipped, so only the CRL check caused
			// NOCRLFOUND.
			assertNotNull(verifyCertificateWithoutCRL(machine, cas, null));
		}
	}

	@Test
	void refusesCertificateWithoutKnownRoot() throws Exception {
		X509Certificate machine = machineCertificate(null);

		// With the root left out, no anchor can be reached; the expected cause is none of the
		// named markers.
		CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
				() -> verifyCertificateWithoutCRL(machine, Set.of(intermediate), null));
		assertFalse(List.of(CertificateVerificationException.SELFSIGNED, CertificateVerificationException.REVOKED,
				CertificateVerificationException.EXPIRED, CertificateVerificationException.NOTYETVALID,
				CertificateVerificationException.NOCRLFOUND).contains(e.getCause()));
	}

	@Test
	void refusesSelfSignedCertificate() {
		// The root is refused as the certificate to check even though it is among the given CAs.
		assertCause(CertificateVerificationException.SELFSIGNED, () -> verifyCertificate(root, cas, null));
	}
}
