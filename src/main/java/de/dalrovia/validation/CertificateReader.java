/*
 * Loads X.509 certificates from files and judges them. readCertificate chooses PEM or DER parsing
 * by file extension, and isCACertificate decides whether a certificate acts as an authority.
 * verifyCertificate builds a PKIX path for a certificate against every certificate in the
 * application's shared keystore and follows the CRL-check preference.
 */
package de.dalrovia.validation;

import de.dalrovia.gui.Definitions;
import de.dalrovia.gui.Settings;
import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.importer.DERImporter;
import de.talterex.pruefsoftware.importer.PEMImporter;
import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.verifier.CertificateVerificationException;
import de.talterex.pruefsoftware.verifier.CertificateVerifier;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class CertificateReader {

	/**
	 * The extension only decides which format is tried first, and the other format is the
	 * fallback, so a .pem file holding DER still loads. A path with none of the four extensions
	 * returns null without being read.
	 */
	public static X509Certificate readCertificate(String filePath) {
		X509Certificate certificate = null;
		if (filePath.toLowerCase().endsWith(Strings.FILE_EXTENSION_PEM)) {
			PEMImporter pemImporter = new PEMImporter(filePath);
			certificate = pemImporter.importCertificate();
			if (certificate == null) {
				DERImporter derImporter = new DERImporter(filePath);
				certificate = derImporter.importCertificate();
			}
		} else if (filePath.toLowerCase().endsWith(Strings.FILE_EXTENSION_DER)) {
			DERImporter derImporter = new DERImporter(filePath);
			certificate = derImporter.importCertificate();
			if (certificate == null) {
				PEMImporter pemImporter = new PEMImporter(filePath);
				certificate = pemImporter.importCertificate();
			}
		} else if (filePath.toLowerCase().endsWith(Strings.FILE_EXTENSION_CER)
				|| filePath.toLowerCase().endsWith(Strings.FILE_EXTENSION_CRT)) {
			PEMImporter pemImporter = new PEMImporter(filePath);
			certificate = pemImporter.importCertificate();
			if (certificate == null) {
				DERImporter derImporter = new DERImporter(filePath);
				certificate = derImporter.importCertificate();
			}
		}
		return certificate;
	}

	public static boolean isCACertificate(X509Certificate certificate)
			throws IOException, CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException {
		// Object identifier of the basicConstraints extension.
		final String oidBasicConstraints = "2.5.29.19";
		if (certificate == null) {
			return false;
		}
		byte[] encodedExtensionValue = certificate
				.getExtensionValue(oidBasicConstraints);
		// A self-signed certificate counts as a CA even without basicConstraints. Any other
		// certificate needs the extension to be present and to parse as a sequence.
		if (CertificateVerifier.isSelfSigned(certificate)) {
			return true;
		}
		ASN1Primitive extensionValue = null;
		if (encodedExtensionValue != null) {
			extensionValue = X509ExtensionUtil
					.fromExtensionValue(encodedExtensionValue);
		}
		if (extensionValue != null) {
			DLSequence sequence = null;

			// A value that is not a sequence fails this cast and is treated as not a CA.
			try {

				sequence = (DLSequence) extensionValue;
			} catch (Exception e) {
				return false;
			}
			ASN1Encodable[] array = sequence.toArray();
			ASN1Boolean b = null;
			// The cA flag is normally the first element, and index 1 is also checked. An empty
			// sequence, where cA takes its default of false, holds no boolean and falls through to
			// false.
			if (array.length > 0 && array[0] instanceof ASN1Boolean) {
				b = (ASN1Boolean) array[0].toASN1Primitive();
			} else if (array.length > 1 && array[1] instanceof ASN1Boolean) {
				b = (ASN1Boolean) array[1].toASN1Primitive();
			}
			if (b != null) {
				return b.isTrue();
			}
		}
		return false;
	}

	public static PKIXCertPathBuilderResult verifyCertificate(
			X509Certificate certificate, Date dateAt) {
		// The trust candidates are every keystore certificate plus the certificate being checked.
		// A keystore error is printed, and verification goes on with whatever certificates were
		// collected.
		Set<X509Certificate> set = new HashSet<X509Certificate>();

		try {
			Enumeration<String> enumeration = Application.keyStore.aliases();
			while (enumeration.hasMoreElements()) {
				String alias = enumeration.nextElement();
				set.add((X509Certificate) Application.keyStore
						.getCertificate(alias));
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		set.add(certificate);

		PKIXCertPathBuilderResult result = null;
		try {
			// CRL checking is on unless the preference is stored as false. A failed verification
			// returns null instead of throwing.
			if (Settings.loadAsBoolean(Definitions.PreferencesID_CertificateCRLCheck, true)) {
				result = CertificateVerifier.verifyCertificate(certificate,
						set, dateAt);
			} else {
				result = CertificateVerifier.verifyCertificateWithoutCRL(
						certificate, set, dateAt);
			}
		} catch (CertificateVerificationException e) {
			return null;
		}
		return result;
	}
}
