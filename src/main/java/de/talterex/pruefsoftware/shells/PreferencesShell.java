/*
 * Builds a preferences window whose first tab lists the imported root CA certificates and shows
 * the selected one's subject, issuer, validity period, verification status, signature algorithm,
 * fingerprint and serial number. A second tab is added by SettingsMenuEntryLayout. The constructor
 * lays out all widgets and then fills the list through updateCertificateList. Selecting a list
 * entry calls updateDetails, which finds the certificate at that index in
 * CertificateManager.sorted_map and verifies it against every certificate in Application.keyStore.
 * The import button hands this shell to CACertificateFileDialogSelectionListener. The delete
 * button removes the certificate at the selected index and refreshes both the list and the
 * details.
 */
package de.talterex.pruefsoftware.shells;

import de.dalrovia.gui.SettingsMenuEntryLayout;
import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.importer.CACertificateFileDialogSelectionListener;
import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.utils.CertificateElementExtractor;
import de.talterex.pruefsoftware.utils.CertificateManager;
import de.talterex.pruefsoftware.verifier.CertificateVerificationException;
import de.talterex.pruefsoftware.verifier.CertificateVerificationResult;
import de.talterex.pruefsoftware.verifier.CertificateVerifier;

import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.cocoa.NSWindow;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PreferencesShell extends Shell {
    /**
     * Field initializers run after the Shell super constructor, so this shell already exists as
     * the parent of the tab folder.
     */
    public TabFolder tabFolder = new TabFolder(this, SWT.NONE);
    
    /**
     * Content of the root CA tab; the list, buttons and detail labels below all use it as their
     * parent.
     */
    Composite composite = new Composite(tabFolder, SWT.NONE);
    
    /**
     * Entry i shows the subject CN of the i-th certificate that updateCertificateList received;
     * updateDetails and the delete handler treat the selection index as a position in the stored
     * certificates.
     */
    public final List list = new List(composite, SWT.BORDER);
    /**
     * Assigned only in the constructor, and it must be assigned before updateCertificateList(null)
     * runs at the end, because that method enables or disables it.
     */
    public final Button btnDelete;

    /**
     * Value labels sit at x=400, to the right of the caption labels at x=300; they stay empty
     * until updateDetails fills them.
     */
    final Label lblSubjectCNContent = new Label(composite, SWT.NONE);
    final Label lblSubjectOContent = new Label(composite, SWT.NONE);
    final Label lblSubjectOUContent = new Label(composite, SWT.NONE);
    final Label lblSubjectLContent = new Label(composite, SWT.NONE);
    final Label lblSubjectCContent = new Label(composite, SWT.NONE);
    final Label lblNotValidBeforeContent = new Label(composite, SWT.NONE);
    final Label lblNotValidAfterContent = new Label(composite, SWT.NONE);
    final Label lblValidContent = new Label(composite, SWT.NONE);
    final Label lblReasonContent = new Label(composite, SWT.NONE);
    final Label lblSigAlgNameContent = new Label(composite, SWT.NONE);
    final Label lblFingerprintContent = new Label(composite, SWT.NONE);
    final Label lblSerialNumberContent = new Label(composite, SWT.NONE);
    
    final Label lblIssuerCNContent = new Label(composite, SWT.NONE);
    final Label lblIssuerOUContent = new Label(composite, SWT.NONE);
    final Label lblIssuerOContent = new Label(composite, SWT.NONE);
    final Label lblIssuerLContent = new Label(composite, SWT.NONE);
    final Label lblIssuerCContent = new Label(composite, SWT.NONE);
    /**
     * Called on a Shell, getShell() returns the shell itself, so this button sits on the window
     * below the tab folder rather than inside a tab.
     */
    final Button btnBackToMainApplication = new Button(getShell(), SWT.NONE);
    
    /**
     * Unlike the other caption labels, this one is a field because clearDetails and updateDetails
     * set or clear its text; it only gets text for the generic invalid case.
     */
    final Label lblReason = new Label(composite, SWT.NONE);
        
	public PreferencesShell(Display display) {
		setSize(800, 630);
		
        Monitor primary = display.getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = getBounds();
        
        // Centres the window on the primary monitor: with a 1920x1080 monitor at 0,0 and the
        // 800x630 size set above, x = (1920-800)/2 = 560 and y = (1080-630)/2 = 225.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        setLocation(x, y);       
		
		// Leaves a 10-pixel margin at the sides and top, and a 40-pixel strip under the tab folder
		// for the back button.
		tabFolder.setBounds(10, 10, getClientArea().width-20, getClientArea().height-50);

        TabItem tbtmRootCAs = new TabItem(tabFolder, SWT.NULL);
        tbtmRootCAs.setText(Strings.tbtmRootCAs);

        tbtmRootCAs.setControl(composite);
                
        SettingsMenuEntryLayout dalroviaSettings = new SettingsMenuEntryLayout();
	    dalroviaSettings.generateTabItem(tabFolder);
        
		list.setBounds(10, 10, 250, 466);
		
		list.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
                updateDetails();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
        btnBackToMainApplication.setBounds(10, tabFolder.getBounds().x+tabFolder.getBounds().height+5, 200, 28);
        btnBackToMainApplication.setText(Strings.btnBackToMainApplication);
        btnBackToMainApplication.setEnabled(true);
        btnBackToMainApplication.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e) {
                getShell().close();
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });		
		
		btnDelete = new Button(composite, SWT.NONE);
		btnDelete.setBounds(136, 482, 110, 28);
		btnDelete.setText(Strings.btnDelete);
		btnDelete.setEnabled(false);
		btnDelete.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index must refer to the same certificate in CertificateManager as in the
				// list; the button is only enabled while the list has entries.
				CertificateManager.deleteCertificate(list.getSelectionIndex());
				updateCertificateList(null); // no certificate to select, because it is deleted.
				clearDetails();
				
				// updateCertificateList has already selected entry 0 if any remain; this selects
				// it again and refills the details that clearDetails just emptied.
				if (list.getItemCount() == 0) {
					btnDelete.setEnabled(false);
				} else {
					list.select(0);
					updateDetails();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});		
		
		Button btnImport = new Button(composite, SWT.NONE);
		btnImport.setBounds(20, 482, 110, 28);
		btnImport.setText(Strings.btnImport);
		// The listener gets this shell so that it can refresh the list after an import.
		btnImport.addSelectionListener(new CACertificateFileDialogSelectionListener(this));

		Label lblSubject = new Label(composite, SWT.NONE);
		lblSubject.setBounds(300, 10, 100, 20);
		lblSubject.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.Subject));
		lblSubjectCNContent.setBounds(400, 10, 350, 20);
		lblSubjectOContent.setBounds(400, 30, 350, 20);
		lblSubjectOUContent.setBounds(400, 50, 350, 20);
		lblSubjectLContent.setBounds(400, 70, 350, 20);
		lblSubjectCContent.setBounds(400, 90, 350, 20);

		Label lblIssuer = new Label(composite, SWT.NONE);
		lblIssuer.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.Issuer));
		lblIssuer.setBounds(300, 120, 100, 20);
		lblIssuerCNContent.setBounds(400, 120, 350, 20);
		lblIssuerOContent.setBounds(400, 140, 350, 20);
		lblIssuerOUContent.setBounds(400, 160, 350, 20);
		lblIssuerLContent.setBounds(400, 180, 350, 20);
		lblIssuerCContent.setBounds(400, 200, 350, 20);
	
		Label lblNotValidBefore = new Label(composite, SWT.NONE);
		lblNotValidBefore.setBounds(300, 224, 100, 20);
		lblNotValidBefore.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.NotValidBefore));
		lblNotValidBeforeContent.setBounds(400, 224, 350, 20);
		
		Label lblNotValidAfter = new Label(composite, SWT.NONE);
		lblNotValidAfter.setBounds(300, 254, 100, 20);
		lblNotValidAfter.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.ValidNotValidAfter));
		lblNotValidAfterContent.setBounds(400, 254, 350, 20);
		
		Label lblValid = new Label(composite, SWT.NONE);
		lblValid.setBounds(300, 285, 100, 20);
		lblValid.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.Validity));
		lblValidContent.setBounds(400, 285, 350, 20);
		
		lblReason.setBounds(300, 311, 100, 20);
		lblReasonContent.setBounds(400, 311, 350, 20);
		
		Label lblSignAlgName = new Label(composite, SWT.NONE);
		lblSignAlgName.setBounds(300, 390, 100, 20);
		lblSignAlgName.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.lblSignAlgName));
		lblSigAlgNameContent.setBounds(400, 390, 350, 20);
    	lblSigAlgNameContent.setText(new String());

    	Label lblFingerprint = new Label(composite, SWT.NONE);
		lblFingerprint.setBounds(300, 420, 100, 20);
		lblFingerprint.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.lblFingerprint));
		lblFingerprintContent.setBounds(400, 420, 350, 20);
    	lblFingerprintContent.setText(new String());
    	
    	Label lblSerialNumber = new Label(composite, SWT.NONE);
		lblSerialNumber.setBounds(300, 450, 100, 20);
		lblSerialNumber.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.lblSerialNumber));
		lblSerialNumberContent.setBounds(400, 450, 350, 20);
    	lblSerialNumberContent.setText(new String());
		
		// This must run after btnDelete is assigned, because updateCertificateList enables or
		// disables it.
		updateCertificateList(null);
		createContents();
	}

	/**
	 * updates the list with all imported certificates
	 * and selects the given certificate
	 * @param cert Certificate to select in the list
	 */
	public void updateCertificateList(X509Certificate cert) {
		
		// Rebuilds the list from scratch on each call, so earlier entries and the earlier
		// selection are dropped.
		list.removeAll();
		
		Collection<X509Certificate> collection = CertificateManager.updateCertificateList();
		
		String certName = null;
		
		// A null cert leaves certName null, so no entry matches in the loop and the first entry is
		// selected below.
		if (cert != null) {
			certName = CertificateElementExtractor.getElement("CN",  cert.getSubjectDN().getName()); //$NON-NLS-1$
		}
		
		Iterator<X509Certificate> it = collection.iterator();
		
		while(it.hasNext()) {
			X509Certificate certificate = it.next();
			String name = CertificateElementExtractor.getElement("CN", certificate.getSubjectDN().getName()); //$NON-NLS-1$
			list.add(name);
			
			// A match needs both the same subject CN and the same serial number, so two
			// certificates with the same CN are still told apart. The list is single-selection, so
			// if several match, the last one wins.
			if ((certName != null) && (name.equals(certName))
					&& (cert.getSerialNumber().equals(certificate.getSerialNumber()))) {
				list.select(list.getItemCount()-1);
			}
			
		}
		
		if (list.getItemCount() > 0) {
			btnDelete.setEnabled(true);
			// The loop selects an entry only when a match is found; if none matched, the selection
			// index is -1.
			if (list.getSelectionIndex() < 0) {
				list.select(0); // select the first certificate, when the given one is not in the list
			}
		} else {
			btnDelete.setEnabled(false);
		}
	}

	/**
	 * Empties every value label and lblReason; text colours are left unchanged.
	 */
	private void clearDetails() {
        String emptyString = new String();
        lblSubjectCNContent.setText(emptyString);
        lblSubjectOContent.setText(emptyString);
        lblSubjectOUContent.setText(emptyString);
        lblSubjectLContent.setText(emptyString);
        lblSubjectCContent.setText(emptyString);
        
        lblIssuerCNContent.setText(emptyString);
        lblIssuerOContent.setText(emptyString);
        lblIssuerOUContent.setText(emptyString);
        lblIssuerLContent.setText(emptyString);
        lblIssuerCContent.setText(emptyString);
        
        lblNotValidBeforeContent.setText(emptyString);
        lblNotValidAfterContent.setText(emptyString);
        
        lblValidContent.setText(emptyString);
        lblReason.setText(emptyString);
        lblReasonContent.setText(emptyString);
        
		lblSigAlgNameContent.setText(emptyString);
		lblFingerprintContent.setText(emptyString);
		lblSerialNumberContent.setText(emptyString);
	}
	/**
	 * updates the details of the selected certificate.
	 * This method is called, when the user selects a certificate in "list".
	 */
	public void updateDetails() {
        
		// Only the verification labels are reset here, because the branches below set just some of
		// them. Without this reset, a reason left over from a previously selected certificate
		// would stay visible. The subject, issuer and date labels are overwritten further down
		// instead.
		String emptyString = new String();
        lblValidContent.setText(emptyString);
        lblReason.setText(emptyString);
        lblReasonContent.setText(emptyString);
        		
    	SimpleDateFormat df = new SimpleDateFormat(Strings.DateFormat);
		    	
		X509Certificate certificate = null;
		
		try {
			// Each early return leaves the subject, issuer and date labels as they were.
			if (Application.keyStore.size() <= 0) {
				return;
			}
			
			if (list.getItemCount() <= 0) {
				return;
			}
			
			// The second branch can no longer be reached because of the item-count check above;
			// when nothing is selected, entry 0 is chosen and shown.
			if ((list.getSelectionIndex() < 0) && (list.getItemCount() > 0)) {
				list.select(0); // select the first certificate, when no certificate is currently selected
			} else if (list.getSelectionIndex() < 0) {
				return;
			}
			
			// Maps the list index straight onto the values of CertificateManager.sorted_map, so
			// the list must hold the same certificates in the same order; updateCertificateList
			// fills it from CertificateManager.updateCertificateList(), and if those two orders
			// differ the details shown belong to another certificate.
			certificate = (X509Certificate) CertificateManager.sorted_map.values().toArray()[list.getSelectionIndex()];
			
		} catch (KeyStoreException e) {
			// On a keystore error, nothing is shown and the method ends, so certificate is never
			// null when it is used below.
			e.printStackTrace();
			return;
		}

		String distinguishedName = certificate.getSubjectDN().getName();
		
		lblSubjectCNContent.setText(CertificateElementExtractor.getElement("CN", distinguishedName)); //$NON-NLS-1$
		lblSubjectOContent.setText(CertificateElementExtractor.getElement("O", distinguishedName)); //$NON-NLS-1$
		lblSubjectOUContent.setText(CertificateElementExtractor.getElement("OU", distinguishedName)); //$NON-NLS-1$
		lblSubjectLContent.setText(CertificateElementExtractor.getElement("L", distinguishedName)); //$NON-NLS-1$
		lblSubjectCContent.setText(CertificateElementExtractor.getElement("C", distinguishedName)); //$NON-NLS-1$
		
		distinguishedName = certificate.getIssuerDN().getName();
		
		lblIssuerCNContent.setText(CertificateElementExtractor.getElement("CN", distinguishedName)); //$NON-NLS-1$
		lblIssuerOContent.setText(CertificateElementExtractor.getElement("O", distinguishedName)); //$NON-NLS-1$
		lblIssuerOUContent.setText(CertificateElementExtractor.getElement("OU", distinguishedName)); //$NON-NLS-1$
		lblIssuerLContent.setText(CertificateElementExtractor.getElement("L", distinguishedName)); //$NON-NLS-1$
		lblIssuerCContent.setText(CertificateElementExtractor.getElement("C", distinguishedName)); //$NON-NLS-1$
		
		lblNotValidBeforeContent.setText(df.format(certificate.getNotBefore()));
		lblNotValidAfterContent.setText(df.format(certificate.getNotAfter()));
		
		Enumeration<String> e = null;
		// Every certificate in the keystore, including the selected one, is passed to the verifier
		// as the candidate set for building the path.
		Set<X509Certificate> set = new HashSet<X509Certificate>();
		try {
			e = Application.keyStore.aliases();
			while(e.hasMoreElements()) {
				String alias = e.nextElement();
				set.add((X509Certificate) Application.keyStore.getCertificate(alias));
			}
		} catch (KeyStoreException e1) {
			// If listing the aliases fails, the certificates collected so far are still used for
			// verification.
			e1.printStackTrace();
		}   
		
		PKIXCertPathBuilderResult result = null;
		try {
			result = CertificateVerifier.verifyCertificate(certificate, set, null);
		} catch (CertificateVerificationException e1) {
			
			// The label first shows a red "invalid" state, and the checks below refine it.
			// getCause() is compared by identity, so only the exact constant objects of
			// CertificateVerificationException select a branch.
			lblValidContent.setText(Strings.lblValidContentInvalid);
			lblValidContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			
			// A self-signed root overrides the red "invalid" state with a dark green self-signed
			// status and gives no reason.
			if (e1.getCause() == CertificateVerificationException.SELFSIGNED) {
				lblValidContent.setText(Strings.lblValidContentSelfSigned);
				lblValidContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			} else if (e1.getCause() == CertificateVerificationException.REVOKED) {
				lblReasonContent.setText(Strings.lblReasonContentRevoked);
				lblReasonContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (e1.getCause() == CertificateVerificationException.EXPIRED) {
				lblReasonContent.setText(Strings.lblReasonContentExpired);
				lblReasonContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (e1.getCause() == CertificateVerificationException.NOTYETVALID) {
				lblReasonContent.setText(Strings.lblReasonContentNotYetValid);
				lblReasonContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			} else if (e1.getCause() == CertificateVerificationException.NOCRLFOUND) {
				lblReasonContent.setText(Strings.lblReasonContentNoCRLFound);
				lblReasonContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			} else {
				// Only this generic case fills the reason caption; the specific reasons show their
				// text without a caption.
				lblReason.setText(MessageFormat.format(Strings.LABELFORMAT, Strings.lblReason));
				lblReasonContent.setText(Strings.lblReasonContentInvalid);
				lblReasonContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
			}
				
		}
		// A result whose isValid() is false leaves lblValidContent empty, because it was cleared
		// at the start of this method.
		if (result != null) {
			CertificateVerificationResult res = new CertificateVerificationResult(result);
			if (res.isValid()) {
				lblValidContent.setText(Strings.lblValidContentValid);
				lblValidContent.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			}
		}
	
		// Reduces a name such as SHA256withRSA to the key type at its end. If neither suffix
		// matches, the label keeps whatever text it had before.
		if (certificate.getSigAlgName().endsWith(Strings.RSA)) {
			lblSigAlgNameContent.setText(Strings.RSA);
		} else if (certificate.getSigAlgName().endsWith(Strings.ECDSA)) {
			lblSigAlgNameContent.setText(Strings.ECDSA);
		}
		
		try {
			MessageDigest sha1 = MessageDigest.getInstance(Strings.SHA_1);
			// The digest covers the certificate's DER encoding; each digest byte becomes two
			// upper-case hex digits, so a 20-byte digest gives 40 characters.
			lblFingerprintContent.setText(new String(Hex.encode(sha1.digest(certificate.getEncoded()))).toUpperCase());
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (CertificateEncodingException e2) {
			e2.printStackTrace();
		}
		
		// BigInteger.toString gives the serial number in decimal.
		lblSerialNumberContent.setText(certificate.getSerialNumber().toString());

	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Called at the end of the constructor, after all widgets exist; it sets the window title
		// and turns full-screen mode off.
		setText(Strings.Preferences);
        setFullScreen(false);
        
        // The NSWindow calls run only when SWT reports the platform string equal to Strings.COCOA;
        // they act on an NSWindow object created here.
        if (SWT.getPlatform().equals(Strings.COCOA)) {
            NSWindow nswindow = new NSWindow();
            nswindow.setCollectionBehavior(0L);
            nswindow.setShowsResizeIndicator(false);
        }
        
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
