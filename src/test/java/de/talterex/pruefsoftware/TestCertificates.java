package de.talterex.pruefsoftware;

import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test fixture: EC P-256 keys, certificates and CRLs signed with SHA256withECDSA, so that CA and
 * machine keys are of one type.
 */
public class TestCertificates {

	private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
	/**
	 * Starting at the clock keeps serials apart between runs; incrementing keeps them unique
	 * within one run.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/**
	 * Registers Bouncy Castle and gives the program an empty key store, kept in the folder, as
	 * Application.main does.
	 */
	public static void useEmptyKeyStore(File folder) throws Exception {
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		Application.keyStore = KeyStore.getInstance("PKCS12", "BC");
		// A null stream makes load create an empty store.
		Application.keyStore.load(null, Strings.KEYSTORE_PASSWORD.toCharArray());
		// The program saves its key store to this path, which now lies in the given folder.
		Strings.KEYSTORE = new File(folder, "keystore.p12").getPath();
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		return generator.generateKeyPair();
	}

	/**
	 * Creates a certificate with subject "CN=cn" and a serial number unique per call.
	 * 
	 * @param issuer the issuing certificate, null for a self-signed one (signerKey then belongs to subjectKey)
	 * @param ca adds BasicConstraints(true)
	 * @param crlUrl adds a CRL distribution point with this URL, when not null
	 */
	public static X509Certificate certificate(String cn, PublicKey subjectKey, X509Certificate issuer,
			PrivateKey signerKey, Date notBefore, Date notAfter, boolean ca, String crlUrl) throws Exception {
		X500Name subject = new X500Name("CN=" + cn);
		// The issuer name is taken from the issuer's encoded subject, so the two match byte for
		// byte when the chain is built.
		X500Name issuerName = (issuer == null) ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
				BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, subject, subjectKey);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// Key identifiers tie the certificate to its issuer's key; a self-signed one gets only the
		// subject key identifier.
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(subjectKey));
		if (issuer != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.getPublicKey()));
		}
		if (ca) {
			// Marked critical; without ca the certificate carries no BasicConstraints at all.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			DistributionPoint point = new DistributionPoint(new DistributionPointName(names), null, null);
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { point }));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signerKey)));
	}

	/**
	 * A CRL of issuer, issued now and valid for 30 days, revoking the given serials at revocationDate.
	 */
	public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, Date revocationDate,
			BigInteger... revokedSerials) throws Exception {
		// thisUpdate is the moment of the call.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(
				X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new Date());
		builder.setNextUpdate(daysFromNow(30));
		for (BigInteger serial : revokedSerials) {
			// Every serial is revoked with the same date and the reason keyCompromise.
			builder.addCRLEntry(serial, revocationDate, CRLReason.keyCompromise);
		}
		return new JcaX509CRLConverter().getCRL(builder.build(signer(issuerKey)));
	}

	public static Date daysFromNow(int days) {
		// Negative days give a past date; -1 is 24 hours before now.
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
	}

	/**
	 * Writes a certificate or a CRL PEM encoded.
	 */
	public static void writePem(File file, Object certificateOrCrl) throws Exception {
		// FileWriter uses the platform charset, which does not matter for PEM since it is ASCII
		// only.
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
			writer.writeObject(certificateOrCrl);
		}
	}

	/**
	 * The bytes are written as given, without PEM armour.
	 */
	public static void writeDer(File file, byte[] encoded) throws Exception {
		Files.write(file.toPath(), encoded);
	}

	private static ContentSigner signer(PrivateKey key) throws Exception {
		// SHA256withECDSA needs an EC key, which keyPair always gives.
		return new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key);
	}
}
