package de.talterex.pruefsoftware.verifier;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

/**
 * Verifies a certificate by building a PKIX certification path to one of the given self-signed
 * certificates and, optionally, by checking every certificate of the path against the CRLs named
 * in its CRL distribution points. The reason of a failure is told by the marker cause of the
 * {@link CertificateVerificationException}.
 */
public class CertificateVerifier {

	/**
	 * Checks whether a certificate is self-signed, i.e. its signature verifies with its own public
	 * key.
	 */
	public static boolean isSelfSigned(X509Certificate certificate)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		// Only a failed signature or an unusable key means not self-signed. Other errors from
		// verify are passed on.
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (SignatureException | InvalidKeyException e) {
			return false;
		}
	}

	/**
	 * Builds the certification path of the certificate, valid at dateAt, and checks its
	 * certificates against their CRLs.
	 * 
	 * @param certificate the certificate to verify; a self-signed one is refused
	 * @param additionalCerts the self-signed certificates are the trust anchors, the others
	 *            intermediate certificates
	 * @param dateAt the date of validity, null for now
	 * @return the result of the path builder
	 * @throws CertificateVerificationException with the cause SELFSIGNED, EXPIRED, NOTYETVALID,
	 *             REVOKED or NOCRLFOUND, or without such a cause when no path was found
	 */
	public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate certificate,
			Set<X509Certificate> additionalCerts, Date dateAt) throws CertificateVerificationException {
		return verify(certificate, additionalCerts, dateAt, true);
	}

	/**
	 * Like {@link #verifyCertificate(X509Certificate, Set, Date)}, without the CRL check.
	 */
	public static PKIXCertPathBuilderResult verifyCertificateWithoutCRL(X509Certificate certificate,
			Set<X509Certificate> additionalCerts, Date dateAt) throws CertificateVerificationException {
		return verify(certificate, additionalCerts, dateAt, false);
	}

	private static PKIXCertPathBuilderResult verify(X509Certificate certificate,
			Set<X509Certificate> additionalCerts, Date dateAt, boolean checkCRL) throws CertificateVerificationException {
		// Taken once, so the target, the path and the CRLs are all checked at the same instant.
		Date date = (dateAt == null) ? new Date() : dateAt;
		PKIXCertPathBuilderResult result = null;

		try {
			// Checked before the validity, so an expired self-signed certificate is reported as
			// SELFSIGNED.
			if (isSelfSigned(certificate)) {
				throw new CertificateVerificationException("The certificate is self-signed.",
						CertificateVerificationException.SELFSIGNED);
			}
			certificate.checkValidity(date);

			Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
			// The builder looks up the target certificate in the cert stores as well.
			Set<X509Certificate> intermediateCerts = new HashSet<X509Certificate>();
			intermediateCerts.add(certificate);
			for (X509Certificate additionalCert : additionalCerts) {
				if (isSelfSigned(additionalCert)) {
					// An additionalCerts without self-signed certificates leaves no anchor.
					// PKIXBuilderParameters then throws, and the result is no path found.
					trustAnchors.add(new TrustAnchor(additionalCert, null));
				} else {
					intermediateCerts.add(additionalCert);
				}
			}

			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(certificate);
			PKIXBuilderParameters parameters = new PKIXBuilderParameters(trustAnchors, selector);
			// The "BC" provider must be registered; otherwise getInstance throws, which also ends
			// as no path found.
			parameters.addCertStore(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(intermediateCerts), "BC"));
			// The builder's own revocation check stays off. CRLs are checked below, and only when
			// checkCRL is set.
			parameters.setRevocationEnabled(false);
			parameters.setDate(date);

			result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", "BC").build(parameters);
		} catch (CertificateExpiredException e) {
			throw new CertificateVerificationException("The certificate is expired.",
					CertificateVerificationException.EXPIRED);
		} catch (CertificateNotYetValidException e) {
			throw new CertificateVerificationException("The certificate is not yet valid.",
					CertificateVerificationException.NOTYETVALID);
		} catch (GeneralSecurityException e) {
			throw new CertificateVerificationException("No certification path found: " + e.getMessage(), e);
		}

		// Every exception above is rethrown, so result is set here.
		if (checkCRL) {
			// The path runs from the certificate towards the trust anchor, which is not part of it,
			// so each certificate's issuer is the next one or, for the last, the anchor.
			List<? extends Certificate> path = result.getCertPath().getCertificates();
			// Example: path [machine, intermediate] with anchor root checks machine with the
			// intermediate's key and the intermediate with root's key. The anchor itself is never
			// checked.
			for (int i = 0; i < path.size(); i++) {
				X509Certificate issuer = (i + 1 < path.size()) ? (X509Certificate) path.get(i + 1)
						: result.getTrustAnchor().getTrustedCert();
				checkRevocation((X509Certificate) path.get(i), issuer.getPublicKey(), date);
			}
		}
		return result;
	}

	/**
	 * Checks the certificate against the first CRL of its distribution points that loads and
	 * verifies with the issuer's key.
	 */
	private static void checkRevocation(X509Certificate certificate, PublicKey issuerKey, Date date)
			throws CertificateVerificationException {
		X509CRL crl = null;
		for (String url : getCRLDistributionPointURLs(certificate)) {
			crl = loadCRL(url, issuerKey);
			if (crl != null) {
				break;
			}
		}
		// No distribution point, or none that loads and verifies, ends here. So with the CRL
		// check, every certificate of the path needs a reachable CRL.
		if (crl == null) {
			throw new CertificateVerificationException("No CRL found for the certificate.",
					CertificateVerificationException.NOCRLFOUND);
		}

		X509CRLEntry entry = crl.getRevokedCertificate(certificate);
		// A revocation dated exactly at date counts; one dated later does not.
		if ((entry != null) && !entry.getRevocationDate().after(date)) {
			throw new CertificateVerificationException("The certificate is revoked.",
					CertificateVerificationException.REVOKED);
		}
	}

	/**
	 * @return the URIs of the certificate's CRL distribution points; empty when it has none
	 */
	private static List<String> getCRLDistributionPointURLs(X509Certificate certificate) {
		List<String> urls = new ArrayList<String>();
		byte[] extensionValue = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
		if (extensionValue == null) {
			return urls;
		}

		CRLDistPoint distPoint;
		try {
			distPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extensionValue));
		} catch (IOException e) {
			// An unparsable extension counts as none, which leads to NOCRLFOUND.
			return urls;
		}
		for (DistributionPoint point : distPoint.getDistributionPoints()) {
			DistributionPointName pointName = point.getDistributionPoint();
			// A name relative to the CRL issuer is skipped.
			if ((pointName == null) || (pointName.getType() != DistributionPointName.FULL_NAME)) {
				continue;
			}
			for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
				if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
					// Only URI names are taken, and any scheme URL accepts works, file URIs
					// included.
					urls.add(ASN1IA5String.getInstance(name.getName()).getString());
				}
			}
		}
		return urls;
	}

	/**
	 * @return the CRL read from the URL, or null when it cannot be read or does not verify with the
	 *         issuer's key
	 */
	private static X509CRL loadCRL(String url, PublicKey issuerKey) {
		try {
			// An unknown scheme or unreachable source throws IOException, and the next URL is
			// tried.
			try (InputStream in = new URL(url).openStream()) {
				X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
				// A CRL that does not verify with the issuer's key is treated like an unreadable
				// one.
				crl.verify(issuerKey);
				return crl;
			}
		} catch (IOException | GeneralSecurityException e) {
			return null;
		}
	}
}
