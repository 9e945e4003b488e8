/*
 * Rebuilds the fiscal data table: it collects fiscal data files, non-CA certificates and unknown
 * certificates from three directories, dropping files whose CRC32 checksum was already seen, then
 * reads the filter bounds from the UI. Files that fail the filter are removed from the generator's
 * list, files that fail XML validation are reported, and the remaining files are queued one by one
 * to build tree items. All widget access goes through asyncExec or syncExec on the default
 * display. The runnables run in the order they are posted, so the chain saldo summary and the
 * button re-enable come after every tree item runnable.
 */
package de.dalrovia.gui

import de.dalrovia.validation.CertificateReader
import de.dalrovia.validation.XmlValidation
import de.talterex.pruefsoftware.resources.strings.Strings
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.CRC32
import org.apache.commons.io.FileUtils
import org.eclipse.swt.SWT
import org.eclipse.swt.graphics.Color
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Tree

/**
 * Aktion für den Button Aktualisieren
 *
 * @constructor ini Klasse für Aktion des "Aktualisieren" Button.
 * @param fiskalDataPath Pfad zu den Fiskaldaten,
 * @param certificateDataPath Pfad zu den Zertifikaten,
 * @param unknownCertificatesPath Pfad zu den unbekannten Zertifikaten,
 * @param generator Instanz der [GuiGenerator] Klasse,
 * @param unknownCertificateFiles Liste aller unbekannten Zertifikate,
 * @param displayTree ein [Tree] Objekt, welches ein SWT GUI Element darstellt.
 */
internal class ActualizeDataTableTask
(private val fiskalDataPath : String,
 private val certificateDataPath : String,
 private val unknownCertificatesPath : String,
 private val generator : GuiGenerator,
 private val unknownCertificateFiles : MutableList<File>,
 private val displayTree : Tree) : () -> Unit
{

    // Posts the loading view, scans the directories on the calling thread, and then posts the tree
    // rebuild, the summary and the button re-enable.
    override fun invoke()
    {
        val display = Display.getDefault()
        display.asyncExec {

            // Shows the loading composite while the directory walks and validation run.
            generator.mainStackLayout.topControl = generator.compositeLoadingTable
            generator.compositeMainView.layout = generator.mainStackLayout
            generator.compositeMainView.layout()
        }

        // This set only lives for this call, so only files with the same contents within this scan
        // are dropped, and the first one in walk order wins.
        val hashListFiskalFiles = HashSet<Long>()
        try
        {
            // Files.walk recurses into subdirectories, and the extension match here is
            // case-sensitive on the full path.
            val stream = Files.walk(Paths.get(fiskalDataPath)).filter{Files.isRegularFile(it)}.filter{it.toAbsolutePath().toString().endsWith(Definitions.fiscalExtension)}
            // use closes the walk stream, which releases the directory handles it holds open.
            stream.use { paths -> paths.forEach {
                val checksum = FileUtils.checksum(it.toFile(), CRC32()).value
                if (!hashListFiskalFiles.contains(checksum))
                {
                    generator.fiskalFiles.add(File(it.toAbsolutePath().toString()))
                    hashListFiskalFiles.add(checksum)
                }
            } }
        }
        catch (e: IOException)
        {
            // An IOException, for example a missing directory, ends this walk early, and files
            // added before it stay in the list.
            e.printStackTrace()
        }

        // This set is shared with the unknown-certificate walk below, so an unknown certificate
        // with the same contents as a known one is skipped.
        val hashListCertificates = HashSet<Long>()
        try
        {
            val stream = Files.walk(Paths.get(certificateDataPath)).filter { Files.isRegularFile(it) }.filter {
                try
                {
                    // Keeps only files that parse as certificates and are not CA certificates, and
                    // any read or parse error just excludes that file instead of stopping the
                    // walk.
                    !CertificateReader.isCACertificate(CertificateReader.readCertificate(it.toAbsolutePath().toString()))
                } catch (ioe : IOException) {
                    false
                } catch (ce : CertificateException) {
                    false
                } catch (nsae: NoSuchAlgorithmException) {
                    false
                } catch (nspe: NoSuchProviderException) {
                    false
                }
            }
            stream.use { paths -> paths.forEach {
                val checksum = FileUtils.checksum(it.toFile(), CRC32()).value
                if (!hashListCertificates.contains(checksum))
                {
                    generator.certificateFiles.add(File(it.toAbsolutePath().toString()))
                    hashListCertificates.add(checksum)
                }
            } }
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }

        try
        {
            val stream = Files.walk(Paths.get(unknownCertificatesPath)).filter{
                // The path is lowercased before matching, so both upper- and lower-case DER and
                // PEM extensions are accepted.
                if(Files.isRegularFile(it))
                    { (it.toAbsolutePath().toString().toLowerCase()).endsWith(Definitions.certificateExtensionDER) ||
                            (it.toAbsolutePath().toString().toLowerCase()).endsWith(Definitions.certificateExtensionPEM) }
                else
                { false }
            }
            stream.use { paths -> paths.forEach {
                val checksum = FileUtils.checksum(it.toFile(), CRC32()).value
                if (!hashListCertificates.contains(checksum))
                {
                    unknownCertificateFiles.add(File(it.toAbsolutePath().toString()))
                    hashListCertificates.add(checksum)
                }
            } }
        }
        catch (e: IOException)
        {
            e.printStackTrace()
        }
        var startSequenceFilter : Int? = null
        var endSequenceFilter : Int? = null
        var startDateFilter : Date? = null
        var endDateFilter : Date? = null

        // sdf.parse is only reached after CastValidation.toDate has accepted the text.
        val sdf = SimpleDateFormat(Definitions.stringFormat)

        // The text fields may only be read on the UI thread, so this blocks until the filter
        // values are read. An empty field, or a sequence text that is no number, leaves that
        // bound null.
        display.syncExec {
            if (generator.textSequenceStart.text != "")
            {
                startSequenceFilter = generator.textSequenceStart.text.toIntOrNull()
            }
            if (generator.textSequenceEnd.text != "")
            {
                endSequenceFilter = generator.textSequenceEnd.text.toIntOrNull()
            }
            if (generator.textTimeStart.text != "")
            {
                if (CastValidation.toDate(generator.textTimeStart.text))
                {
                    startDateFilter = sdf.parse(generator.textTimeStart.text)
                }
            }
            if (generator.textTimeEnd.text != "")
            {
                if (CastValidation.toDate(generator.textTimeEnd.text))
                {
                    endDateFilter = sdf.parse(generator.textTimeEnd.text)
                }
            }
        }

        // Any bound left null above is passed to FiskalFilter as null.
        val currentFiskalFilter = FiskalFilter(startSequenceFilter, endSequenceFilter, startDateFilter, endDateFilter)

        // Rejected files are collected first and removed after the loop, because removing them
        // while iterating fiskalFiles would throw a ConcurrentModificationException.
        val toRemove = ArrayList<File>()
        for (file in generator.fiskalFiles)
        {
            if (!currentFiskalFilter.checkForFilterCriteria(file))
            {
                toRemove.add(file)
            }
        }
        toRemove.forEach {
            generator.fiskalFiles.remove(it)
        }

        // test each fiskal data file for a valid XML structure
        val fiskalFileRemove = ArrayList<File>()
        for (file in generator.fiskalFiles)
        {
            if (!XmlValidation.validate(file))
            {
                fiskalFileRemove.add(file)
            }
        }
        // Each invalid file gets its own message box with its absolute path, posted asynchronously
        // so the scan does not wait for the user.
        for (file in fiskalFileRemove)
        {
            Display.getDefault().asyncExec{
                val messageBox = MessageBox(displayTree.shell)
                messageBox.message = Strings.XMLStructureInvalidMessage + System.lineSeparator() + System.lineSeparator() + file.absolutePath
                messageBox.open() }
        }

        display.asyncExec {
            // Swaps the loading composite back for the tree view.
            generator.mainStackLayout.topControl = generator.treeComposite
            generator.compositeMainView.layout = generator.mainStackLayout
            generator.compositeMainView.layout()
            generator.treeInfo.layout()
            generator.dynamicTreeColumnWidth()
        }

        // Sorting is by bare file name, not path, and because the runnables below run in posting
        // order, the rows are added in that order.
        generator.fiskalFiles.sortBy { it.name }

        for (file in generator.fiskalFiles)
        {
            // Each file gets its own runnable, and the loop variable is a fresh val per iteration,
            // so each runnable sees its own file.
            Display.getDefault().asyncExec {
                val dataImport = DataImportToTreeItem(file, generator.certificateFiles, unknownCertificateFiles)
                val callBack = dataImport.generateTreeItem(displayTree, currentFiskalFilter)
                // When the first value is true, the file in second is imported into
                // certificateDataPath under its own name, moved from the unknown list to the
                // certificate list, and its original is deleted.
                if (callBack.first)
                {
                    val importedFile = DataImport().importFile(callBack.second, File(certificateDataPath + File.separatorChar + callBack.second.name))
                    generator.certificateFiles.add(importedFile)
                    unknownCertificateFiles.remove(callBack.second)
                    callBack.second.delete()
                }
            }
        }

        // Kettensalden
        var cumulatedIntegerSaldo = 0
        // These vars are captured by the summary runnable and only changed inside it on the UI
        // thread.
        var validation = true
        // check sequence counter if continous
        var lastSeq = 0
        display.asyncExec {
            var showWarning = false
            displayTree.items.forEach{
                // A single row marked invalid is enough to replace the saldo with the failure
                // message.
                if (Strings.invalid == it.getText(DataImportToTreeItem.COL_VALIDITY))
                {
                    validation = false
                }
                // cumulate the SaldoText Value (Kettensaldo)
                if ((!it.getText(DataImportToTreeItem.COL_SELSALDO).isNullOrEmpty()))
                {
                    // Amounts are summed as integers in hundredths, so rows holding 150 and -25
                    // give 125, shown as 1,25.
                    cumulatedIntegerSaldo += it.getData("COL_SELSALDO") as Int
                }
                // A row whose start sequence is 1 is never flagged. Any other row must start right
                // after the previous row's end: an end of 10 followed by a start of 12 raises the
                // warning, and lastSeq 0 means there is no previous row yet.
                if (it.getText(DataImportToTreeItem.COL_SEQSTART).toInt() > 1)
                {
                    if (lastSeq != 0 && lastSeq + 1 != it.getText(DataImportToTreeItem.COL_SEQSTART).toInt())
                    {
                        showWarning = true
                    }
                }
                // lastSeq takes each row's end value, including rows that started at 1, so the
                // next row is checked against it.
                lastSeq = it.getText(DataImportToTreeItem.COL_SEQEND).toInt()
            }

            if (showWarning)
            {
                // An IllegalArgumentException from the message box is ignored, so the saldo field
                // is still updated.
                try
                {
                    val messageBox = MessageBox(displayTree.shell, SWT.OK)
                    messageBox.text = Strings.WarningMessageTitle
                    messageBox.message = Strings.msgBoxSequencesNotContinuous
                    messageBox.open()
                } catch (e: IllegalArgumentException) {

                }
            }

            // if validation succeeded, show cumulated validated salden
            if (validation)
            {
                // Writes the raw sum in hundredths to standard output.
                println(cumulatedIntegerSaldo)
                // sign written separately so that amounts between -0,99 and -0,01 keep it
                generator.textCumulatedSaldo.text = "%s%d,%02d".format(if (cumulatedIntegerSaldo < 0) "-" else "", Math.abs(cumulatedIntegerSaldo / 100), Math.abs(cumulatedIntegerSaldo % 100))
                generator.textCumulatedSaldo.background = null
            }
            else
            {
                generator.textCumulatedSaldo.text = Strings.ResultMessageSomeFailed
                // The failure case colours the field with Definitions.invalidEntryColor, while the
                // success branch resets the background to the default with null.
                generator.textCumulatedSaldo.background = Color(displayTree.display, Definitions.invalidEntryColor)
            }

            // Column widths are recomputed once more after all rows and the saldo text are in
            // place.
            generator.dynamicTreeColumnWidth()
        }
        display.asyncExec {
            // Posted last, so the button is only enabled after every tree item and the summary
            // runnable have run.
            generator.btnActualize.isEnabled = true
        }
    }
}
