/*
 * Selection listener that asks for a save path in a file dialog filtered to the XML extension and
 * runs a DataExporter on that path. handleFiles does nothing here; all the work happens in
 * widgetSelected.
 */
package de.talterex.pruefsoftware.exporter;

import de.talterex.pruefsoftware.importer.FileDialogSelectionListener;
import de.talterex.pruefsoftware.resources.strings.Strings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class FileExportDialogSelectionListener extends FileDialogSelectionListener {
	final int style = SWT.SAVE;
	String outputFile;

	public FileExportDialogSelectionListener(Shell shell) {
		super(shell);
		
		this.filterExtension = new String[] { Strings.FILE_EXTENSION_FILER_XML };
	}

	@Override
	public void handleFiles() {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		FileDialog fileDialog = new FileDialog(shell, style);
		fileDialog.setText(Strings.Save);
		fileDialog.setFilterExtensions(filterExtension);
		outputFile = fileDialog.open();
		// A cancelled dialog returns null, and then nothing is exported.
		if(outputFile != null) {
			// Constructing the exporter already creates or truncates the chosen file, before
			// export() runs.
			DataExporter exporter = new DataExporter(outputFile);
			exporter.export();
		}
	}
}
