/*
 * Reads an X.509 certificate from a file whose format is guessed from its extension. It tries a
 * PEM and a DER importer in an order chosen by that extension, falling back to the other on
 * failure. handleFiles does nothing here, so the class serves as a base for listeners that call
 * readCertificate.
 */
package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.resources.strings.Strings;

import java.security.cert.X509Certificate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CertificateFileDialogSelectionListener extends FileDialogSelectionListener {
	
	public CertificateFileDialogSelectionListener(Shell shell) {
		super(shell);
	}

    /**
     * Handles the import of the selected certificate files. Does nothing here;
     * subclasses provide the actual handling.
     */
	@Override
	public void handleFiles() {
		return;
	}
	
	/**
	 * Returns null when both importers fail or when the name ends in none of the known extensions;
	 * only the file name is lowercased before matching.
	 */
	public X509Certificate readCertificate(String fileName, String filePath) {
		X509Certificate certificate = null;
		if (fileName.toLowerCase().endsWith(Strings.FILE_EXTENSION_PEM)) {
    		PEMImporter pemImporter = new PEMImporter(filePath);
            certificate = pemImporter.importCertificate();
            // A fresh importer on the same path is built for the fallback instead of reusing the
            // first one.
            if (certificate == null) {
            	DERImporter derImporter = new DERImporter(filePath);
            	certificate = derImporter.importCertificate();
            }
            if (certificate == null) {
	        	MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
				messageBox.setText(Strings.ResultMessageTitleCertImportFailed);
				messageBox.setMessage(Strings.ResultMessageCertImportFailed);
				messageBox.open();
            }
    	} else if (fileName.toLowerCase().endsWith(Strings.FILE_EXTENSION_DER)) {
    		DERImporter derImporter = new DERImporter(filePath);
    		certificate = derImporter.importCertificate();
    		if (certificate == null) {
    			PEMImporter pemImporter = new PEMImporter(filePath);
    			certificate = pemImporter.importCertificate();
    		}
            if (certificate == null) {
	        	MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
				messageBox.setText(Strings.ResultMessageTitleCertImportFailed);
				messageBox.setMessage(Strings.ResultMessageCertImportFailed);
				messageBox.open();
            }
    	} else if (fileName.toLowerCase().endsWith(Strings.FILE_EXTENSION_CER) || fileName.toLowerCase().endsWith(Strings.FILE_EXTENSION_CRT)) {
            PEMImporter pemImporter = new PEMImporter(filePath);
            certificate = pemImporter.importCertificate();
            if (certificate == null) {
            	DERImporter derImporter = new DERImporter(filePath);
            	certificate = derImporter.importCertificate();
            }
    	}
		
		return certificate;
	}
}
