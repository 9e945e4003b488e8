/*
 * Stores certificates in the application keystore under an alias made from the upper-case hex
 * SHA-1 of their encoded form, and writes the keystore back to its file after each add or delete.
 * updateCertificateList rebuilds sorted_map, ordered by subject CN and then by serial number.
 * deleteCertificate finds its alias by position in that map, so updateCertificateList must run
 * first and the index follows the order it returned.
 */
package de.talterex.pruefsoftware.utils;

import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.FileOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Hex;

public class CertificateManager {

	public static TreeMap<String, X509Certificate> sorted_map;
	
	public static void addCertificate (X509Certificate certificate) throws Exception
    {
		MessageDigest sha1 = MessageDigest.getInstance(Strings.SHA_1);
		// Equal certificates give the same alias, so adding one twice replaces the entry rather
		// than adding a second one.
		String sha1hash = new String(Hex.encode(sha1.digest(certificate.getEncoded()))).toUpperCase();
		Application.keyStore.setCertificateEntry(sha1hash, certificate);		
		try (FileOutputStream out = new FileOutputStream(Strings.KEYSTORE)) {
			Application.keyStore.store(out, Strings.KEYSTORE_PASSWORD.toCharArray());
		}
    }
	
	public static void deleteCertificate (int selectionIndex) 
	{
		// An index outside the map throws before the keystore is touched.
		final String alias = (String) sorted_map.keySet().toArray()[selectionIndex];
		
		try {
			Application.keyStore.deleteEntry(alias);
			try (FileOutputStream out = new FileOutputStream(Strings.KEYSTORE)) {
				Application.keyStore.store(out, Strings.KEYSTORE_PASSWORD.toCharArray());
			}
		} catch (Exception e) {
			// TODO if we come here, then the keystore is in a strange state
			e.printStackTrace();
			}				
	}
	
	public static Collection<X509Certificate> updateCertificateList ()
	{
		HashMap<String, X509Certificate> base_map = new HashMap<String, X509Certificate>();		
		// The comparator looks certificates up in base_map, so every alias is put there first and
		// only then copied into sorted_map at the end.
		CertificateValueComparator comparator =	new CertificateValueComparator(base_map);
		
		// sort the aliases inside the keystore
		sorted_map = new TreeMap<String, X509Certificate>(comparator);
		
		try {
			String alias = null;
			Enumeration<String> enumeration = Application.keyStore.aliases();
			while (enumeration.hasMoreElements() ) {
				alias = enumeration.nextElement();
				X509Certificate certificate = (X509Certificate) Application.keyStore.getCertificate(alias);
				base_map.put(alias, certificate);
			}
		} 
		catch (KeyStoreException e) {
			e.printStackTrace();
		}
		
		sorted_map.putAll(base_map);
		return sorted_map.values();
	}
	
}
