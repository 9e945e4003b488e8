/*
 * Checks XmlValidation.validate on files written by TestDataFiles: an unsigned file and a signed
 * file chained to it both pass, and a file whose second entry lacks its sqn attribute fails.
 */
package de.dalrovia.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talterex.pruefsoftware.TestCertificates;
import de.talterex.pruefsoftware.TestDataFiles;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlValidationTest {

	static final String[] STAKES = { "1,00", "-0,50" };
	static final String[] DATES = { "1530000201231", "1530050201231" };

	@TempDir
	File dir;

	@Test
	void dataFilesInTheFormatPass() throws Exception {
		// TestDataFiles asks the "BC" provider for the signature, so it is inserted before the
		// signed file is written.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		File unsigned = new File(dir, "unsigned.xml");
		String lastHash = TestDataFiles.write(unsigned, "1234.56789.0", null, 1, STAKES, DATES, null, null);
		File signed = new File(dir, "signed.xml");
		// pHash chains this file to the unsigned one, and sequence numbers go on at 3 after its 1
		// and 2.
		TestDataFiles.write(signed, "1234.56789.0", lastHash, 3, STAKES, DATES,
				TestCertificates.keyPair().getPrivate(), "SHA256withECDSA");

		assertTrue(XmlValidation.validate(unsigned));
		assertTrue(XmlValidation.validate(signed));
	}

	@Test
	void entryWithoutSqnFails() throws Exception {
		File file = new File(dir, "broken.xml");
		TestDataFiles.write(file, "1234.56789.0", null, 1, STAKES, DATES, null, null);
		Charset latin9 = Charset.forName("ISO-8859-15");
		String xml = new String(Files.readAllBytes(file.toPath()), latin9);
		// Read and written back in the encoding the file declares; removing sqn="2" drops that
		// attribute from the second entry.
		Files.write(file.toPath(), xml.replace(" sqn=\"2\"", "").getBytes(latin9));

		assertFalse(XmlValidation.validate(file));
	}
}
