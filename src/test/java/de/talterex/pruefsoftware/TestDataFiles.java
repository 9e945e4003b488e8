package de.talterex.pruefsoftware;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Shared test fixture: writes a fiscal data file in the format the importer reads, with the hash
 * chain computed as VerificationThread computes it.
 */
public class TestDataFiles {

	public static final String VERSION = "1.0";
	public static final String SWHASH = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 });

	/**
	 * Writes a data file with one entry per stake; sequence numbers run from firstSqn on.
	 * With a key every entry is an entryWithSig signed over its 32 hash bytes.
	 *
	 * @param id                 device id (registration number dddd.ddddd.d)
	 * @param pHashBase64OrNull  last hash of the previous file, or null for no pHash element
	 * @param dates              13 digits HHmmssSyyMMdd each, as many as stakes
	 * @param keyOrNull          signing key, or null for entries without signature
	 * @param sigAlg             signature algorithm (BC provider), e.g. SHA256withECDSA
	 * @return the Base64 of the last entry's hash, to be passed as pHash of the next file
	 */
	public static String write(File file, String id, String pHashBase64OrNull, long firstSqn,
			String[] stakes, String[] dates, PrivateKey keyOrNull, String sigAlg) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n<data>\n  <header>\n");
		xml.append("    <id>").append(id).append("</id>\n");
		xml.append("    <version>").append(VERSION).append("</version>\n");
		xml.append("    <swhash>").append(SWHASH).append("</swhash>\n");
		if (pHashBase64OrNull != null) {
			xml.append("    <pHash>").append(pHashBase64OrNull).append("</pHash>\n");
		}
		xml.append("  </header>\n");

		// The header bytes feed only the first entry's hash, because digest() resets md.
		md.update(id.getBytes("LATIN9"));
		md.update(VERSION.getBytes("LATIN9"));
		md.update(Base64.getDecoder().decode(SWHASH));
		if (pHashBase64OrNull != null) {
			md.update(Base64.getDecoder().decode(pHashBase64OrNull));
		}

		String hashBase64 = null;
		byte[] hash = null;
		// dates needs at least as many elements as stakes; with no stakes the method returns null.
		for (int i = 0; i < stakes.length; i++) {
			String sqn = Long.toString(firstSqn + i);
			// Each later entry starts from the previous hash. With firstSqn 1 and two stakes: h1 =
			// SHA-256(header, stake1, "1", date1), h2 = SHA-256(h1, stake2, "2", date2).
			if (hash != null) {
				md.update(hash);
			}
			md.update(stakes[i].getBytes("LATIN9"));
			md.update(sqn.getBytes("LATIN9"));
			md.update(dates[i].getBytes("LATIN9"));
			hash = md.digest();
			hashBase64 = Base64.getEncoder().encodeToString(hash);

			xml.append(keyOrNull == null ? "  <entry" : "  <entryWithSig");
			// Values go in unescaped, so they must not hold quotes, < or &.
			xml.append(" stake=\"").append(stakes[i]).append("\" sqn=\"").append(sqn)
					.append("\" date=\"").append(dates[i]).append("\" hash=\"").append(hashBase64).append('"');
			if (keyOrNull != null) {
				Signature signature = Signature.getInstance(sigAlg, "BC");
				signature.initSign(keyOrNull);
				// Signs the 32 raw hash bytes, not their Base64 or the XML.
				signature.update(hash);
				xml.append(" sig=\"").append(Base64.getEncoder().encodeToString(signature.sign())).append('"');
			}
			xml.append("/>\n");
		}
		xml.append("</data>\n");

		// Must match the encoding named in the XML declaration.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-15")) {
			writer.write(xml.toString());
		}
		return hashBase64;
	}
}
