/*
 * Checks the hash chain and signatures of a data file. validate reads the header and the entries
 * through DataImporter and feeds them into one SHA-256 digest. The header fields seed that digest,
 * and each entry's stake, sequence number and date extend it, chained to the previous entry's
 * hash. A stored entry hash must match the computed one, and a signed entry is checked by
 * isSignatureValid, which gets its verifier from initSignature using MachineEntry's algorithm and
 * public key. The first mismatch ends validation with false.
 */
package de.dalrovia.gui;

import de.talterex.pruefsoftware.importer.DataEntry;
import de.talterex.pruefsoftware.importer.DataImporter;
import de.talterex.pruefsoftware.importer.HeaderEntry;
import de.talterex.pruefsoftware.importer.MachineEntry;
import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.verifier.VerificationResult;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

public class SignatureValidation {

	public static boolean validate(File fileToBeChecked) {
		DataImporter importer = new DataImporter(fileToBeChecked
				.getAbsolutePath());

		VerificationResult result = new VerificationResult();
		DataEntry currentDataEntry = null;
		DataEntry previousDataEntry = null;
		ArrayList<DataEntry> verifiedDataEntries = new ArrayList<DataEntry>();
		ArrayList<DataEntry> currentBlockOfDataEntries = new ArrayList<DataEntry>();
		HeaderEntry header = null;
		MessageDigest mdigest = null;
		byte[] hash = null;
		result.setValidXML();

		header = importer.getHeaderEntry();

		// Header hashes that are absent or not valid Base64 become null and are left out of the
		// digest instead of failing the run.
		byte[] swhash;
		try {
			swhash = Base64.decode(header.getSoftware_swhash().getBytes(
					Strings.TEXTENCODING));
		} catch (Exception e) {
			swhash = null;
		}
		byte[] pHash;
		try {
			pHash = Base64.decode(header.getPreviousEntryHash().getBytes(
					Strings.TEXTENCODING));
		} catch (Exception e) {
			pHash = null;
		}

		// The header values reach only the first entry's hash, because digest() at the end of each
		// loop pass resets the MessageDigest; later entries are chained through the previous hash
		// instead.
		try {
			mdigest = MessageDigest.getInstance(Strings.SHA_256);
			mdigest.reset();
			mdigest.update(header.getDevice_id().getBytes(Strings.TEXTENCODING));
			mdigest.update(header.getSoftware_version().getBytes(Strings.TEXTENCODING));

			if (swhash != null) {
				mdigest.update(swhash);
			}
			if (pHash != null) {
				mdigest.update(pHash);
			}
		} catch (Exception e) {
			result.setError(VerificationResult.ERROR_VERIFICATION);
			return false;
		}

		while ((currentDataEntry = importer.getNextDataEntry()) != null) {
			String stake = currentDataEntry.getStake();
			String sqn = currentDataEntry.getSqn().toString();
			String date = currentDataEntry.getDate();

			currentBlockOfDataEntries.add(currentDataEntry);

			try {
				// Chaining example: entry 1 hashes deviceId, version, swhash, pHash, stake1, sqn1
				// and date1; entry 2 hashes hash1, stake2, sqn2 and date2. Changing or dropping
				// any earlier entry therefore changes every later hash.
				if (previousDataEntry != null)
					mdigest.update(hash);
				mdigest.update(stake.getBytes(Strings.TEXTENCODING));
				mdigest.update(sqn.getBytes(Strings.TEXTENCODING));
				mdigest.update(date.getBytes(Strings.TEXTENCODING));
			} catch (UnsupportedEncodingException e) {
				result.setError(VerificationResult.ERROR_VERIFICATION);
				System.out.println("hash verification error");
				return false;
			}
			hash = mdigest.digest();

			// checking the hash code in the data file
			if (currentDataEntry.getHash() != null) {
				byte[] currentDataEntryBytes = { 0 };
				try {
					currentDataEntryBytes = Base64.decode(currentDataEntry
							.getHash());
				} catch (DecoderException e) {
					System.out
							.println("Sequence number format incorrect, and base64 encoding incorrect");
					return false;
				}
				if (!Arrays.equals(hash, currentDataEntryBytes)) {
					System.out
							.println("Sequence number format incorrect, and hash invalid");
					return false;
				}
			}

			// Entries collect in the current block until a signed entry arrives. A valid signature
			// moves the whole block into verifiedDataEntries and records its hash as lastHash, so
			// entries after the last signature are never counted as verified.
			if (currentDataEntry.getSignature() != null) {
				if (!isSignatureValid(currentDataEntry, hash, result)) {
					result.setError(VerificationResult.ERROR_INVALID_DATA_BLOCK);
					return false;
				}
				result.lastHash = (new String(Base64.encode(hash)));
				verifiedDataEntries.addAll(currentBlockOfDataEntries);
				currentBlockOfDataEntries.clear();
			}

			previousDataEntry = currentDataEntry;
		}

		// if looped through all entries without error then return verified
		// results
		result.header = header;
		result.verifiedDataEntries = verifiedDataEntries;
		return true;
	}

	/**
	 * Returns true only when the decoded signature verifies over the computed hash. For
	 * SHA256WITHRSA, in any letter case, a failed check is retried once as RSA with MGF1. A
	 * SignatureException during verify returns false; any other exception also sets
	 * ERROR_VERIFICATION on result.
	 */
	private static boolean isSignatureValid(DataEntry currentDataEntry,
			byte[] hash, VerificationResult result) {
		Signature signature = null;
		byte[] sigBase64bytes = null;
		boolean success = false;

		try {
			sigBase64bytes = Base64.decode(currentDataEntry.getSignature()
					.getBytes(Strings.TEXTENCODING));
		} catch (DecoderException e) {
			sigBase64bytes = null;
		} catch (UnsupportedEncodingException e) {
			sigBase64bytes = null;
		}

		try {
			signature = initSignature(MachineEntry.sigAlg, hash);
			try {
				success = signature.verify(sigBase64bytes);
				if (!success
						&& MachineEntry.sigAlg
								.equalsIgnoreCase("SHA256WITHRSA")) {
					signature = initSignature("SHA256withRSAandMGF1",
							hash);
					success = signature.verify(sigBase64bytes);
				}
			} catch (SignatureException e) {
				success = false;
			}
		} catch (Exception e) {
			result.setError(VerificationResult.ERROR_VERIFICATION);
		}
		return success;
	}

	/**
	 * Looks the algorithm up in the "BC" provider, which Application.main registers, and feeds it
	 * the hash bytes, so the signature covers the SHA-256 hash rather than the raw entry fields.
	 */
	private static Signature initSignature(String sigAlgName, byte[] data)
			throws InvalidKeyException, NoSuchProviderException,
			NoSuchAlgorithmException, SignatureException {
		Signature signature = Signature.getInstance(sigAlgName, "BC");
		signature.initVerify(MachineEntry.publicKey);
		signature.update(data);

		return signature;
	}
}
