/*
 * Builds one SWT tree row from a fiscal data file, reading every entry through DataImporter. It
 * sums the stakes of the whole file, and of the entries the FiskalFilter accepts, into fixed
 * columns with dates and sequence numbers. A validity column then combines XML, sequence and
 * signature checks. For the signature check, each certificate's key is loaded into MachineEntry's
 * shared fields, and SignatureValidation runs against it. The first list is tried before the
 * second.
 */
package de.dalrovia.gui

import de.dalrovia.validation.CertificateReader
import de.dalrovia.validation.SequenceValidation
import de.dalrovia.validation.XmlValidation
import de.talterex.pruefsoftware.importer.DataEntry
import de.talterex.pruefsoftware.importer.DataImporter
import de.talterex.pruefsoftware.importer.HeaderEntry
import de.talterex.pruefsoftware.importer.MachineEntry
import de.talterex.pruefsoftware.resources.strings.Strings
import org.eclipse.swt.SWT
import org.eclipse.swt.graphics.Color
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.widgets.Tree
import org.eclipse.swt.widgets.TreeItem
import java.awt.Toolkit
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.cert.PKIXCertPathBuilderResult
import java.text.SimpleDateFormat
import kotlin.math.abs

class DataImportToTreeItem(file: File, certificatesList: List<File>, secondSourceCertificatesList: List<File>) {

    private var fileToRead: File
    /**
     * toMutableList makes new lists, so later changes to the caller's lists do not reach this
     * object.
     */
    private val certificates: List<File> = certificatesList.toMutableList()
    private val secondSourceCertificates: List<File> = secondSourceCertificatesList.toMutableList()


    init{
        // The file is rejected before any tree work when it is missing or not a regular file.
        if(!file.exists()){throw FileNotFoundException("File does not exist")}
        if(!file.isFile){throw IOException("File is not a file")}
        this.fileToRead = file
    }
    /**
     * These are column indices of the row; column 0 (device id) and column 12 (info icon) are set
     * with literal numbers instead.
     */
    companion object{
        //Hauptspalten


        const val COL_STARTDATE = 1
        const val COL_ENDDATE = 2
        const val COL_SEQSTART = 3
        const val COL_SEQEND = 4
        const val COL_SALDO = 5
        const val COL_SELSTARTDATE = 6
        const val COL_SELENDDATE = 7
        const val COL_RANGESTART = 8
        const val COL_RANGEEND = 9
        const val COL_SELSALDO = 10
        const val COL_VALIDITY = 11
    }


    /**
     * Adds a new item to the tree, fills it, and returns true with a certificate file only when a
     * certificate from the second list verified the signature.
     */
    fun generateTreeItem(tree: Tree, fiskalFilter: FiskalFilter): Pair<Boolean, File> {



        // This default stays unless the second-source loop below succeeds; a first-list match
        // leaves it false.
        var returnValue = Pair<Boolean, File>(false, File(""))

        val treeItem: TreeItem = TreeItem(tree, SWT.NONE)
        val internalImport: DataImporter = DataImporter(this.fileToRead.path)

        val headerDataEntry: HeaderEntry? = internalImport.headerEntry
        val firstDataEntry = internalImport.nextDataEntry
        var firstFilteredEntry: DataEntry? = null
        var lastFilteredEntry: DataEntry? = null
        var dataEntry = firstDataEntry
        var lastDataEntry: DataEntry
        var saldoFileInt = 0
        var filteredSaldoInt = 0

        // The do-while processes the first entry before any null check, so the file must hold at
        // least one data entry.
        do {
            lastDataEntry = dataEntry
            // Stakes become cents by dropping the comma: "-12,50" becomes -1250. Text that is not
            // an Int after that throws NumberFormatException and ends the method.
            saldoFileInt += dataEntry.stake.replace(",", "").toInt()
            // Only the first and last accepted entries are kept, so the selected range spans from
            // the first match to the last, even across rejected entries.
            if(fiskalFilter.checkForFilterCriteria(lastDataEntry)){
                if(firstFilteredEntry == null){
                    firstFilteredEntry = lastDataEntry
                }
                lastFilteredEntry = lastDataEntry
                filteredSaldoInt += dataEntry.stake.replace(",", "").toInt()
            }
            dataEntry = internalImport.nextDataEntry
        } while (dataEntry != null)

        if(headerDataEntry != null){
            treeItem.setText(0, headerDataEntry.device_id)
        }

        // Both totals are shown with the opposite sign of the stored stakes; stakes summing to
        // -1250 display as "12,50".
        saldoFileInt *= -1
        filteredSaldoInt *= -1

        val dateFormat = SimpleDateFormat(Definitions.stringFormat)
        val startAsDate = DateConverter.stringToDate(firstDataEntry.date)
        treeItem.setText(COL_STARTDATE, dateFormat.format(startAsDate))
        val endAsDate = DateConverter.stringToDate(lastDataEntry.date)
        treeItem.setText(COL_ENDDATE, dateFormat.format(endAsDate))
        treeItem.setText(COL_SEQSTART, firstDataEntry.sqn.toString())
        treeItem.setText(COL_SEQEND, lastDataEntry.sqn.toString())
        val outputString: String
        // The sign is added separately because abs of the quotient drops it. For -5 cents the
        // quotient is 0, and this still gives "-0,05"; for -1305 it gives "-13,05".
        outputString = String.format(
                "%s%d,%02d",
                if (saldoFileInt < 0) "-" else "",
                abs(saldoFileInt / 100),
                abs(saldoFileInt % 100)
        )

        treeItem.setText(COL_SALDO, outputString)

        // The selection columns stay empty when the filter accepted no entry.
        if(firstFilteredEntry != null ){
            val startDateSelection = DateConverter.stringToDate(firstFilteredEntry.date)
            treeItem.setText(COL_SELSTARTDATE, dateFormat.format(startDateSelection))
        }
        if(lastFilteredEntry != null ){
            val endDateSelection = DateConverter.stringToDate(lastFilteredEntry.date)
            treeItem.setText(COL_SELENDDATE, dateFormat.format(endDateSelection))
        }

        //Ranges
        treeItem.setText(COL_RANGESTART, firstFilteredEntry?.sqn?.toString() ?: "")
        treeItem.setText(COL_RANGEEND, lastFilteredEntry?.sqn?.toString() ?: "")

        //Saldo Filtered
        val outputFilteredString: String
        outputFilteredString = String.format(
                "%s%d,%02d",
                if (filteredSaldoInt < 0) "-" else "",
                abs(filteredSaldoInt / 100),
                abs(filteredSaldoInt % 100)
        )
        // The unformatted filtered sum in cents is also attached to the item under the key
        // "COL_SELSALDO".
        treeItem.setText(COL_SELSALDO, outputFilteredString)

        //Irgendwo daten ablegen
        treeItem.setData("COL_SELSALDO", filteredSaldoInt)

        //Prüfergebnis
        val xmlInternalValidity = XmlValidation.validate(fileToRead)
        // The XML and sequence checks depend only on the file, not on any certificate.
        val internalSequenceValidity = SequenceValidation.validate(fileToRead)

        var rootCertFound = false
        var rootCertKnown = false
        //Signatur ja/nein und das jeweilige Zertifikat
        var internalSignatureValidity = false
        // MachineEntry's shared key and algorithm must be set before SignatureValidation runs. The
        // first certificate that verifies stops the loop, so both root flags describe that
        // certificate's chain, checked at the last entry's date.
        for(oneCertificate in certificates){
            val certificate = CertificateReader.readCertificate(oneCertificate.absolutePath)

            //MachineEntry setzen
            MachineEntry.publicKey = certificate.publicKey
            MachineEntry.sigAlg = certificate.sigAlgName

            //Signatur validieren
            if(SignatureValidation.validate(fileToRead)){
                //Lieferkette validieren
                val certificateChainValidity: PKIXCertPathBuilderResult? = CertificateReader.verifyCertificate(certificate, endAsDate)
                // When there is no PKIX result or no trust anchor, this leaves rootCertFound
                // false.
                val trustedRootCert = certificateChainValidity?.trustAnchor?.trustedCert
                rootCertFound = trustedRootCert != null
                if(rootCertFound){
                    if(ValidRootCerts.checkForCertificateBeingKnown(trustedRootCert)){rootCertKnown = true}
                }
                internalSignatureValidity = true
                break
            }
        }
        // The second list is tried only when no first-list certificate verified the signature.
        // Unlike the first loop, it skips null certificates and records the matching file in the
        // return value.
        if(!internalSignatureValidity){
            for(oneCertificate in this.secondSourceCertificates){
                val certificate = CertificateReader.readCertificate(oneCertificate.absolutePath)
                if(certificate != null){
                    //MachineEntry setzen
                    MachineEntry.publicKey = certificate.publicKey
                    MachineEntry.sigAlg = certificate.sigAlgName

                    //Signatur validieren
                    if(SignatureValidation.validate(fileToRead)){
                        //Lieferkette validieren
                        val certificateChainValidity = CertificateReader.verifyCertificate(certificate, endAsDate)
                        val trustedRootCert = certificateChainValidity?.trustAnchor?.trustedCert
                        rootCertFound = trustedRootCert != null
                        if(ValidRootCerts.checkForCertificateBeingKnown(trustedRootCert)){rootCertKnown = true}
                        internalSignatureValidity = true
                        returnValue = Pair<Boolean, File>(true, oneCertificate)
                        break
                    }
                }
            }
        }

        // Any failed check marks the whole row invalid with a background color. Otherwise, only
        // the validity column's text color changes: yellow for a missing or unknown root, green
        // for a known root.
        if(!xmlInternalValidity || !internalSignatureValidity || !internalSequenceValidity){
            //datei komplett ungültig
            treeItem.setText(COL_VALIDITY, Strings.invalid)
            treeItem.setBackground(Color(tree.display, Definitions.invalidEntryColor))
        }else{
            if(!rootCertFound){
                treeItem.setText(COL_VALIDITY, "(Kein Wurzelzertifikat)")
                treeItem.setForeground(COL_VALIDITY, tree.shell.display.getSystemColor(SWT.COLOR_DARK_YELLOW))
            }else if(!rootCertKnown){
                 treeItem.setText(COL_VALIDITY, "(Wurzelzertifikat unbekannt)")
                 treeItem.setForeground(COL_VALIDITY, tree.shell.display.getSystemColor(SWT.COLOR_DARK_YELLOW))
            }else{
                //ja-grün
                treeItem.setText(COL_VALIDITY, Strings.valid)
                treeItem.setForeground(COL_VALIDITY, tree.shell.display.getSystemColor(SWT.COLOR_DARK_GREEN))
            }
        }

        //Hochauflösende Bildschirme bekommen das 2x-Icon
        val infoIcon: Image = if (Toolkit.getDefaultToolkit().screenResolution > 140) {
            // Screens above 140 dpi get the larger icon; use closes each resource stream once the
            // Image has been built from it.
            GuiGenerator::class.java.getResourceAsStream(Definitions.infoIconPath_super150).use { Image(null, it) }
        }else{
            GuiGenerator::class.java.getResourceAsStream(Definitions.infoIconPath_sub150).use { Image(null, it) }
        }

        treeItem.setImage(12, infoIcon)
        // SWT images hold native resources that garbage collection does not free, so the icon is
        // disposed together with its item.
        treeItem.addDisposeListener { infoIcon.dispose() }
        return returnValue
    }
}
