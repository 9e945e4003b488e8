/*
 * Drives the preferences window on its second tab: it picks the local folder through the directory
 * dialog of the "..." button, toggles the CRL check and tries to close the window with and without
 * a folder. Each change is checked in the stored settings and in SettingsCache, and the CRL switch
 * also through CertificateReader.verifyCertificate on a machine certificate whose root is in the
 * key store.
 */
package de.dalrovia.gui

import de.dalrovia.validation.CertificateReader
import de.talterex.pruefsoftware.Application
import de.talterex.pruefsoftware.TestCertificates
import de.talterex.pruefsoftware.TestDialogs
import de.talterex.pruefsoftware.resources.strings.Strings
import de.talterex.pruefsoftware.shells.PreferencesShell
import java.io.File
import java.util.Date
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsMenuEntryLayoutTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun keepsTheLocalFolderAndTheCrlCheckAndRefusesToCloseWithoutFolder() {
        val display = Display.getDefault()
        TestDialogs.install(display)
        TestCertificates.useEmptyKeyStore(dir)
        val keys = TestCertificates.keyPair()
        val root = TestCertificates.certificate("Root", keys.public, null, keys.private, TestCertificates.daysFromNow(-1), TestCertificates.daysFromNow(100), true, null)
        // Only the root goes into the key store; the machine certificate is signed by the root's
        // key and carries no CRL distribution point.
        Application.keyStore.setCertificateEntry("root", root)
        val machine = TestCertificates.certificate("Machine", TestCertificates.keyPair().public, root, keys.private, TestCertificates.daysFromNow(-1), TestCertificates.daysFromNow(100), false, null)
        // Starts with no local folder, so the value checked after the "..." click can only come
        // from the dialog.
        Settings.save(Definitions.PreferencesID_pathToLocalFiles, "")

        val shell = PreferencesShell(display)
        shell.open()
        val tab = shell.tabFolder.getItem(1).control as Composite
        val controls = tab.children.filterIsInstance<Composite>().flatMap { it.children.toList() }
        val path = controls.filterIsInstance<Text>().single()
        // single fails the test if the tab holds more than one text field or check box.
        val crlCheck = controls.filterIsInstance<Button>().single { it.style and SWT.CHECK != 0 }

        // the folder comes from the directory dialog of the "..." button
        TestDialogs.choose(dir)
        controls.filterIsInstance<Button>().single { it.text == "..." }.notifyListeners(SWT.Selection, Event())
        assertEquals(dir.path, Settings.loadAsString(Definitions.PreferencesID_pathToLocalFiles))
        assertEquals(dir.path, SettingsCache.PATH_TO_LOCAL_FILES)

        // without a CRL for the machine certificate only the check without CRL finds its chain
        crlCheck.selection = false
        crlCheck.notifyListeners(SWT.Selection, Event())
        assertFalse(Settings.loadAsBoolean(Definitions.PreferencesID_CertificateCRLCheck))
        assertNotNull(CertificateReader.verifyCertificate(machine, Date()))
        crlCheck.selection = true
        crlCheck.notifyListeners(SWT.Selection, Event())
        assertTrue(SettingsCache.CERTIFICATE_CRL_CHECK)
        assertNull(CertificateReader.verifyCertificate(machine, Date()))

        // Clears the recorded titles, so the next call returns only the warning from the refused
        // close.
        TestDialogs.answered()
        path.text = ""
        // With an empty path the close is refused: the shell stays open and a warning box,
        // answered by TestDialogs, is shown.
        shell.close()
        assertFalse(shell.isDisposed)
        assertEquals(listOf(Strings.WarningMessageTitle), TestDialogs.answered())
        path.text = dir.path
        shell.close()
        assertTrue(shell.isDisposed)
    }
}
