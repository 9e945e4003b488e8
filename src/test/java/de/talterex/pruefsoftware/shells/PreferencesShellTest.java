/*
 * Drives the certificate preferences window. Each test opens a PreferencesShell over an empty key
 * store in a temporary folder, with test dialogs installed. It feeds certificate files in through
 * the listener the file dialog uses, or through the import button. The tests then read the list,
 * the detail labels, the key store and the dialogs that were shown. A fresh self-signed root and
 * key pair are made before each test.
 */
package de.talterex.pruefsoftware.shells;

import static de.talterex.pruefsoftware.TestCertificates.certificate;
import static de.talterex.pruefsoftware.TestCertificates.crl;
import static de.talterex.pruefsoftware.TestCertificates.daysFromNow;
import static de.talterex.pruefsoftware.TestCertificates.keyPair;
import static de.talterex.pruefsoftware.TestCertificates.useEmptyKeyStore;
import static de.talterex.pruefsoftware.TestCertificates.writeDer;
import static de.talterex.pruefsoftware.TestCertificates.writePem;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dalrovia.validation.CertificateReader;
import de.talterex.pruefsoftware.Application;
import de.talterex.pruefsoftware.TestDialogs;
import de.talterex.pruefsoftware.importer.CACertificateFileDialogSelectionListener;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesShellTest {

	/**
	 * A new folder for each test; it holds the key store and every certificate or CRL file the
	 * test writes.
	 */
	@TempDir
	File dir;

	PreferencesShell shell;
	KeyPair rootKeys;
	X509Certificate root;

	@BeforeEach
	void openShell() throws Exception {
		Display display = Display.getDefault();
		TestDialogs.install(display);
		// The result is discarded, so later calls compare only against dialogs the test itself
		// caused.
		TestDialogs.answered();
		// Set up before the shell is built; the failure test later expects the shell to start with
		// an empty list.
		useEmptyKeyStore(dir);
		shell = new PreferencesShell(display);
		shell.open();

		rootKeys = keyPair();
		// Self-signed: no issuer certificate, signed with its own private key, valid from
		// yesterday for a year.
		root = certificate("Root CA", rootKeys.getPublic(), null, rootKeys.getPrivate(),
				daysFromNow(-1), daysFromNow(365), true, null);
	}

	@AfterEach
	void disposeShell() {
		// closing is vetoed while the local folder setting is empty
		shell.dispose();
	}

	/**
	 * Writes the certificate (DER for a .der name, PEM otherwise) and imports it as the file dialog
	 * would.
	 */
	private void importCertificate(String fileName, X509Certificate certificate) throws Exception {
		// The file name decides the encoding written, so the three imports below cover both PEM
		// and DER reading.
		File file = new File(dir, fileName);
		if (fileName.endsWith(".der")) {
			writeDer(file, certificate.getEncoded());
		} else {
			writePem(file, certificate);
		}
		CACertificateFileDialogSelectionListener listener = new CACertificateFileDialogSelectionListener(shell);
		// Fills in the path and file names the native dialog would have set, so handleFiles runs
		// without any dialog being opened.
		listener.selectedPath = dir.getPath();
		listener.selectedFiles = new String[] { fileName };
		listener.handleFiles();
	}

	@Test
	void importsListsSortedShowsDetailsAndDeletes() throws Exception {
		KeyPair secondRootKeys = keyPair();
		// a name whose organisation holds an escaped comma and with a DC before its C
		X509Certificate secondRoot = certificate("Root CA,O=Foo\\, Inc,DC=example,C=DE", secondRootKeys.getPublic(), null,
				secondRootKeys.getPrivate(), daysFromNow(-1), daysFromNow(365), true, null);
		File crlFile = new File(dir, "root.crl");
		// An empty CRL issued by the root now; its file URI goes into "Alpha CA" so that CA's
		// status can be checked.
		writePem(crlFile, crl(root, rootKeys.getPrivate(), new Date()));
		KeyPair caKeys = keyPair();
		X509Certificate ca = certificate("Alpha CA", caKeys.getPublic(), root, rootKeys.getPrivate(),
				daysFromNow(-1), daysFromNow(365), true, crlFile.toURI().toString());

		importCertificate("second-root.crt", secondRoot);
		// A lone self-signed root shows the self-signed text; the escaped comma in O appears
		// unescaped, and C is found although DC precedes it.
		assertEquals(Strings.lblValidContentSelfSigned, shell.lblValidContent.getText());
		assertEquals("Foo, Inc", shell.lblSubjectOContent.getText());
		assertEquals("DE", shell.lblSubjectCContent.getText());

		importCertificate("root.pem", root);
		// Both roots share the common name "Root CA"; the just-imported root is selected at index
		// 0, as its serial number in the details shows.
		assertArrayEquals(new String[] { "Root CA", "Root CA" }, shell.list.getItems());
		assertEquals(0, shell.list.getSelectionIndex());
		assertEquals(root.getSerialNumber().toString(), shell.lblSerialNumberContent.getText());

		importCertificate("alpha.der", ca);
		// The list is sorted by name, so "Alpha CA" lands at index 0 ahead of the two roots.
		assertArrayEquals(new String[] { "Alpha CA", "Root CA", "Root CA" }, shell.list.getItems());
		assertEquals("Alpha CA", shell.lblSubjectCNContent.getText());
		assertEquals("Root CA", shell.lblIssuerCNContent.getText());
		// Its issuer is in the store and its CRL file is readable, so it is shown as valid.
		assertEquals(Strings.lblValidContentValid, shell.lblValidContent.getText());

		shell.list.select(0);
		// Deletes the selected "Alpha CA"; afterwards the details move on to a remaining root.
		shell.btnDelete.notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(new String[] { "Root CA", "Root CA" }, shell.list.getItems());
		assertEquals("Root CA", shell.lblSubjectCNContent.getText());
		// Reloads the key store file from disk with the Bouncy Castle PKCS12 provider, so the test
		// checks that the deletion was written out and not just dropped from the list.
		KeyStore stored = KeyStore.getInstance("PKCS12", "BC");
		try (FileInputStream in = new FileInputStream(Strings.KEYSTORE)) {
			stored.load(in, Strings.KEYSTORE_PASSWORD.toCharArray());
		}
		assertEquals(2, stored.size());
		// getCertificateAlias gives null when no entry holds this certificate.
		assertNull(stored.getCertificateAlias(ca));
		// No dialog was answered during the whole import and delete sequence.
		assertEquals(List.of(), TestDialogs.answered());
	}

	@Test
	void refusesNonCACertificateWithMessage() throws Exception {
		importCertificate("root.pem", root);
		KeyPair machineKeys = keyPair();
		X509Certificate machine = certificate("Machine", machineKeys.getPublic(), root, rootKeys.getPrivate(),
				daysFromNow(-1), daysFromNow(365), false, null);

		// The machine certificate is issued by the root but not as a CA, so the import is expected
		// to be refused.
		importCertificate("machine.pem", machine);

		// Exactly one error dialog is shown, and neither the list nor the in-memory key store
		// gains the refused certificate.
		assertEquals(List.of(Strings.ErrorMessageTitle), TestDialogs.answered());
		assertArrayEquals(new String[] { "Root CA" }, shell.list.getItems());
		assertEquals(1, Application.keyStore.size());
	}

	@Test
	void aFileThatIsNoCertificateShowsTheFailureAndThePreferencesStayOpen() throws Exception {
		File bad = new File(dir, "bad.pem");
		Files.writeString(bad.toPath(), "kein Zertifikat");
		// Read once before the click, so the later call returns only the messages the import
		// produces.
		TestDialogs.messages();
		// The test file dialog will return this file when the import button asks for one.
		TestDialogs.choose(bad);
		// the import button stands beside the delete button
		Arrays.stream(shell.btnDelete.getParent().getChildren())
				.filter(child -> child instanceof Button && Strings.btnImport.equals(((Button) child).getText()))
				.findFirst().get().notifyListeners(SWT.Selection, new Event());

		// The only message is the import failure; the window stays open and no certificate was
		// added.
		assertEquals(List.of(Strings.ResultMessageCertImportFailed), TestDialogs.messages());
		assertFalse(shell.isDisposed());
		assertEquals(0, shell.list.getItemCount());
		// a file that is not there is no certificate either
		assertNull(CertificateReader.readCertificate(new File(dir, "missing.pem").getPath()));
	}
}
