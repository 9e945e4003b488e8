package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;

/**
 * This class exists to take care of importing a certificate from a PEM file.
 *
 */
public class PEMImporter extends Importer {

	PEMParser pemParser;

	/**
	 * If the file could not be opened, no parser is built and importCertificate then
	 * returns null.
	 */
	public PEMImporter(String filePath){
		super(filePath);
		// create the parser that knows how to read the file, if it could be opened
		pemParser = inputStreamReader == null ? null : new PEMParser(inputStreamReader);
	}

	/**
	 * Tries to import the certificate from the assigned file path.
	 * @return the imported java.security.cert.X509Certificate, or null if not successful.
	 */
	public X509Certificate importCertificate(){
		// prepare the certificate structure object, initialized as null
		Certificate importedX509CertificateStructure = null;

		X509Certificate certificate = null;

		// use try-catch from here on because there are unsafe transformations ahead
		try{
			// Only the first PEM object is read; any later objects in the file are ignored, and a
			// PEM object of another type fails the cast and yields null.
			X509CertificateHolder certHolder = (X509CertificateHolder) pemParser.readObject();
			// readObject returns null when the input has no PEM object left, for example on an
			// empty file.
			if(certHolder == null){ // if the holder object doesn't exist
				throw new Exception(); // no certificate found, treat as failure
			}

			// get the ASN.1 certificate structure
			importedX509CertificateStructure = certHolder.toASN1Structure();
			// now generate the Java compatible certificate using the "BC" provider
		    CertificateFactory cf = CertificateFactory.getInstance(Strings.X509, "BC");
		    // Re-encoding the ASN.1 structure lets the "BC" provider build a standard
		    // X509Certificate from the Bouncy Castle holder.
		    InputStream  inputStream = new ByteArrayInputStream(importedX509CertificateStructure.getEncoded());
		    certificate = (X509Certificate) cf.generateCertificate(inputStream);
		}
		catch(Exception e){
			// if anything goes wrong return null
			certificate = null;
		}
		// Null signals every failure case alike, such as an empty file, a wrong object type, a
		// missing provider or bad encoding.
		return certificate;
	}
}
