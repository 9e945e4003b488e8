package de.talterex.pruefsoftware.cocoa;

import de.talterex.pruefsoftware.resources.strings.Strings;
import de.talterex.pruefsoftware.shells.AboutShell;
import de.talterex.pruefsoftware.shells.PreferencesShell;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks the About and Preferences items of the macOS application menu to the program's shells,
 * since Application leaves them out of its own menu on Cocoa.
 */
public class CocoaUIEnhancer {

	/**
	 * Each call adds another listener, so calling it twice would open two shells per menu click.
	 */
	public void earlyStartup() {
		final Display display = Display.getDefault();
		// Only Cocoa has a system menu; elsewhere there is nothing to hook.
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT:
				item.setText(MessageFormat.format(Strings.AboutActionFormat, Strings.Application));
				item.addListener(SWT.Selection, (e) -> new AboutShell(display).open());
				break;
			case SWT.ID_PREFERENCES:
				// Only a listener is added; the Preferences item keeps the text the system gives
				// it.
				item.addListener(SWT.Selection, (e) -> new PreferencesShell(display).open());
				break;
			case SWT.ID_HIDE:
				item.setText(MessageFormat.format(Strings.HideActionFormat, Strings.Application));
				break;
			case SWT.ID_QUIT:
				item.setText(MessageFormat.format(Strings.QuitActionFormat, Strings.Application));
				break;
			// Other system items stay as they are.
			default:
				break;
			}
		}
	}
}
