/*
 * Starts the desktop verification program. It sets the default locale to German and registers the
 * Bouncy Castle provider. It then loads the PKCS12 keystore from the user's home directory into
 * the shared keyStore field. Finally it builds the SWT shell, its menu bar and the main GUI and
 * runs the event loop until the shell is disposed. The public static fields are shared with other
 * classes; CertificateReader.verifyCertificate collects its trust candidates from keyStore, so
 * keyStore must be loaded before any verification runs.
 */
package de.talterex.pruefsoftware;

import de.dalrovia.gui.GuiGenerator;
import de.talterex.pruefsoftware.cocoa.CocoaUIEnhancer;
import de.talterex.pruefsoftware.importer.SoftwareInformationImporter;
import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.shells.AboutShell;
import de.talterex.pruefsoftware.shells.PreferencesShell;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

public class Application {

	public static MenuItem mntmImportMachineCertificate;
	public static MenuItem mntmVerifyData;
	public static MenuItem mntmExportData;
	public static Button btnExportData;
	public static Tree dataFileTree;
	public static KeyStore keyStore;

	public static void main(String[] args) {
		// set Locale
		Locale l = new Locale("de", "DE");
		Locale.setDefault(l);

		Display.setAppName(Strings.Application);
		// The provider is inserted at position 1 so it is preferred, and it must be registered
		// before the keystore and signature lookups that name "BC".
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		Security.setProperty("crypto.policy", "unlimited");

		Strings.KEYSTORE = System.getProperty("user.home")
				+ "/.de.talterex.pruefsoftware.keystore";
		try {
			keyStore = KeyStore.getInstance(Strings.PKCS12, "BC");
			// If the file is missing or unreadable, the catch loads an empty keystore with the
			// same password, so the program starts with no stored certificates instead of
			// stopping.
			keyStore.load(new FileInputStream(Strings.KEYSTORE),
					Strings.KEYSTORE_PASSWORD.toCharArray());
		} catch (Exception e) {
			// fall back to an empty keystore
			try {
				keyStore.load(null, Strings.KEYSTORE_PASSWORD.toCharArray());
			} catch (Exception f) {
			}
		}

		Display display = Display.getDefault();

		// early startup
		if (SWT.getPlatform().equals(Strings.COCOA)) {
			new CocoaUIEnhancer().earlyStartup();
		}

		// create shell
		Shell shell = new Shell(display);
		shell.setImage(new Image(display, Application.class
				.getResourceAsStream(Strings.RESSOUCES_IMAGES_VDAI)));
		shell.setMinimumSize(new Point(1000, 800));
		shell.setSize(1000, 800);
		SoftwareInformationImporter software = new SoftwareInformationImporter(
				AboutShell.class
						.getResourceAsStream("/de/talterex/pruefsoftware/info.properties"));
		software.read();
		shell.setText(Strings.Application);

		setupApplicationMenu(shell);
		GuiGenerator guiGenerator = new GuiGenerator();
		guiGenerator.createDalroviaGui(shell);
		shell.open();
		try {
			// A standard SWT event loop. A ConcurrentModificationException while closing and an
			// SWTException from disposing the display are both swallowed, so shutdown reaches
			// System.exit(0).
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (java.util.ConcurrentModificationException e) {
			// ignored, the application is closing anyway
		}
		try {
			display.dispose();
		} catch (org.eclipse.swt.SWTException e) {
			// something is already disposed, do nothing
		}
		System.exit(0);
	}

	/**
	 * Builds a File cascade in the shell's menu bar. Preferences, Exit and a Help cascade with
	 * About are added only on platforms other than Cocoa.
	 */
	private static void setupApplicationMenu(Shell shell) {
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
		mntmFile.setText(Strings.File);
		Menu fileMenu = new Menu(mntmFile);
		mntmFile.setMenu(fileMenu);
		mntmImportMachineCertificate = new MenuItem(new Menu(shell, SWT.BAR),
				SWT.NONE);
		mntmVerifyData = new MenuItem(new Menu(shell, SWT.BAR), SWT.NONE);
		mntmExportData = new MenuItem(new Menu(shell, SWT.BAR), SWT.NONE);
		if (!SWT.getPlatform().equals(Strings.COCOA)) {
			MenuItem mntmPreferences = new MenuItem(fileMenu, SWT.PUSH);
			// Each selection opens a new PreferencesShell on the default display.
			mntmPreferences.addListener(SWT.Selection, (e) -> {
				// open preferences shell
				PreferencesShell preferencesShell = new PreferencesShell(
						Display.getDefault());
				preferencesShell.open();
			});
			mntmPreferences.addListener(SWT.Close, (e) -> {
				mntmPreferences.setEnabled(true);
			});
			mntmPreferences.setText(Strings.Preferences);
			new MenuItem(fileMenu, SWT.SEPARATOR);
			MenuItem mntmExit = new MenuItem(fileMenu, SWT.PUSH);
			mntmExit.addListener(SWT.Selection, (e) -> {
				// exit
				System.exit(0);
			});
			// The Exit and About labels are built by filling the application name into their
			// format strings with MessageFormat.
			mntmExit.setText(MessageFormat.format(Strings.QuitActionFormat,
					Strings.Application));
			MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
			mntmHelp.setText(Strings.Help);
			Menu helpMenu = new Menu(mntmHelp);
			mntmHelp.setMenu(helpMenu);
			MenuItem mntmAbout = new MenuItem(helpMenu, SWT.PUSH);
			mntmAbout.addListener(SWT.Selection, (e) -> {
				// open about shell
				AboutShell aboutShell = new AboutShell(Display.getDefault());
				aboutShell.open();
			});
			mntmAbout.addListener(SWT.Close, (e) -> {
				mntmAbout.setEnabled(true);
			});
			mntmAbout.setText(MessageFormat.format(Strings.AboutActionFormat,
					Strings.Application));
		}
	}
}
