package de.talterex.pruefsoftware.verifier;

import de.talterex.pruefsoftware.importer.DataEntry;
import de.talterex.pruefsoftware.importer.DataFileDialogSelectionListener;
import de.talterex.pruefsoftware.importer.DataImporter;
import de.talterex.pruefsoftware.importer.HeaderEntry;
import de.talterex.pruefsoftware.importer.MachineEntry;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

public class VerificationThread extends Thread {

	int threadId;
	int headerNumber;
	Display display;
	DataImporter importer;
	TreeItem fileTreeItem;
	DataFileDialogSelectionListener dataFileDialogSelectionListener;
	VerificationResult result = new VerificationResult();
	int showInvalidDetailsOnly;

	public VerificationThread(int threadId,
							  int headerNumber,
			                  Display display,
			                  DataFileDialogSelectionListener dataFileDialogSelectionListener,
			                  DataImporter importer,
			                  TreeItem fileTreeItem,
			                  int response) {
		this.threadId = threadId;
		this.headerNumber = headerNumber;
		this.display = display;
		this.importer = importer;
		this.fileTreeItem = fileTreeItem;
		this.dataFileDialogSelectionListener = dataFileDialogSelectionListener;
		this.showInvalidDetailsOnly = response;
	}

	private boolean isSignatureValid(DataEntry currentDataEntry, byte[] hash, VerificationResult result) {
		Signature signature = null;
		byte[] sigBase64bytes = null;
		boolean success = false;

		try {
			// A signature that fails to decode becomes null, which makes verify throw and leads to
			// ERROR_VERIFICATION below.
			sigBase64bytes = Base64.decode(currentDataEntry.getSignature().getBytes(Strings.TEXTENCODING));
		} catch (DecoderException e) {
			sigBase64bytes = null;
		} catch (UnsupportedEncodingException e) {
			sigBase64bytes = null;
		}

		try {
			signature = Signature.getInstance(MachineEntry.sigAlg, "BC");
			signature.initVerify(MachineEntry.publicKey);
			signature.update(hash);
			try {
				success = signature.verify(sigBase64bytes);
			} catch (SignatureException e) {
				success = false;
			}
		} catch (Exception e) {
			// Any failure while setting up or running the verifier marks the run as canceled and
			// returns false.
			result.setError(VerificationResult.ERROR_VERIFICATION);
		}

		return success;
	}

	@Override
	public void run() {

		DataEntry currentDataEntry = null;
		DataEntry previousDataEntry = null;
		boolean isHeaderAndEntryWithSig = true;
		ArrayList<DataEntry> verifiedDataEntries = new ArrayList<DataEntry>();
		ArrayList<DataEntry> currentBlockOfDataEntries = new ArrayList<DataEntry>();
		HeaderEntry header = null;
		MessageDigest mdigest = null;
		String hash_base64 = null;
		byte[] hash = null;
		Long startBlock = null;
		Long endBlock = null;
		Long currentSQN = null;
		Long expectedSQN = null;

		// parse the file and check the XML first
		if (!importer.validate()) {
			// Fatality if the XML is invalid: no result possible, we can safely
			// return here
			VerificationResult result = new VerificationResult();
			result.header = importer.getHeaderEntry();
			// Header number -1 tells the listener that no verification took place because the XML
			// was invalid.
			this.dataFileDialogSelectionListener.consolidate(threadId, -1, result);
			return;
		}

		// if we get here, the XML is valid
		this.result.setValidXML();

		// read the header
		header = importer.getHeaderEntry();
		// calculate next hash
		byte[] swhash;
		try {
			swhash = Base64.decode(header.getSoftware_swhash().getBytes(Strings.TEXTENCODING));
		} catch (Exception e) {
			swhash = null;
		}
		byte[] pHash;
		try {
			pHash = Base64.decode(header.getPreviousEntryHash().getBytes(Strings.TEXTENCODING));
		} catch (Exception e) {
			pHash = null;
		}

		// The chain hash starts with the header fields in this order: device id, software version,
		// software hash and previous entry hash; the two decoded hashes are left out when missing.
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
			// Fatality if the digester is not available: no result possible, we
			// can safely return here
			this.result.setError(VerificationResult.ERROR_VERIFICATION);
			// This returns without calling consolidate, so the listener gets no result for this
			// file.
			return;
		}

		// verify all data entries of this file...
		while ((currentDataEntry = importer.getNextDataEntry()) != null) {

			// update percentage in GUI
			updatePercentageInDataTree();

			String stake = currentDataEntry.getStake();
			String sqn = currentDataEntry.getSqn().toString();
			String date = currentDataEntry.getDate();

			// assign current header number to data entry
			currentDataEntry.setHeaderNumber(headerNumber);

			currentBlockOfDataEntries.add(currentDataEntry);

			// check sequence numbers
			currentSQN = new Long(sqn);
			// The first SQN sets the starting point; gaps are only detected from the second entry
			// on.
			if (expectedSQN == null) {
				// this is the first file entry after the header: Now we know
				// what to expect...
				expectedSQN = currentSQN + 1;
			} else if (!currentSQN.equals(expectedSQN)) {
				// if expected SQN differs from actual, we have a problem: set
				// the error flag in the result
				this.result.setError(VerificationResult.ERROR_INVALID_SQN);

				// add the SQN details to the user interface
				addSubTreeItemToDataFileTreeItem(
								MessageFormat.format(Strings.sequenceNumberFormat, currentSQN.toString()),
								MessageFormat.format(Strings.sequenceNumberPossiblyInvalidFormat,
										expectedSQN.toString()), SWT.COLOR_DARK_YELLOW);

				// change the actual and expected sequence number and block
				// numbers so that we can continue the verification process
				currentSQN = currentDataEntry.getSqn();
				expectedSQN = currentSQN + 1;

				// reset the starting block number, so that a new one is
				// generated in the next step
				// but only if we did not already generate one for the current
				// block.
				if (startBlock.longValue() == endBlock.longValue()) {
					startBlock = currentSQN;
					endBlock = startBlock + 1;
				}
			} else {
				expectedSQN = currentSQN + 1;
			}

			try {
				if (previousDataEntry != null) {
					// Each entry's digest continues with the previous entry's hash; digest()
					// resets mdigest, so the chain lives only in the hash bytes.
					mdigest.update(hash);
				}

				mdigest.update(stake.getBytes(Strings.TEXTENCODING));
				mdigest.update(sqn.getBytes(Strings.TEXTENCODING));
				mdigest.update(date.getBytes(Strings.TEXTENCODING));
			} catch (UnsupportedEncodingException e) {
				// Fatality if a wrong encoding occurs: no result possible,
				// we can safely return here
				this.result.setError(VerificationResult.ERROR_VERIFICATION);
				return;
			}

			if (startBlock == null) {
				startBlock = currentDataEntry.getSqn();
			}
			// digest() also resets mdigest for the next entry.
			hash = mdigest.digest();

			if (currentDataEntry.getHash() != null) {
				// The default {0} never equals a 32 byte SHA-256 hash, so a hash that fails to
				// decode is also reported as invalid.
				byte[] currentDataEntryBytes = { 0 };
				try {
					currentDataEntryBytes = Base64.decode(currentDataEntry.getHash());
				} catch (DecoderException e) {
					addSubTreeItemToDataFileTreeItem(MessageFormat.format(
							 Strings.sequenceNumberFormat + Strings.base64encodingIncorrect, currentDataEntry.getSqn()),
							 Strings.invalid, SWT.COLOR_DARK_YELLOW);
				}

				if (!Arrays.equals(hash, currentDataEntryBytes)) {
					addSubTreeItemToDataFileTreeItem(MessageFormat.format(Strings.sequenceNumberFormat
							 + Strings.hashInvalid, currentDataEntry.getSqn()), Strings.invalid, SWT.COLOR_DARK_YELLOW);
				}
			}

			if (currentDataEntry.getSignature() != null) {
				// the current data entry has a signature, so let's verify the
				// signature...
				endBlock = currentDataEntry.getSqn();
				if (isSignatureValid(currentDataEntry, hash, this.result)) {
					// RESULT is VALID
					this.result.setFlagSomeDataIsValid();

					// mark the 1st entry and the header as valid...
					if (isHeaderAndEntryWithSig) {
						this.result.setValidHeader();
					}
					
					// set the validity flag of all entries in the current
					// block...
					for (DataEntry dataEntry : currentBlockOfDataEntries) {
						dataEntry.setValidity(Strings.VALID);
					}

					// ...and add the details into the user interface
					if (showInvalidDetailsOnly != SWT.YES) {
						if (isHeaderAndEntryWithSig) {
							addSubTreeItemToDataFileTreeItem(
									MessageFormat.format(Strings.headerAnd1stEntryValid,startBlock),
									Strings.valid, SWT.COLOR_DARK_GREEN);
						} else {
							if (startBlock.longValue() == endBlock) {
								addSubTreeItemToDataFileTreeItem(
										MessageFormat.format(Strings.sequenceNumberFormat, startBlock), Strings.valid,
										SWT.COLOR_DARK_GREEN);
							} else {
								addSubTreeItemToDataFileTreeItem(MessageFormat.format(Strings.sequenceNumbersFormat,
										startBlock, endBlock), Strings.valid, SWT.COLOR_DARK_GREEN);
							}
						}
					}

					this.result.lastHash = new String(Base64.encode(hash));
				} else {
					// RESULT is INVALID
					this.result.setError(VerificationResult.ERROR_INVALID_DATA_BLOCK);

					// set the validity flag of all entries in the current
					// block...
					for (DataEntry dataEntry : currentBlockOfDataEntries) {
						dataEntry.setValidity(Strings.INVALID);
					}

					// ...and add the details into the user interface
					if (isHeaderAndEntryWithSig) {
						addSubTreeItemToDataFileTreeItem(
								MessageFormat.format(Strings.headerOr1stEntryInvalid
										 + Strings.signatureInvalid, startBlock),
								Strings.invalid, SWT.COLOR_DARK_RED);
					} else {
						if (startBlock.longValue() == endBlock) {
							addSubTreeItemToDataFileTreeItem(
									MessageFormat.format(Strings.sequenceNumberFormat
											 + Strings.signatureInvalid, startBlock),
									Strings.invalid, SWT.COLOR_DARK_RED);
						} else {
							addSubTreeItemToDataFileTreeItem(
									MessageFormat.format(Strings.sequenceNumbersFormat
											 + Strings.blocksignatureInvalid, startBlock, endBlock),
									Strings.invalid, SWT.COLOR_DARK_RED);
						}
					}

					// Let's check which SQN was processed before...
					currentSQN = currentDataEntry.getSqn();
					expectedSQN = currentSQN + 1;

					// ...and simply continue the tests. There may be
					// another invalid hash like invalid signature in the
					// processed package.
					// So we do not enter this block immediately but show
					// the subsequent erroneous entry together with its SQN.
					hash_base64 = currentDataEntry.getHash();

					// the hash used for the next hash calculation is the
					// one stored in the current entry
					try {
						if (hash_base64 != null) {
							hash = Base64.decode(hash_base64);
						}
					} catch (DecoderException e) {
						// a missing or malformed stored hash leaves the computed one
					}
					this.result.lastHash = currentDataEntry.getHash();
				}
				verifiedDataEntries.addAll(currentBlockOfDataEntries);
				currentBlockOfDataEntries.clear();

				// The next block starts right after the signed entry.
				startBlock = endBlock + 1;

			} // end if signature present

			// For an unsigned entry this keeps endBlock one past the current SQN, so startBlock
			// differs from endBlock while a block is open; the gap check above depends on that.
			endBlock = currentDataEntry.getSqn() + 1;

			previousDataEntry = currentDataEntry;

			if (isHeaderAndEntryWithSig) {
				isHeaderAndEntryWithSig = false;
			}

		} // end while there are entries in the file

		// send the results of the verification process back to the data
		// import window.
		this.result.header = header;
		this.result.verifiedDataEntries = verifiedDataEntries;
		// Results go back through the listener from this worker thread, not from the UI thread.
		this.dataFileDialogSelectionListener.consolidate(threadId, headerNumber, result);
	}

	private void addSubTreeItemToDataFileTreeItem(final String identifier, final String result, final int color) {

		// the tree may only be changed in the UI thread
		Runnable dataFileTreeUpdater = new Runnable() {
			@Override
			public void run() {
				TreeItem subTreeItem = new TreeItem(fileTreeItem, SWT.NONE);
				subTreeItem.setText(0, identifier);
				subTreeItem.setText(1, result);
				subTreeItem.setForeground(1, display.getSystemColor(color));
			}
		};
		// asyncExec does not wait, so rows can appear after the loop has moved on, but they keep
		// the order in which they were queued.
		display.asyncExec(dataFileTreeUpdater);
	}

	private void updatePercentageInDataTree() {
		Runnable dataFileTreeUpdater = new Runnable() {
			@Override
			public void run() {
				// update percentage
				double percentDone = (importer.getPosition() / (importer.getMaxPosition())) * 100.0;
				fileTreeItem.setText(2, String.format(Strings.VERIFICATION_STATUS_PERCENT, percentDone));
			}
		};
		// syncExec blocks this worker until the UI has drawn the progress, which slows it down to
		// the pace of the UI.
		display.syncExec(dataFileTreeUpdater);
	}
}
