/*
 * Imports a single certificate file as a CA certificate into the preferences dialog. handleFiles
 * takes the first selected file and reads it through the inherited readCertificate. It rejects the
 * certificate unless isCACertificate accepts it, then stores it with CertificateManager. Only then
 * does it refresh the PreferencesShell list, delete button and details. A certificate counts as a
 * CA if it is self-signed or its BasicConstraints extension carries a true boolean.
 */
package de.talterex.pruefsoftware.importer;

import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.shells.PreferencesShell;
import de.talterex.pruefsoftware.utils.CertificateManager;
import de.talterex.pruefsoftware.verifier.CertificateVerifier;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CACertificateFileDialogSelectionListener extends CertificateFileDialogSelectionListener {

    /**
     * The shell must be a PreferencesShell, because handleFiles casts it to that type after a
     * successful import.
     */
    public CACertificateFileDialogSelectionListener(Shell shell) {
        super(shell);
        super.filterExtension = Strings.FILE_EXTENSION_FILER_CRT_COMMON;
    }

    /**
     * Handles the import of the selected certificate files.
     */
    @Override
    public void handleFiles() {
        X509Certificate certificate = null;

        if (selectedFiles.length == 0) {
            return;
        } else {
            // Only the first name is used; style stays at the inherited SWT.OPEN, so the dialog
            // offers a single file.
            String fileName = selectedFiles[0];
            String filePath = selectedPath + File.separatorChar + fileName;
            certificate = readCertificate(fileName, filePath);

            if (certificate == null) {
            	// readCertificate has already shown whatever error message it produces, so a null
            	// result just ends the import.
            	return;
            } else {
            	// Reject certificates that are not CA certificates
            	try {
					if (!isCACertificate(certificate)) {
	                	MessageBox dialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
	    				dialog.setText(Strings.ErrorMessageTitle);
	    				dialog.setMessage(Strings.ErrorMessageImportOfMachineAsCACert);
	    		        dialog.open();
	                	return;
	                }
				} catch (Exception e) {
					// Any failure while inspecting the certificate ends the import without a
					// message and without storing it.
					return;
				}                
            }

        	try {
				CertificateManager.addCertificate(certificate);				
			} catch (Exception e) {
				// Only failures whose message contains "Illegal key size" get a dialog; every
				// other failure ends the import silently.
				if (e.getMessage().contains("Illegal key size")){
					MessageBox mBox = new MessageBox(shell);
					mBox.setText(Strings.IllegalKeySizeMessageTitle);
					mBox.setMessage(Strings.IllegalKeySizeMessage);
					mBox.open();
				}
				return;
			}
        	
    		// Update properties pane
    		PreferencesShell preferenceShell = (PreferencesShell) shell;
    		// Reached only after addCertificate returned normally, so the list is updated only for
    		// a certificate the manager accepted.
    		preferenceShell.updateCertificateList(certificate);
    		preferenceShell.btnDelete.setEnabled(true); // Enable delete button of the CertificateManager
    		preferenceShell.updateDetails();
        }
    }
    
	/**
	 * Checks a {@link X509Certificate} if it's a CA certificate.
	 * 
	 * @param certificate the certificate to check (must not be null)
	 * @return true, if the X509 certificate is a CA certificate
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
    private boolean isCACertificate(X509Certificate certificate ) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException{
    	String oidBasicConstraints = "2.5.29.19";
		byte[] encodedExtensionValue = certificate.getExtensionValue(oidBasicConstraints);
		// Self-signed certificates are accepted before the extension is looked at, so a
		// self-signed root without BasicConstraints still passes.
		if (CertificateVerifier.isSelfSigned(certificate)) return true;	// Include signed (self-signed) root-certificates		
		
		ASN1Primitive extensionValue = null;
		
		if (encodedExtensionValue != null) {
			// getExtensionValue returns the value wrapped in an OCTET STRING; parseExtensionValue
			// unwraps it into the inner ASN.1 structure.
			extensionValue = JcaX509ExtensionUtils.parseExtensionValue(encodedExtensionValue);
		}
		if (extensionValue != null){
			DLSequence sequence = (DLSequence) extensionValue;		
			ASN1Encodable[] array = sequence.toArray();
			
			ASN1Boolean b = null;
			
			// BasicConstraints is a SEQUENCE whose optional cA BOOLEAN comes first, followed by an
			// optional path length INTEGER. An empty sequence, or one holding only the INTEGER,
			// leaves b null and yields false; SEQUENCE{TRUE, 0} yields true.
			if (array.length > 0 && array[0] instanceof ASN1Boolean) {
				b = (ASN1Boolean) array[0].toASN1Primitive();
	    	} else if (array.length > 1 && array[1] instanceof ASN1Boolean) {
	    		b = (ASN1Boolean) array[1].toASN1Primitive();
	    	}
			if (b != null) return b.isTrue();
		}		
		return false;
    }
}
