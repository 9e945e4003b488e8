/*
 * Starts the whole program through Application.main and, from a timer inside its event loop, reads
 * the main window's menu and selects File › Quit. The exit is turned into a SecurityException, so
 * main ends through that exception and the test then checks the menu texts, the window title and
 * that the export button sits in the same window.
 */
package de.talterex.pruefsoftware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.talterex.pruefsoftware.resources.strings.Strings;

import java.security.Permission;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ApplicationTest {

	@Test
	@SuppressWarnings("removal")
	void startShowsTheMenuAndTheOverviewAndQuitEnds() {
		Display display = Display.getDefault();
		List<String> menu = new ArrayList<String>();
		// One-element arrays let the timer lambda hand the shell back to the test.
		Shell[] mainShell = new Shell[1];
		display.timerExec(1000, () -> {
			mainShell[0] = Application.dataFileTree.getShell();
			MenuItem quit = null;
			for (MenuItem cascade : mainShell[0].getMenuBar().getItems()) {
				menu.add(cascade.getText());
				for (MenuItem item : cascade.getMenu().getItems()) {
					menu.add(item.getText());
					// Index 2 of the File menu is Quit, after Preferences and the separator; the
					// Help menu has no item at that index.
					quit = cascade.getMenu().indexOf(item) == 2 ? item : quit;
				}
			}
			quit.notifyListeners(SWT.Selection, new Event());
		});
		// File › Quit ends the program with System.exit, which the test turns into an exception
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Allowing every other permission keeps the rest of the run working, including the
			// reset in the finally block.
			public void checkPermission(Permission permission) {
			}
		});
		try {
			assertEquals("exit 0", assertThrows(SecurityException.class, () -> Application.main(new String[0])).getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(List.of(Strings.File, Strings.Preferences, "", MessageFormat.format(Strings.QuitActionFormat, Strings.Application),
				Strings.Help, MessageFormat.format(Strings.AboutActionFormat, Strings.Application)), menu);
		assertEquals(Strings.Application, mainShell[0].getText());
		assertSame(mainShell[0], Application.btnExportData.getShell());
		mainShell[0].dispose();
	}
}
