package de.talterex.pruefsoftware;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;

/**
 * Answers the native GTK dialogs that the program opens while a test drives it, as a person would:
 * message boxes with OK, recording their titles and messages, and a file or folder chooser with the
 * file or folder that the test names.
 */
public final class TestDialogs {
	private static final int GTK_RESPONSE_OK = -5;
	private static final int GTK_RESPONSE_ACCEPT = -3;
	private static final List<String> answered = new ArrayList<String>();
	private static final List<String> messages = new ArrayList<String>();
	private static boolean installed;
	private static File chosenFile;
	private static boolean fileSet;

	private TestDialogs() {
	}

	/** From now on every message box that opens on the display is answered with OK. */
	public static void install(final Display display) {
		// A second install would start a second timer chain; one is enough because the lists and
		// state are static.
		if (installed) {
			return;
		}
		installed = true;
		// Re-arms itself every 100 ms, and fires only while the event loop runs, as it does inside
		// a modal dialog.
		display.timerExec(100, new Runnable() {
			public void run() {
				answerOpenMessageBoxes();
				display.timerExec(100, this);
			}
		});
	}

	/** The next chooser that opens is answered with this file or folder; a file not there yet is saved. */
	public static void choose(File fileOrFolder) {
		chosenFile = fileOrFolder;
	}

	/** The titles of the message boxes answered since the last call. */
	public static synchronized List<String> answered() {
		List<String> titles = new ArrayList<String>(answered);
		answered.clear();
		return titles;
	}

	/** The messages of the message boxes answered since the last call. */
	public static synchronized List<String> messages() {
		List<String> texts = new ArrayList<String>(messages);
		messages.clear();
		return texts;
	}

	/** Runs the event loop until the condition holds or the time is up; tells whether it holds. */
	public static boolean waitFor(Display display, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				// The empty timer wakes sleep after 20 ms, so the condition and the deadline are
				// checked again even without events.
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return true;
	}

	private static void answerOpenMessageBoxes() {
		// Freed at the end; g_list_free frees only the list, not the windows in it.
		long list = GTK.gtk_window_list_toplevels();
		for (long item = list; item != 0; item = OS.g_list_next(item)) {
			long window = OS.g_list_data(item);
			String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false);
			// Only boxes that are shown; hidden dialogs still in the list are skipped.
			if ("GtkMessageDialog".equals(type) && GTK.gtk_widget_get_visible(window)) {
				synchronized (TestDialogs.class) {
					// SWT shows the title as the primary text and the message as the secondary one
					answered.add(property(window, "text"));
					messages.add(property(window, "secondary-text"));
				}
				// a GtkDialog ends its gtk_dialog_run with the id of the "response" signal
				OS.g_signal_emit_by_name(window, Converter.wcsToMbcs("response", true), GTK_RESPONSE_OK);
			} else if ("GtkFileChooserDialog".equals(type) && GTK.gtk_widget_get_visible(window) && chosenFile != null) {
				// the chooser takes the file or folder on one check and is answered on the next
				if (fileSet) {
					// Cleared so that each choose call answers one chooser only.
					chosenFile = null;
					fileSet = false;
					OS.g_signal_emit_by_name(window, Converter.wcsToMbcs("response", true), GTK_RESPONSE_ACCEPT);
				} else {
					// a window manager gives the opened chooser the focus, so the program's window loses it
					GDK.gdk_window_focus(GTK3.gtk_widget_get_window(window), 0);
					// An existing file is selected and an existing folder entered; anything else
					// is taken as a save chooser.
					if (chosenFile.isFile()) {
						GTK3.gtk_file_chooser_set_uri(window, Converter.wcsToMbcs(chosenFile.toURI().toString(), true));
					} else if (chosenFile.isDirectory()) {
						GTK3.gtk_file_chooser_set_current_folder_uri(window, Converter.wcsToMbcs(chosenFile.toURI().toString(), true));
					} else {
						// a save chooser: its folder, and the new file's name in the name field
						GTK3.gtk_file_chooser_set_current_folder_uri(window, Converter.wcsToMbcs(chosenFile.getParentFile().toURI().toString(), true));
						GTK.gtk_file_chooser_set_current_name(window, Converter.wcsToMbcs(chosenFile.getName(), true));
					}
					fileSet = true;
				}
			}
		}
		OS.g_list_free(list);
	}

	private static String property(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, Converter.wcsToMbcs(name, true), value, 0);
		// An unset property leaves 0 and gives an empty text; g_free ignores 0.
		String text = value[0] == 0 ? "" : Converter.cCharPtrToJavaString(value[0], false);
		// g_object_get returns a string property as a copy that the caller frees.
		OS.g_free(value[0]);
		return text;
	}
}
