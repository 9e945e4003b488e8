/*
 * Parses one ASN.1 object from the stream opened by Importer and turns its encoding into an
 * X509Certificate through the Bouncy Castle provider.
 */
package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class DERImporter extends Importer {
	
	/**
	 * Field initializers run after super(filePath) returns, so this wraps the stream as Importer
	 * left it after construction.
	 */
	ASN1InputStream derParser = new ASN1InputStream(fileInputStream);
    
	public DERImporter(String filePath) {
	    super(filePath);	    
	}
	
	/**
     * Reads the file with the given filePath and returns the imported {@link X509Certificate}
     * 
     * @return a X509Certificate from the selected file
     */
    public X509Certificate importCertificate() {
    	X509Certificate certificate = null;
    	try {
			// Only the first top-level object is read; any failure, including a missing BC
			// provider or an end of stream, is caught and yields null.
			ASN1Primitive cer = derParser.readObject();
			CertificateFactory cf = CertificateFactory.getInstance(Strings.X509, "BC");
			InputStream inputStream = new ByteArrayInputStream(cer.getEncoded()); 
			certificate = (X509Certificate)cf.generateCertificate(inputStream);
		} catch (Exception e) {
			certificate = null;			
		}
    	return certificate;
    }
}
