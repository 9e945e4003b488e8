/*
 * Imports and verifies several XML data files in parallel and merges their results. handleFiles
 * resets the shared static state and the file tree, asks one yes/no question, then queues one
 * VerificationThread per file on a pool of eight threads. Each result goes through consolidate,
 * which stores it, appends entries and the header comment, and updates that file's tree row. When
 * results for all selected files are in, the entries are sorted and showCombinedResultMessage
 * checks the hash chain between consecutive files and shows one summary.
 */
package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.exporter.DataSupplierEntry;
import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.utils.DataEntryComparator;
import de.talterex.pruefsoftware.verifier.VerificationResult;
import de.talterex.pruefsoftware.verifier.VerificationThread;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

public class DataFileDialogSelectionListener extends FileDialogSelectionListener {
	
	/**
	 * Full paths of the files in the current import; static, so shared by every instance and
	 * cleared on each handleFiles call.
	 */
	public static ArrayList<String> importedDataFiles = new ArrayList<String>(0);
	/**
	 * Entries from all files of the current import, appended as results arrive and sorted once the
	 * last file has reported.
	 */
	public static ArrayList<DataEntry> importedDataEntries = new ArrayList<DataEntry>(0);
	VerificationResult[] verificationResults;
	static boolean combinedErrorForImportedFiles = false;
	/**
	 * Number of files whose result consolidate has received; reset to zero at the start of each
	 * import.
	 */
	static int numberVerifiedOfFile = 0;

	/**
	 * Holds the same shell passed to the base constructor and hides the inherited field within
	 * this class.
	 */
	protected final Shell shell;
	
	ThreadPoolExecutor executor;

	public DataFileDialogSelectionListener(Shell shell) {
		super(shell);
		this.shell = shell;

		super.filterExtension = new String[] {Strings.FILE_EXTENSION_FILER_XML};
		// Replaces the default SWT.OPEN style so the dialog lets the user pick several files.
		super.style = SWT.MULTI;
	}
	
	@Override
	/**
	 * Handles the import of different data files.
	 * Creates one thread for each file, which will import and verify
	 * the data entries of the file.
	 */
	public void handleFiles() {
		
		if (selectedFiles.length == 0) {
			return;
		} else {
			int i = 0;
			int headerNumber = 1;
			numberVerifiedOfFile = 0;
			combinedErrorForImportedFiles = false;
			verificationResults = new VerificationResult[selectedFiles.length];
			// Rows are rebuilt in selection order below, so tree row index, thread id and results
			// index all equal the file's position i.
			Application.dataFileTree.removeAll();
			importedDataFiles.clear();
			importedDataEntries.clear();
			DataSupplierEntry.clear();
			
			// At most eight files are verified at once; further threads wait in the pool's queue.
			executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(8);
			
			MessageBox messageBox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			messageBox.setText(Strings.DetailsMessageTitle);
			messageBox.setMessage(Strings.DetailsMessageText);
			// The dialog blocks before any thread is queued; its answer, SWT.YES or SWT.NO, goes
			// unchanged to every thread.
			int response = messageBox.open();
						
			for (i = 0; i < selectedFiles.length; i++) {				
				TreeItem fileTreeItem = new TreeItem(Application.dataFileTree, SWT.NONE);
				fileTreeItem.setText(0, " " + selectedFiles[i]);
				importedDataFiles.add(selectedPath + File.separatorChar + selectedFiles[i]);
				
				DataImporter importer = new DataImporter(selectedPath + File.separatorChar + selectedFiles[i]);
				
				// Example: the third selected file gets thread id 2 and header number 3.
				VerificationThread importerThread = new VerificationThread(i, headerNumber, shell.getDisplay(), this, importer, fileTreeItem, response);
				executor.execute(importerThread);
				headerNumber++;
			}
		}
	}

	/**
	 * Consolidates the result of the different threads
	 * If a consolidate is already running, synchronize the threads
	 * @param threadId
	 * @param headerNumber
	 * @param result
	 */
	public void consolidate(int threadId, int headerNumber, VerificationResult result) {
		// Results arrive from several threads, so the counter, results array, shared entry list
		// and comment are changed under this object's lock.
		synchronized (this) {
			numberVerifiedOfFile++;
			verificationResults[threadId] = result;
			
			if (result.verifiedDataEntries != null) {
				importedDataEntries.addAll(result.verifiedDataEntries);
			}
			
			if (result.header != null) {
				String headerValidity = result.isHeaderValid() ? Strings.headerValid : Strings.headerPossiblyInvalid;
				
				// The first header to arrive starts the comment and later ones append to it, so
				// header blocks follow completion order, each tagged with its header number.
				if(DataSupplierEntry.Comment == null) {
					DataSupplierEntry.Comment = MessageFormat.format(Strings.DataSupplierEntryCommentStartFormat, headerNumber, result.header.getDevice_id(),
							result.header.getSoftware_version(), result.header.getSoftware_swhash(), headerValidity);
				}else {
					DataSupplierEntry.Comment += MessageFormat.format(Strings.DataSupplierEntryCommentContinueFormat, headerNumber, result.header.getDevice_id(),
							result.header.getSoftware_version(), result.header.getSoftware_swhash(), headerValidity);
				}
			}

			setResultForDataTreeItem(threadId, result);
			
			// Was it the last thread?
			if (numberVerifiedOfFile == selectedFiles.length) {
				// With three files, the third call brings the counter to 3 and lands here; every
				// file has reported by now, so the pool is stopped.
				executor.shutdownNow();
				// Replaces the arrival order of entries with the order of DataEntryComparator,
				// once all files are in.
				Collections.sort(importedDataEntries, new DataEntryComparator());
				showCombinedResultMessage();
			}
		}
	}
	
	/**
	 * Shows the result of each import and verification.
	 * @param id
	 * @param result
	 */
	private void setResultForDataTreeItem(final int id, final VerificationResult result) {
		// Store the value of isXMLValid temporarily to prevent errors that occur when
		// the result changes at runtime
		final boolean isXMLvalid = result.isXMLValid();
		final boolean isSomeDataValid = result.isSomeDataValid();
		final boolean canceledVerification = result.canceledVerification();
		
		final Runnable dataFileTreeUpdater = new Runnable() {
			public void run()
			{
				// If the XML-Structure didn't match, immediately return.
				// Neither header nor entries can be trusted
				if (!isXMLvalid) {
					Application.dataFileTree.getItem(id).setText(1, Strings.XMLStructureInvalidMessage);
					Application.dataFileTree.getItem(id).setForeground(1, Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
					Application.dataFileTree.getItem(id).setText(2,
							String.format(Strings.VERIFICATION_STATUS_PERCENT, 100.0));
					return;
				} else {
					if (!verificationResults[id].hasErrors()) {
						Application.dataFileTree.getItem(id).setText(1, Strings.valid);
						Application.dataFileTree.getItem(id).setForeground(1,
								shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
					} else {
						if (isSomeDataValid) {
							Application.dataFileTree.getItem(id).setText(1, Strings.partially_invalid);
							Application.dataFileTree.getItem(id).setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));				
						} else if (canceledVerification) {
							Application.dataFileTree.getItem(id).setText(1, Strings.error_during_verification);
							Application.dataFileTree.getItem(id).setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
						} else {
							Application.dataFileTree.getItem(id).setText(1, Strings.invalid);
							Application.dataFileTree.getItem(id).setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
						}
					}
				}
			}
		};
		// syncExec blocks the worker until the UI thread has run the update, while consolidate
		// still holds the lock, so rows are updated one at a time.
		Display.getDefault().syncExec(dataFileTreeUpdater);
	}
	
	/**
	 * Is called, when all imports and verification processes are finished.
	 * 
	 */
	private void showCombinedResultMessage() {
		// Files are chained in selection order: for each file after the first, the previous
		// lastHash and this header's pHash must both be non-empty and equal. Example: lastHash "A"
		// of file 0 and pHash "A" of file 1 add nothing; pHash "B" adds a pHash incorrect row
		// under file 1.
		for (int i = 0; i < selectedFiles.length; i++) {
			// Include each overall-codition in considering the result
			combinedErrorForImportedFiles |= verificationResults[i].hasErrors();
			
			// If this file is one of the files imported after the first file
			// Check if the previous one ends with the correct lastHash				
			final int id = i;
			if (i != 0) {
				if (i > 0 && (verificationResults[i-1].lastHash == null || verificationResults[i-1].lastHash.length() == 0)) {
					// One file is already marked as invalid, which means maybe it hasn't a lastHash
					combinedErrorForImportedFiles = true;
					
					// The marker goes under the current file's row, although the missing lastHash
					// belongs to the previous file.
					final Runnable dataFileTreeUpdater = new Runnable() {
						public void run() {
							TreeItem subTreeItem = new TreeItem(Application.dataFileTree.getItem(id), SWT.NONE, 0);
							subTreeItem.setText(0, Strings.lastHash);
							subTreeItem.setText(1, Strings.incorrect);
							subTreeItem.setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
						}
					};
					
					Display.getDefault().syncExec(dataFileTreeUpdater);					
				} else if (i > 0 && (verificationResults[i].header == null || verificationResults[i].header.getPreviousEntryHash() == null || verificationResults[i].header.getPreviousEntryHash().length() == 0)) {
					combinedErrorForImportedFiles = true;
					
					final Runnable dataFileTreeUpdater = new Runnable() {
						public void run() {
							TreeItem subTreeItem = new TreeItem(Application.dataFileTree.getItem(id), SWT.NONE, 0);
							subTreeItem.setText(0, Strings.pHash);
							subTreeItem.setText(1, Strings.incorrect);
							subTreeItem.setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
						}
					};
					
					Display.getDefault().syncExec(dataFileTreeUpdater);
				} else if (i > 0 && !verificationResults[i-1].lastHash.equals(verificationResults[i].header.getPreviousEntryHash())) {
					// The previous lastHash doesn't match the previous entry hash of this file
					combinedErrorForImportedFiles = true;
					// The two earlier branches ensure both hashes are non-null here, so the equals
					// check above cannot throw on null.
					final Runnable dataFileTreeUpdater = new Runnable() {
						public void run() {
							TreeItem subTreeItem = new TreeItem(Application.dataFileTree.getItem(id), SWT.NONE, 0);
							subTreeItem.setText(0, Strings.pHash);
							subTreeItem.setText(1, Strings.incorrect);
							subTreeItem.setForeground(1,
									shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
						}
					};
					
					Display.getDefault().syncExec(dataFileTreeUpdater);
				}
			}
		}
		
		Runnable verificationResultMessageBox = new Runnable() {
			public void run() {			
				// Show the combined result and enable export if there are entries
				MessageBox dialog;
				// The flag also carries hasErrors of every file, gathered in the loop above.
				if (combinedErrorForImportedFiles)
				{
					dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					dialog.setMessage(Strings.ResultMessageSomeFailed);
				} else {
					dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setMessage(Strings.ResultMessageAllOK);
				}
				dialog.setText(Strings.ResultMessageTitle);
		        dialog.open();
		        // Export depends only on whether any entry was imported, not on whether
		        // verification found errors.
		        if(importedDataEntries.size() == 0) {
		        	Application.mntmExportData.setEnabled(false);
					Application.btnExportData.setEnabled(false);
		        }else {
		        	Application.mntmExportData.setEnabled(true);
					Application.btnExportData.setEnabled(true);
		        }
			}
		};
		
		// Runs on the UI thread and blocks the calling worker until the dialog is closed.
		Display.getDefault().syncExec(verificationResultMessageBox);
	}
}
