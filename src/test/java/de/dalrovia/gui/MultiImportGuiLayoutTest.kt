/*
 * Drives the multi-file import window: a source folder gets two fiscal data files, one file that
 * breaks the schema and PEM certificates, and the directory button lists them in the tree before
 * the accept button imports them into the local folder. TestDialogs answers the native dialogs on
 * a timer, so buttons are clicked with notifyListeners and the results are read from the tree, the
 * copied files, the key store and the recorded messages. A second import of the same folder must
 * copy nothing new.
 */
package de.dalrovia.gui

import de.talterex.pruefsoftware.Application
import de.talterex.pruefsoftware.TestCertificates
import de.talterex.pruefsoftware.TestDataFiles
import de.talterex.pruefsoftware.TestDialogs
import de.talterex.pruefsoftware.resources.strings.Strings
import java.io.File
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Tree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MultiImportGuiLayoutTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun importsDataFilesAndCertificatesPerRegistrationNumber() {
        val display = Display.getDefault()
        // Must come before any button opens a dialog, because it starts the repeating timer that
        // answers message boxes and choosers.
        TestDialogs.install(display)
        TestCertificates.useEmptyKeyStore(dir)
        val local = File(dir, "local")
        Settings.save(Definitions.PreferencesID_pathToLocalFiles, local.path)

        // the number of a data file is in its header, that of a certificate in its path
        val source = File(dir, "source")
        // Two folders with different separators around the same digits; each gets a machine.pem,
        // and the tree shows 1234.56789.0 for both.
        File(source, "1234_56789-0").mkdirs()
        File(source, "1234 56789.0").mkdirs()
        TestDataFiles.write(File(source, "data.xml"), "1234.56789.0", null, 1, arrayOf("1,00"), arrayOf("1530000201231"), null, null)
        File(source, "broken.xml").writeText("<data/>")
        // an upper-case extension, as the directory button lists it
        TestDataFiles.write(File(source, "more.XML"), "1234.56789.0", null, 2, arrayOf("2,00"), arrayOf("1530000201231"), null, null)
        val keys = TestCertificates.keyPair()
        val from = TestCertificates.daysFromNow(-1)
        val to = TestCertificates.daysFromNow(100)
        val root = TestCertificates.certificate("Root", keys.public, null, keys.private, from, to, true, null)
        TestCertificates.writePem(File(source, "root.pem"), root)
        for (folder in listOf("1234_56789-0", "1234 56789.0"))
            TestCertificates.writePem(File(source, "$folder/machine.pem"),
                    TestCertificates.certificate(folder, TestCertificates.keyPair().public, root, keys.private, from, to, false, null))

        // Opens the window through its menu listener; the new shell is then found among the
        // display's shells by its title.
        OpenMultiImportListener(Shell(display)).widgetSelected(null)
        val importShell = display.shells.last { it.text == Strings.btnImport }
        val buttons = importShell.children.filterIsInstance<Composite>().flatMap { it.children.toList() }.filterIsInstance<Button>()
        val addDirectory = buttons.single { it.toolTipText == Strings.btnImportDirectory }
        val removeFile = buttons.single { it.toolTipText == Strings.File + " " + Strings.Remove }
        val accept = buttons.single { it.text == Strings.Save + " / " + Strings.btnImport }
        val tree = importShell.children.filterIsInstance<Tree>().single()

        TestDialogs.choose(source)
        addDirectory.notifyListeners(SWT.Selection, Event())
        // associate keys by file name, so the two machine.pem rows collapse into one entry here;
        // the count of 6 below covers both.
        assertEquals(mapOf("data.xml" to "1234.56789.0", "more.XML" to "1234.56789.0", "broken.xml" to Strings.XMLStructureInvalidMessage,
                "root.pem" to "", "machine.pem" to "1234.56789.0"), tree.items.associate { it.getText(1) to it.getText(0) })
        assertEquals(6, tree.itemCount)

        // Drains the messages recorded so far, so the next call returns only the import's summary.
        TestDialogs.messages()
        accept.notifyListeners(SWT.Selection, Event())
        // 5 is the 6 listed files minus broken.xml, which is not imported.
        assertEquals(listOf(Strings.numberOfSucessfullyImportedFiles + ": 5"), TestDialogs.messages())
        assertEquals(setOf("data.xml", "more.XML"), File(local, "1234.56789.0/Fiskaldaten").list()!!.toSet())
        // Both machine certificates share one number folder; the second is stored as
        // machine(1).pem rather than replacing the first.
        assertEquals(setOf("machine.pem", "machine(1).pem"), File(local, "1234.56789.0/Zertifikate").list()!!.toSet())
        // root.pem has no number in its path, so it lands in the folder for unknown certificates.
        assertTrue(File(local, "Unbekannte Zertifikate/root.pem").isFile)
        assertEquals(1, Application.keyStore.size())
        // the file that breaks the schema stays listed, marked
        assertEquals(listOf("broken.xml"), tree.items.map { it.getText(1) })
        assertEquals(Definitions.invalidEntryColor, tree.getItem(0).background.rgb)

        tree.setSelection(tree.getItem(0))
        removeFile.notifyListeners(SWT.Selection, Event())
        assertEquals(0, tree.itemCount)

        // files already there count as imported and are not copied again
        TestDialogs.choose(source)
        addDirectory.notifyListeners(SWT.Selection, Event())
        accept.notifyListeners(SWT.Selection, Event())
        // The same six files are listed again and the count is still 5, although the two checks
        // below show nothing new is written.
        assertEquals(listOf(Strings.numberOfSucessfullyImportedFiles + ": 5"), TestDialogs.messages())
        assertEquals(2, File(local, "1234.56789.0/Fiskaldaten").list()!!.size)
        assertFalse(File(local, "Unbekannte Zertifikate/root(1).pem").exists())
        importShell.dispose()
    }
}
