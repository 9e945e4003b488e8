package de.talterex.pruefsoftware;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Display;

/**
 * Answers the native GTK dialogs that the program opens while a test drives it, as a person would:
 * message boxes with OK, recording their titles and messages, and a folder chooser with the folder
 * that the test names.
 */
public final class TestDialogs {
	private static final int GTK_RESPONSE_OK = -5;
	private static final int GTK_RESPONSE_ACCEPT = -3;
	private static final List<String> answered = new ArrayList<String>();
	private static final List<String> messages = new ArrayList<String>();
	private static boolean installed;
	private static File chosenFolder;
	private static boolean folderSet;

	private TestDialogs() {
	}

	/** From now on every message box that opens on the display is answered with OK. */
	public static void install(final Display display) {
		if (installed) {
			return;
		}
		installed = true;
		display.timerExec(100, new Runnable() {
			public void run() {
				answerOpenMessageBoxes();
				display.timerExec(100, this);
			}
		});
	}

	/** The next folder chooser that opens is answered with this folder. */
	public static void chooseFolder(File folder) {
		chosenFolder = folder;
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
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		return true;
	}

	private static void answerOpenMessageBoxes() {
		long list = GTK.gtk_window_list_toplevels();
		for (long item = list; item != 0; item = OS.g_list_next(item)) {
			long window = OS.g_list_data(item);
			String type = Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false);
			if ("GtkMessageDialog".equals(type) && GTK.gtk_widget_get_visible(window)) {
				synchronized (TestDialogs.class) {
					// SWT shows the title as the primary text and the message as the secondary one
					answered.add(property(window, "text"));
					messages.add(property(window, "secondary-text"));
				}
				// a GtkDialog ends its gtk_dialog_run with the id of the "response" signal
				OS.g_signal_emit_by_name(window, Converter.wcsToMbcs("response", true), GTK_RESPONSE_OK);
			} else if ("GtkFileChooserDialog".equals(type) && GTK.gtk_widget_get_visible(window) && chosenFolder != null) {
				// the chooser takes the folder on one check and is answered on the next
				if (folderSet) {
					chosenFolder = null;
					folderSet = false;
					OS.g_signal_emit_by_name(window, Converter.wcsToMbcs("response", true), GTK_RESPONSE_ACCEPT);
				} else {
					GTK3.gtk_file_chooser_set_current_folder_uri(window, Converter.wcsToMbcs(chosenFolder.toURI().toString(), true));
					folderSet = true;
				}
			}
		}
		OS.g_list_free(list);
	}

	private static String property(long object, String name) {
		long[] value = new long[1];
		OS.g_object_get(object, Converter.wcsToMbcs(name, true), value, 0);
		String text = value[0] == 0 ? "" : Converter.cCharPtrToJavaString(value[0], false);
		OS.g_free(value[0]);
		return text;
	}
}
