package de.dalrovia.gui

import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener

/**
 * Opens Windows Explorer at the local files path taken from SettingsCache at click time.
 */
class OpenLocalFilesListener: SelectionListener
{
    override fun widgetSelected(e: SelectionEvent)
    {
        // Explorer wird mit dem Pfad der lokalen Dateien gestartet.
        Runtime.getRuntime().exec("explorer.exe / select," + SettingsCache.PATH_TO_LOCAL_FILES)
    }

    override fun widgetDefaultSelected(e: SelectionEvent)
    {
    }
}
