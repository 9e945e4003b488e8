/*
 * Checks that the about window shows the program version. The test loads the version from the
 * bundled info.properties through SoftwareInformationImporter and then builds an AboutShell. It
 * walks the shell's widget tree, gathering the text of every Label, nested composites included. It
 * expects one of those texts to contain the version.
 */
package de.talterex.pruefsoftware.shells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.talterex.pruefsoftware.importer.SoftwareInformationImporter;
import de.talterex.pruefsoftware.resources.strings.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.Test;

class AboutShellTest {

	@Test
	void showsVersionFromInfoProperties() {
		Display display = Display.getDefault();
		// The read fills the static SoftwareInformationImporter.version, so it has to run before
		// the shell that is expected to display it is built.
		new SoftwareInformationImporter(
				AboutShell.class.getResourceAsStream("/de/talterex/pruefsoftware/info.properties")).read();
		assertEquals("1.0.0", SoftwareInformationImporter.version);
		// Fails early if Strings.Application reads as an "NLS missing" text instead of a loaded
		// one.
		assertFalse(Strings.Application.startsWith("NLS missing"));

		AboutShell shell = new AboutShell(display);
		try {
			List<String> texts = new ArrayList<>();
			collectLabelTexts(shell, texts);
			assertTrue(texts.stream().anyMatch(t -> t.contains(SoftwareInformationImporter.version)), texts.toString());
		} finally {
			// Disposed in finally, so a failed assertion does not leave the shell open on the
			// shared default Display.
			shell.dispose();
		}
	}

	/**
	 * Depth-first walk that collects only Label texts and descends into composites; other controls
	 * and their texts are skipped.
	 */
	private static void collectLabelTexts(Composite parent, List<String> texts) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label) {
				texts.add(((Label) child).getText());
			} else if (child instanceof Composite) {
				collectLabelTexts((Composite) child, texts);
			}
		}
	}
}
