/*
 * Drives the real main window on the default display. createGui runs once for the shared instance.
 * It builds a local files folder with two registration numbers, each holding two signed data files
 * and a machine certificate issued by a test root that names a CRL file, saves it in the settings
 * and builds the GUI on a shell. Tests press buttons by notifying their listeners and wait for
 * background work through TestDialogs, which also records dialog titles and messages. Because the
 * instance and the Application state are shared, tests see each other's entries, combo text and
 * rows, so each sets up what it checks.
 */
package de.dalrovia.gui

import de.talterex.pruefsoftware.Application
import de.talterex.pruefsoftware.TestCertificates
import de.talterex.pruefsoftware.TestDataFiles
import de.talterex.pruefsoftware.TestDialogs
import de.talterex.pruefsoftware.importer.DataFileDialogSelectionListener
import de.talterex.pruefsoftware.resources.strings.Strings
import de.talterex.pruefsoftware.exporter.DataExporter
import de.talterex.pruefsoftware.importer.DataEntry
import java.io.File
import java.security.cert.X509Certificate
import java.nio.file.Files
import java.text.MessageFormat
import java.util.Date
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Menu
import org.eclipse.swt.widgets.MenuItem
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.TypedListener
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The main window's content under Xvfb: a local folder with two machines, signed data files and
 * their certificates, made here.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GuiGeneratorTest {

    /**
     * Display.getDefault makes the test thread the UI thread, so all widget calls here have to
     * stay on it.
     */
    private val display: Display = Display.getDefault()
    private val local: File = Files.createTempDirectory("local").toFile()
    /**
     * Signs the data files; rootKeys signs the certificates and the CRL.
     */
    private val machine = TestCertificates.keyPair()
    private val rootKeys = TestCertificates.keyPair()
    private lateinit var root: X509Certificate
    private lateinit var crlFile: File
    private lateinit var shell: Shell
    private lateinit var gui: GuiGenerator

    // 31.12.2020 15:30:00 and a few seconds later
    private val dates = arrayOf("1530000201231", "1530100201231", "1530200201231")

    @BeforeAll
    fun createGui() {
        // Starts from an empty key store in the local folder, into which only the test root is
        // put.
        TestCertificates.useEmptyKeyStore(local)
        TestDialogs.install(display)

        // Certificates valid from 3000 days ago to 3000 days ahead cover both now and the entry
        // dates in 2020.
        val from = TestCertificates.daysFromNow(-3000)
        root = TestCertificates.certificate("Root", rootKeys.public, null, rootKeys.private, from, TestCertificates.daysFromNow(3000), true, null)
        Application.keyStore.setCertificateEntry("root", root)
        crlFile = File(local, "root.crl")
        // A CRL issued now by the root and saved as PEM; the machine certificate names this file's
        // URI as its distribution point, so the CRL check enabled below reads it from disk.
        TestCertificates.writePem(crlFile, TestCertificates.crl(root, rootKeys.private, Date()))
        val machineCertificate = TestCertificates.certificate("Machine", machine.public, root, rootKeys.private, from, TestCertificates.daysFromNow(3000), false, crlFile.toURI().toString())

        // 1234.56789.0: two files that follow on; 9999.00000.1: a gap between its two files
        for ((number, secondStart) in listOf("1234.56789.0" to 4L, "9999.00000.1" to 7L)) {
            val fiskal = File(local, "$number/Fiskaldaten").apply { mkdirs() }
            File(local, "$number/Zertifikate").mkdirs()
            TestCertificates.writePem(File(local, "$number/Zertifikate/machine.pem"), machineCertificate)
            // The last hash of a.xml is handed to b.xml, so the second file chains onto the first.
            val lastHash = TestDataFiles.write(File(fiskal, "a.xml"), number, null, 1, arrayOf("1,00", "2,50", "-0,50"), dates, machine.private, "SHA256withECDSA")
            // copyOf(2) gives a nullable array of the first two dates, which requireNoNulls turns
            // back into strings.
            TestDataFiles.write(File(fiskal, "b.xml"), number, lastHash, secondStart, arrayOf("0,25", "0,75"), dates.copyOf(2).requireNoNulls(), machine.private, "SHA256withECDSA")
        }
        // Its name does not match the pattern, so the combo must leave it out.
        File(local, "not a number").mkdirs()
        // Saved before the GUI is built, because createDalroviaGui fills the combo from this path.
        Settings.save(Definitions.PreferencesID_pathToLocalFiles, local.path)
        Settings.save(Definitions.PreferencesID_CertificateCRLCheck, true)

        shell = Shell(display)
        shell.setSize(1000, 800)
        Application.mntmExportData = MenuItem(Menu(shell, SWT.BAR), SWT.NONE)
        gui = GuiGenerator()
        gui.createDalroviaGui(shell)
        shell.open()
    }

    @AfterAll
    fun dispose() {
        // Disposing the shell also disposes every widget of the GUI.
        shell.dispose()
    }

    /**
     * Drops earlier dialog titles, presses the refresh button for the number, and fails unless the
     * button is enabled again within 30 seconds.
     */
    private fun refresh(number: String) {
        TestDialogs.answered()
        gui.comboRegistrationNumber.text = number
        gui.btnActualize.notifyListeners(SWT.Selection, Event())
        assertTrue(TestDialogs.waitFor(display, { gui.btnActualize.isEnabled }, 30000))
    }

    /**
     * Depth-first search through nested composites; returns the first button with that text, or
     * null.
     */
    private fun button(parent: Composite, text: String): Button? =
        parent.children.firstNotNullOfOrNull { child: Control ->
            if (child is Button && child.text == text) child else if (child is Composite) button(child, text) else null
        }

    /** Verifies the files, as the file dialog of the verify button hands them on. */
    private fun verify(folder: File, vararg files: String) {
        // The single DataFileDialogSelectionListener of the verify button; setting its path and
        // files and calling handleFiles skips the native file dialog.
        val listener = button(gui.compositeDalroviaGui, Strings.btnVerifyData)!!.getListeners(SWT.Selection)
                .map { (it as TypedListener).eventListener }.filterIsInstance<DataFileDialogSelectionListener>().single()
        listener.selectedPath = folder.path
        listener.selectedFiles = arrayOf(*files)
        listener.handleFiles()
    }

    @Test
    fun comboListsTheNumberFoldersAndNarrowsThemWhileTyping() {
        // Sorted folder names, without "not a number".
        assertEquals(listOf("1234.56789.0", "9999.00000.1"), gui.comboRegistrationNumber.items.toList())
        gui.comboRegistrationNumber.text = "99"
        gui.comboRegistrationNumber.notifyListeners(SWT.KeyUp, Event())
        // After typing "99" only the second number is left.
        assertEquals(listOf("9999.00000.1"), gui.comboRegistrationNumber.items.toList())
    }

    @Test
    fun refreshFillsARowPerFileAndVerifyAndExportTheFiles() {
        refresh("1234.56789.0")
        assertEquals(2, gui.treeInfo.itemCount)
        val first = gui.treeInfo.getItem(0)
        // The file saldo of a.xml is the sum 1,00 + 2,50 - 0,50 = 3,00, shown as -3,00.
        assertEquals(listOf("1234.56789.0", "31.12.2020 15:30:00", "31.12.2020 15:30:20", "1", "3", "-3,00"),
                (0..5).map { first.getText(it) })
        // The root made by the test is expected to be reported as unknown in the check column.
        assertEquals("(Wurzelzertifikat unbekannt)", first.getText(11))
        // Both files together: -(3,00 + 0,25 + 0,75) gives -4,00.
        assertEquals("-4,00", gui.textCumulatedSaldo.text)
        // The sequences follow on, so no warning appears.
        assertFalse(TestDialogs.answered().contains(Strings.WarningMessageTitle))

        verify(File(local, "1234.56789.0/Fiskaldaten"), "a.xml", "b.xml")
        assertTrue(TestDialogs.waitFor(display, { TestDialogs.answered().contains(Strings.ResultMessageTitle) }, 30000))
        assertTrue(Application.btnExportData.isEnabled)
        assertEquals(listOf(Strings.valid, Strings.valid), Application.dataFileTree.items.map { it.getText(1) })
        // Three entries from a.xml and two from b.xml.
        assertEquals(5, DataFileDialogSelectionListener.importedDataEntries.size)

        // export through the export button, its save dialog answered with this file; as right
        // after the native dialog, no shell is active
        val xml = File(local, "export.xml")
        TestDialogs.answered()
        TestDialogs.messages()
        TestDialogs.choose(xml)
        Application.btnExportData.notifyListeners(SWT.Selection, Event())
        assertEquals(listOf(Strings.ExportMessageTitle), TestDialogs.answered())
        assertEquals(MessageFormat.format(Strings.ExportMessageSuccessFormat, local.path + File.separator, "export.xml", "export.csv"),
                TestDialogs.messages().single())
        val csv = File(local, "export.csv").readLines()
        // A header line plus one line for each of the five entries.
        assertEquals(6, csv.size)
        // The first entry: sequence 1, stake 1,00 and the first date.
        assertTrue(csv[1].startsWith("1,\"1,00\",1530000201231,"))
        assertTrue(xml.readText().contains("<URL>export.csv</URL>"))
    }

    @Test
    fun aSequenceFilterThatIsNoNumberIsLeftOut() {
        // Refresh still lists both files, and the field is emptied afterwards so later tests are
        // not filtered.
        gui.textSequenceStart.text = "abc"
        refresh("1234.56789.0")
        gui.textSequenceStart.text = ""
        assertEquals(2, gui.treeInfo.itemCount)
    }

    @Test
    fun aFileWithoutHeaderOrStoredHashAmongTheVerifiedOnesStillGivesTheResult() {
        val folder = File(local, "verify").apply { mkdirs() }
        // true overwrites a copy that is already there.
        File(local, "1234.56789.0/Fiskaldaten/a.xml").copyTo(File(folder, "a.xml"), true)
        File(folder, "broken.xml").writeText("<data/>")
        // an entry with a signature that does not verify and no stored hash
        val noHash = File(folder, "nohash.xml")
        TestDataFiles.write(noHash, "1234.56789.0", null, 1, arrayOf("1,00", "2,00"), dates.copyOf(2).requireNoNulls(), machine.private, "SHA256withECDSA")
        // Drops the first hash attribute and puts an unverifiable signature in place; both ways
        // use ISO-8859-1, so all other bytes stay the same.
        noHash.writeText(noHash.readText(Charsets.ISO_8859_1).replaceFirst(Regex(" hash=\"[^\"]*\" sig=\"[^\"]*\""), " sig=\"AAAA\""), Charsets.ISO_8859_1)
        TestDialogs.answered()
        TestDialogs.messages()
        verify(folder, "a.xml", "broken.xml", "nohash.xml")
        assertTrue(TestDialogs.waitFor(display, { TestDialogs.answered().contains(Strings.ResultMessageTitle) }, 10000))
        // The summary still appears and says that some files failed.
        assertTrue(TestDialogs.messages().contains(Strings.ResultMessageSomeFailed))
    }

    @Test
    fun anExportThatCannotBeWrittenShowsTheFailure() {
        TestDialogs.messages()
        // the XML index's path is a folder
        DataFileDialogSelectionListener.importedDataEntries.add(DataEntry().apply { sqn = 1L; stake = "1,00"; date = dates[0] })
        // Writing fails because the XML index's path is a folder.
        DataExporter(File(local, "folder.xml").apply { mkdirs() }.path).export()
        // a date that the pattern cannot parse
        DataFileDialogSelectionListener.importedDataEntries.add(0, DataEntry().apply { sqn = 0L; stake = "1,00"; date = "1" })
        DataExporter(File(local, "date.xml").path).export()
        // no imported entries
        DataFileDialogSelectionListener.importedDataEntries.clear()
        DataExporter(File(local, "empty.xml").path).export()
        // Exactly one failure message for each of the three exports, and no other message.
        assertEquals(List(3) { Strings.ExportMessageFail }, TestDialogs.messages())
    }

    @Test
    fun aWrongRegistrationNumberIsRefused() {
        TestDialogs.messages()
        refresh("12.34")
        // Only the warning is shown; the button is never disabled, so the wait in refresh passes
        // at once.
        assertTrue(TestDialogs.messages().single().startsWith(Strings.invalidRegistrationNumber))
    }

    @Test
    fun aGapBetweenTheFilesRaisesTheWarning() {
        refresh("9999.00000.1")
        // b.xml starts at 7 after sequences 1 to 3, which raises the warning within five seconds.
        assertTrue(TestDialogs.waitFor(display, { TestDialogs.answered().contains(Strings.WarningMessageTitle) }, 5000))
    }

    @Test
    fun theInfoIconOpensTheCertificateViewer() {
        refresh("1234.56789.0")
        val item = gui.treeInfo.getItem(0)
        // Column 12 is the icon column.
        val bounds = item.getBounds(12)
        var chain = emptyList<String>()
        // The timer fires while the viewer is open inside the notifyListeners call below, so chain
        // is already set when the assertion runs.
        display.timerExec(500) {
            // The viewer's title is the registration number of the file.
            val viewer = display.shells.single { it.text == "1234.56789.0" }
            chain = (viewer.children[0] as Composite).children.filterIsInstance<org.eclipse.swt.widgets.Tree>()
                    .single().items.map { it.getText(0).trim() }
            viewer.dispose()
        }
        // A click one pixel inside the icon cell of the first row.
        gui.treeInfo.notifyListeners(SWT.MouseDown, Event().apply { x = bounds.x + 1; y = bounds.y + 1 })
        // The chain is listed from the root down to the machine certificate.
        assertEquals(listOf("Root", "Machine"), chain)

        // a file signed with the key of a CA certificate: its details, without a chain in the tree
        val caKeys = TestCertificates.keyPair()
        val caFile = File(local, "ca.pem")
        TestCertificates.writePem(caFile, TestCertificates.certificate("Intermediate", caKeys.public, root, rootKeys.private,
                TestCertificates.daysFromNow(-3000), TestCertificates.daysFromNow(3000), true, crlFile.toURI().toString()))
        val signedByCa = File(local, "ca.xml")
        TestDataFiles.write(signedByCa, "1234.56789.0", null, 1, arrayOf("1,00"), arrayOf(dates[0]), caKeys.private, "SHA256withECDSA")
        var rows = -1
        display.timerExec(500) {
            val viewer = display.shells.single { it.text == "1234.56789.0" }
            rows = (viewer.children[0] as Composite).children.filterIsInstance<org.eclipse.swt.widgets.Tree>().single().itemCount
            viewer.dispose()
        }
        CertificateViewerLayout(shell, signedByCa, listOf(caFile))
        // The viewer for a CA-signed file shows no rows in its tree.
        assertEquals(0, rows)
    }

    @Test
    fun theOpenFolderButtonStartsTheFileManager() {
        // Only checks that the listener runs without throwing.
        button(gui.compositeDalroviaGui, Strings.btnOpenDirectory)!!.notifyListeners(SWT.Selection, Event())
    }
}
