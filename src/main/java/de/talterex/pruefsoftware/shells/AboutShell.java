/*
 * Builds the About window: a fixed 550 by 300 shell centred on the primary monitor, holding a tab
 * folder with a software information tab, a license tab and two contact tabs. The software tab
 * reads the static fields of SoftwareInformationImporter while it is built, so read() must have
 * run earlier, or the version shows as unknown and the other values stay blank. Fonts and images
 * created here are freed by dispose listeners on the widgets that show them.
 */
package de.talterex.pruefsoftware.shells;

import de.talterex.pruefsoftware.importer.SoftwareInformationImporter;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.cocoa.NSWindow;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AboutShell extends Shell {
	
	/**
	 * Create the shell.
	 * 
	 * @param display
	 */
	public AboutShell(Display display) {

		// The constructor never calls super(display), so the implicit Shell() runs first; the size
		// is set before getBounds is read because the centring below depends on it.
		setSize(550, 300);
		
		// setting the position of the about shell
		Monitor primary = display.getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = getBounds();
		// Centres on the primary monitor: for monitor bounds 0, 0, 1920, 1080 and a 550 by 300
		// shell, x = (1920 - 550) / 2 = 685 and y = (1080 - 300) / 2 = 390.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		setLocation(x, y);
		// Runs after setSize so the tab folder can take its size from the client area.
		createContents(display);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param display
	 */
	protected void createContents(Display display) {
		
		setText(Strings.AboutShell);
		
		setFullScreen(false);
		if (SWT.getPlatform().equals(Strings.COCOA)){
			NSWindow nswindow = new NSWindow();
			// disables maximize option
			nswindow.setCollectionBehavior(0);
			// hides the resize indicator
			nswindow.setShowsResizeIndicator(false);
		}

		final TabFolder tabFolder = new TabFolder(this, SWT.NONE);
		// Fills the client area with a 10 pixel margin on every side; with fixed bounds and no
		// layout, the folder keeps this size if the shell changes later.
		tabFolder.setBounds(10, 10, getClientArea().width - 20, getClientArea().height - 20);

		final TabItem tbtmSoftwareInformation = new TabItem(tabFolder, SWT.NONE);
		tbtmSoftwareInformation.setText(Strings.tbtmSoftwareInformation);

		final Canvas canvasSoftwareInformation = new Canvas(tabFolder, SWT.NONE);
		tbtmSoftwareInformation.setControl(canvasSoftwareInformation);

		final Label lblSoftwareInformationName = new Label(canvasSoftwareInformation, SWT.NONE);
		lblSoftwareInformationName.setText(Strings.Application);
		lblSoftwareInformationName.setBounds(10, 10, 440, 20);

		//keep appearing values in defined order
		String versionString = new String();
		// Version always gives a line, with unknown as fallback, while revision and hash are
		// appended only when non-empty, keeping the order version, revision, hash; with an empty
		// revision the text becomes the version line followed directly by the hash line.
		if(SoftwareInformationImporter.version.length() > 0)
			versionString = Strings.Version +":	" + SoftwareInformationImporter.version +"\n";
		else
			versionString = Strings.Version +":	" +"unknown\n";

		String revisionString = new String();
		if(SoftwareInformationImporter.revision.length() > 0)
			revisionString = Strings.Revision +":	" + SoftwareInformationImporter.revision +"\n";

		String hashString = new String();
		if(SoftwareInformationImporter.hash.length() > 0)
			hashString = Strings.Hash +":	" + SoftwareInformationImporter.hash;

		final Label lblSoftwareInformationVersion = new Label(canvasSoftwareInformation, SWT.NONE);
		// 64 pixels tall so up to three lines fit above the date label at y 120.
		lblSoftwareInformationVersion.setBounds(10, 50, 440, 64);
		lblSoftwareInformationVersion.setText(versionString+revisionString+hashString);

		final Label lblSoftwareInformationDatum = new Label(canvasSoftwareInformation, SWT.NONE);
		lblSoftwareInformationDatum.setBounds(10, 120, 440, 20);
		// Unlike the values above, the date line is always shown, with nothing after the tab when
		// the build time is empty.
		lblSoftwareInformationDatum.setText(Strings.Date +":	" + SoftwareInformationImporter.build_time);

		final TabItem tbtmLicenseInformation = new TabItem(tabFolder, SWT.NONE);
		tbtmLicenseInformation.setText(Strings.tbtmLicenseInformation);

		final Canvas canvasLicenseInformation = new Canvas(tabFolder, SWT.NONE);
		tbtmLicenseInformation.setControl(canvasLicenseInformation);

		final Text textLicense = new Text(canvasLicenseInformation, SWT.V_SCROLL | SWT.BORDER);
		if (SWT.getPlatform().equals(Strings.COCOA)){
			// larger font on cocoa (macs)
			textLicense.setFont(new Font(Display.getCurrent(), new FontData(
					 "Lucida Grande", 10, SWT.NORMAL)));
		} else {
			textLicense.setFont(new Font(Display.getCurrent(), new FontData(
					 "Lucida Grande", 7, SWT.NORMAL)));
		}
		// the font goes with the text field; a Color holds no native resource
		textLicense.addDisposeListener(e -> textLicense.getFont().dispose());
		textLicense.setEditable(false);
		textLicense.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
		textLicense.setBounds(10, 10, 490, 200);

		/* read the license text file and show it in the GUI */
		InputStream input = getClass().getResourceAsStream("/de/talterex/pruefsoftware/license.txt");
		// The license resource is read completely while the tab is built, and the result becomes
		// the whole content of the read-only text field.
		textLicense.setText(readTextFromFile(input));

		final TabItem tbtmContactInformation = new TabItem(tabFolder, SWT.NONE);
		tbtmContactInformation.setText(Strings.tbtmContactInformation);

		final Canvas canvasContactInformation = new Canvas(tabFolder, SWT.NONE);
		tbtmContactInformation.setControl(canvasContactInformation);

		final Label lblVdaiLogo = new Label(canvasContactInformation, SWT.NONE);
		lblVdaiLogo.setBounds(340, 30, 150, 150);
		// The Image is loaded from a classpath stream and freed by the dispose listener when its
		// label is disposed; the same pattern holds for the second logo.
		lblVdaiLogo.setImage(new Image(display, AboutShell.class.getResourceAsStream(Strings.RESSOUCES_IMAGES_VDAI)));
		lblVdaiLogo.addDisposeListener(e -> lblVdaiLogo.getImage().dispose());

		final Label lblVdaiAdress = new Label(canvasContactInformation, SWT.NONE);
		lblVdaiAdress.setBounds(10, 30, 270, 160);
		lblVdaiAdress.setText(Strings.lblVdaiAdress);

		final TabItem tbtmDeveloperContactInformation = new TabItem(tabFolder, SWT.NONE);
		tbtmDeveloperContactInformation.setText(Strings.tbtmDeveloperContactInformation);

		final Canvas canvasDeveloperContactInformation = new Canvas(tabFolder, SWT.NONE);
		tbtmDeveloperContactInformation.setControl(canvasDeveloperContactInformation);

		final Label lblDevelopedByFraunhofer = new Label(canvasDeveloperContactInformation, SWT.NONE);
		lblDevelopedByFraunhofer.setBounds(10, 150, 230, 60);
		lblDevelopedByFraunhofer.setText(Strings.lblDevelopedByFraunhofer);

		final Label lblFraunhoferAisecLogo = new Label(canvasDeveloperContactInformation, SWT.NONE);
		lblFraunhoferAisecLogo.setBounds(300, 150, 192, 52);
		lblFraunhoferAisecLogo.setImage(new Image(display, AboutShell.class.getResourceAsStream(Strings.RESSOUCES_IMAGES_FRAUNHOFER_AISEC)));
		lblFraunhoferAisecLogo.addDisposeListener(e -> lblFraunhoferAisecLogo.getImage().dispose());

		final Label lblDevelopmentStatement = new Label(canvasDeveloperContactInformation, SWT.NONE);
		lblDevelopmentStatement.setBounds(10, 10, 440, 120);
		lblDevelopmentStatement.setText(Strings.lblDevelopmentStatement);
	}

	/**
	 * The stream is closed after reading; an IOException partway through returns the text read so
	 * far.
	 */
	private static String readTextFromFile(InputStream input) {
		//the read text from file is displayed in textfield
		String licenseText = new String();
		String line = new String();

		// try-with-resources closes the reader and with it the resource stream; no charset is
		// given, so the platform default decodes the file.
		try (final BufferedReader in = new BufferedReader(new InputStreamReader(input))) {
			// Every line, including the last, is followed by the system line separator; lines a
			// and b give a, newline, b, newline on Linux.
			while ((line = in.readLine()) != null)
				licenseText += line +System.getProperty("line.separator");
		} catch (IOException e) {}
		
		return licenseText;
	}

	/**
	 * Without this empty override, constructing AboutShell throws an SWTException reporting an
	 * invalid subclass.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
