/*
 * Base listener that opens an SWT file dialog when its widget is selected, records the chosen
 * directory and file names, and hands control to the subclass's handleFiles. Subclasses set
 * filterExtension and style before the dialog opens.
 */
package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.exporter.DataSupplierEntry;
import de.talterex.pruefsoftware.resources.strings.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public abstract class FileDialogSelectionListener implements
		SelectionListener {

	protected Shell shell;
	public String[] selectedFiles = null;
	public String selectedPath;
	protected String[] filterExtension;
	int style = SWT.OPEN;
	
	public FileDialogSelectionListener(Shell shell) {
		this.shell = shell;
	}
	
	@Override
    /**
     * Opens a {@link FileDialog} where the user can select one or more files
     * to import.
     * 
     * @param e
     */
	public void widgetSelected(SelectionEvent e) {
		FileDialog fd = new FileDialog(shell, style);
		fd.setText(Strings.Open);
		fd.setFilterExtensions(filterExtension);
		fd.open();
		// Runs even when the dialog was cancelled, before the selection is read.
		DataSupplierEntry.clear();
		
		// getFileNames gives bare names; subclasses join them to this directory with
		// File.separatorChar.
		selectedPath = fd.getFilterPath();
		selectedFiles = fd.getFileNames();
		
		if (selectedFiles == null) {
			return;
		} else {
			handleFiles();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public abstract void handleFiles();
}
