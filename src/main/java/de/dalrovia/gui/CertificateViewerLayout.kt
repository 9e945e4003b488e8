/*
 * Opens a modal SWT window that shows the certificate chain of whichever supplied certificate file
 * matches the signature of a fiscal XML file, or reports the problem in a message box instead. All
 * the work happens in the constructor. It builds the widgets and checks the fiscal file's
 * existence, extension and XML structure. It then looks for the matching certificate, verifies its
 * chain with the date of the file's last data entry, and fills the tree and the details group
 * before running the event loop until the window closes. The verified chain lives in
 * certificateChain and is shared by the tree filling, the click listener and the details group.
 */
package de.dalrovia.gui

import de.dalrovia.validation.CertificateReader
import de.dalrovia.validation.XmlValidation
import de.talterex.pruefsoftware.importer.DataEntry
import de.talterex.pruefsoftware.importer.DataImporter
import de.talterex.pruefsoftware.importer.MachineEntry
import de.talterex.pruefsoftware.resources.strings.Strings
import de.talterex.pruefsoftware.utils.CertificateElementExtractor
import de.talterex.pruefsoftware.verifier.CertificateVerificationException
import de.talterex.pruefsoftware.verifier.CertificateVerificationResult

import java.io.File
import java.security.MessageDigest
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.text.Charsets

import org.bouncycastle.util.encoders.Hex
import org.eclipse.swt.SWT
import org.eclipse.swt.events.ControlAdapter
import org.eclipse.swt.events.ControlEvent
import org.eclipse.swt.graphics.Point
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Tree
import org.eclipse.swt.widgets.TreeColumn
import org.eclipse.swt.widgets.TreeItem

/**
 * providedShell only supplies the Display, because the viewer opens its own Shell on it.
 * fiskalFile is the data to check, and certificateFiles are the candidates, tried in list order.
 */
class CertificateViewerLayout(providedShell : Shell, private val fiskalFile : File,
                              private val certificateFiles : List<File>) {
  /**
   * One formatter serves both the expiry column of the tree and the two validity dates in the
   * details group, so both show the same pattern.
   */
  private val dateFormat = SimpleDateFormat(Strings.DateFormat)
  private val display : Display = providedShell.display

  private val shell: Shell
  private val mainComposite : Composite
  private val detailedCertificateTree : Tree
  private val tcSubjectCommonName : TreeColumn
  private val tcIssuer : TreeColumn
  private val tcExpiryDate : TreeColumn
  private val tcValidity : TreeColumn
  private val tcTrusted : TreeColumn
  /**
   * Assigned in init only when the matching file reads back as a non-null certificate. Both the
   * click listener and updateDisplayedCertificateDetails read it, so neither may run before that
   * assignment.
   */
  private lateinit var certificateChain : PKIXCertPathBuilderResult

  private val grpCertificateOverview : Group

  private val lblSubjectCN : Label
  private val lblSubjectCNContent : Label
  private val lblSubjectO : Label
  private val lblSubjectOContent : Label
  private val lblSubjectOU : Label
  private val lblSubjectOUContent : Label
  private val lblSubjectL : Label
  private val lblSubjectLContent : Label
  private val lblSubjectC : Label
  private val lblSubjectCContent : Label
  private val lblValidFrom : Label
  private val lblSubjectNotValidBeforeContent : Label
  private val lblValidUntil : Label
  private val lblSubjectNotValidAfterContent : Label
  private val lblValid : Label
  private val lblSubjectValidContent : Label
  private val lblFingerprint : Label
  private val lblSubjectFingerprintContent : Label
  private val lblSerialNumber : Label
  private val lblSubjectSerialNumberContent : Label
  private val lblTrusted : Label
  private val lblTrustedContent : Label

  /**
   * The indices match the order in which init creates the five TreeColumns, so setText(COL_x, …)
   * writes into the column of the same name.
   */
  companion object {
    const val COL_NAME = 0
    const val COL_ISSUER = 1
    const val COL_EXPIRY = 2
    const val COL_VALIDITY = 3
    const val COL_TRUSTED = 4
  }

  /**
   * Reads the whole file just to reach its last entry and returns that entry's date string
   * converted by DateConverter. The file must yield at least one data entry, otherwise
   * lastDataEntry stays null at the !!.
   */
  private fun getFiscalEndDate (fiscalFile : File) : Date {
    val importer = DataImporter(fiscalFile.absolutePath)
    var dataEntry : DataEntry? = null
    var lastDataEntry : DataEntry? = null
    // lastDataEntry trails dataEntry by one step. With entries A, B, C the pairs run (null, A),
    // (A, B), (B, C), (C, null), and the loop stops holding C.
    do {
      lastDataEntry = dataEntry
      dataEntry = importer.nextDataEntry
    } while (dataEntry != null)
    val date = lastDataEntry!!.date
    return DateConverter.stringToDate(date)
  }

  /**
   * Wires two handlers. Resizing the composite recomputes the column widths, and a mouse press on
   * a row shows that row's certificate in the details group.
   */
  private fun addListener() {
    mainComposite.addControlListener(object : ControlAdapter() {
      override fun controlResized(e : ControlEvent?) {
        adjustTreeColumns()
      }
    })

    detailedCertificateTree.addListener(SWT.MouseDown) {
      if (it != null) {
        val point = Point(it.x, it.y)
        // getItem returns null when the press lands below the last row or outside any item, so
        // nothing changes then.
        val item = detailedCertificateTree.getItem(point)
        if (item != null) {
          val elementNumber = detailedCertificateTree.indexOf(item)
          val certificate: X509Certificate?
          if (elementNumber > 0)
            // The index works out to size - elementNumber. For a path [leaf, intermediate], row 1
            // gives certificates[1], the intermediate, and row 2 gives certificates[0], the leaf.
            certificate = certificateChain.certPath.certificates[certificateChain.certPath.certificates.size - 1 - (elementNumber - 1)] as X509Certificate
          else
            certificate = certificateChain.trustAnchor.trustedCert
          updateDisplayedCertificateDetails(certificate!!)
        }
      }
    }
  }

  /**
   * Fits the tree to the composite's client area and shares the remaining width among the columns.
   * The width subtracts both borders, one grid line between each pair of columns, a further 6
   * pixels and the vertical scrollbar. For example, 800 - 2·1 - 4·1 - 6 - 17 = 771.
   */
  private fun adjustTreeColumns() {
    val area = mainComposite.clientArea
    val totalGridLineWidth = (detailedCertificateTree.columnCount - 1) * detailedCertificateTree.gridLineWidth
    val width = area.width - 2 * detailedCertificateTree.borderWidth - totalGridLineWidth - 3 * 2 - detailedCertificateTree.verticalBar.size.x
    val oldSize = detailedCertificateTree.size
    if (oldSize.x > area.width) {
      //tree is shrinking: narrow the columns first, then the tree
      distributeWidthToColumns(width)
      detailedCertificateTree.setSize(area.width, area.height)
    } else {
      // When growing, the tree is enlarged first so the wider columns already have room when they
      // are set.
      detailedCertificateTree.setSize(area.width, area.height)
      distributeWidthToColumns(width)
    }
  }

  /**
   * The three narrow columns are packed to their content, and the rest is split between issuer and
   * common name. With 771 pixels and packed widths of 80, 60 and 70, the rest is 561, so the
   * issuer gets 280 and the common name 281.
   */
  private fun distributeWidthToColumns(width: Int) {
    tcExpiryDate.pack()
    tcValidity.pack()
    tcTrusted.pack()
    val cumulatedWidth = tcExpiryDate.width + tcValidity.width + tcTrusted.width
    val restWidth = width - cumulatedWidth
    tcIssuer.width = restWidth / 2
    // The common name takes the remainder rather than restWidth / 2, so an odd pixel is not lost.
    tcSubjectCommonName.width = restWidth - tcIssuer.width
  }

  /**
   * Adds one row per certificate, from the trust anchor down to the certificate the path starts
   * with. Each row holds its subject CN, issuer CN, expiry date, validity and trust state.
   */
  private fun addCertificateChainToTree (certificatePath : PKIXCertPathBuilderResult) {
    val x509TrustAnchor = certificatePath.trustAnchor.trustedCert
    // The path is reversed and the anchor is put at index 0, so the list runs root first, and the
    // row order matches the index mapping in the click listener.
    val certificateChain = certificatePath.certPath.certificates.reversed().toMutableList()
    certificateChain.add(0, x509TrustAnchor)
    certificateChain.forEachIndexed { index, item ->
      val indent = "    ".repeat(index)
      val certificate = item as X509Certificate
      val treeItem = TreeItem(detailedCertificateTree, SWT.NONE)
      treeItem.setText(CertificateViewerLayout.COL_NAME, indent + CertificateElementExtractor.getElement("CN", certificate.subjectDN.name))
      treeItem.setText(CertificateViewerLayout.COL_ISSUER, CertificateElementExtractor.getElement("CN", certificate.issuerDN.name))
      treeItem.setText(CertificateViewerLayout.COL_EXPIRY, dateFormat.format(certificate.notAfter))
      // Validity is computed from the whole certificatePath, not from the row's own certificate,
      // so every row shows the same result.
      if (CertificateVerificationResult(certificatePath).isValid) {
        treeItem.setText(CertificateViewerLayout.COL_VALIDITY, Strings.valid)
        treeItem.setForeground(CertificateViewerLayout.COL_VALIDITY, shell.display.getSystemColor(SWT.COLOR_DARK_GREEN))
      } else {
        treeItem.setText(CertificateViewerLayout.COL_VALIDITY, Strings.invalid)
        treeItem.setForeground(CertificateViewerLayout.COL_VALIDITY, shell.display.getSystemColor(SWT.COLOR_DARK_RED))
      }
      // The trust column also checks only the anchor against ValidRootCerts, so it is identical on
      // every row.
      if (ValidRootCerts.checkForCertificateBeingKnown(x509TrustAnchor)) {
        treeItem.setText(CertificateViewerLayout.COL_TRUSTED, "Ja")
        treeItem.setForeground(CertificateViewerLayout.COL_TRUSTED, shell.display.getSystemColor(SWT.COLOR_DARK_GREEN))
      } else {
        treeItem.setText(CertificateViewerLayout.COL_TRUSTED, "Nein")
        treeItem.setForeground(CertificateViewerLayout.COL_TRUSTED, shell.display.getSystemColor(SWT.COLOR_DARK_RED))
      }
    }
  }

  /**
   * Fills the right-hand column of the details group for one certificate. Subject parts,
   * fingerprint, serial number and dates come from that certificate, while validity and trust come
   * from the shared certificateChain.
   */
  private fun updateDisplayedCertificateDetails (certificate : X509Certificate) {
    lblSubjectCNContent.text = CertificateElementExtractor.getElement("CN", certificate.subjectDN.name)
    lblSubjectOContent.text = CertificateElementExtractor.getElement("O", certificate.subjectDN.name)
    lblSubjectOUContent.text = CertificateElementExtractor.getElement("OU", certificate.subjectDN.name)
    lblSubjectLContent.text = CertificateElementExtractor.getElement("L", certificate.subjectDN.name)
    lblSubjectCContent.text = CertificateElementExtractor.getElement("C", certificate.subjectDN.name)
    val sha256 = MessageDigest.getInstance(Strings.SHA_256)
    // SHA-256 over the DER encoding gives 32 bytes, which print as 64 upper-case hex digits. That
    // is why this label is created with SWT.WRAP.
    lblSubjectFingerprintContent.text = String(Hex.encode(sha256.digest(certificate.encoded)), Charsets.UTF_8).toUpperCase()
    // The serial number is shown in upper-case hex, so 255 appears as FF.
    lblSubjectSerialNumberContent.text = certificate.serialNumber.toString(16).toUpperCase()
    lblSubjectNotValidBeforeContent.text = dateFormat.format(certificate.notBefore)
    lblSubjectNotValidAfterContent.text = dateFormat.format(certificate.notAfter)
    if (CertificateVerificationResult(certificateChain).isValid) {
      lblSubjectValidContent.text = Strings.valid
      lblSubjectValidContent.foreground = shell.display.getSystemColor(SWT.COLOR_DARK_GREEN)
    } else {
      lblSubjectValidContent.text = Strings.invalid
      lblSubjectValidContent.foreground = shell.display.getSystemColor(SWT.COLOR_DARK_RED)
    }
    val x509TrustAnchor = certificateChain.trustAnchor.trustedCert
    if (ValidRootCerts.checkForCertificateBeingKnown(x509TrustAnchor)) {
      lblTrustedContent.text = "Ja"
      lblTrustedContent.foreground = shell.display.getSystemColor(SWT.COLOR_DARK_GREEN)
    } else {
      // The details group gives a longer explanation here than the tree's "Nein" for the same
      // unknown anchor.
      lblTrustedContent.text = "Wurzelzertifikat unbekannt"
      lblTrustedContent.foreground = shell.display.getSystemColor(SWT.COLOR_DARK_RED)
    }
    // Each label is packed again so it resizes to its new text, since the texts change with every
    // selected certificate.
    grpCertificateOverview.children.forEach {
      it.pack()
    }
  }

  /**
   * Sets the static captions. Because the group uses a two-column GridLayout, each caption sits
   * beside the content label created right after it in init.
   */
  private fun renderCertificateViewer() {
    grpCertificateOverview.layout = GridLayout(2, false)
    grpCertificateOverview.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
    lblSubjectCN.text = Strings.CommonName
    lblSubjectO.text = Strings.Organization
    lblSubjectOU.text = Strings.OrganizationalUnit
    lblSubjectL.text = Strings.Locality
    lblSubjectC.text = Strings.Country
    lblValidFrom.text = Strings.NotValidBefore
    lblValidUntil.text = Strings.ValidNotValidAfter
    lblValid.text = Strings.Validity
    lblFingerprint.text = Strings.lblFingerprint
    lblSerialNumber.text = Strings.lblSerialNumber
    lblTrusted.text = "Vertrauensw\u00fcrdigkeit"
  }

  /**
   * Turns on header and grid lines and names the five columns. Their widths are set later by
   * distributeWidthToColumns.
   */
  private fun renderCertificateTree() {
    detailedCertificateTree.linesVisible = true
    detailedCertificateTree.setHeaderVisible(true)
    detailedCertificateTree.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
    tcSubjectCommonName.text = Strings.CommonName
    tcIssuer.text = Strings.Issuer
    tcExpiryDate.text = Strings.ValidNotValidAfter
    tcValidity.text = Strings.Validity
    tcTrusted.text = "Vertrauensw\u00fcrdig"
  }

  /**
   * Tries each certificate file in list order and returns the first whose key and signature
   * algorithm make SignatureValidation.validate accept the fiscal file, or null if none does.
   */
  private fun retrieveMatchingCertificate () : File? {
    var returnValue : File? = null
    for (oneCertificate in certificateFiles) {
      val certificate = CertificateReader.readCertificate(oneCertificate.absolutePath)
      // These are static fields set before each validate call. After the loop, MachineEntry still
      // holds the values of the last certificate tried.
      MachineEntry.publicKey = certificate.publicKey
      MachineEntry.sigAlg = certificate.sigAlgName
      if (SignatureValidation.validate(fiskalFile)) {
        returnValue = oneCertificate
        break
      }
    }

    return returnValue
  }

  init {
    // Application-modal, resizable, with a close button and a minimize button.
    shell = Shell(display, SWT.APPLICATION_MODAL or SWT.TITLE or SWT.CLOSE or SWT.MIN or SWT.RESIZE)
    mainComposite = Composite(shell, SWT.NONE)
    detailedCertificateTree = Tree(mainComposite, SWT.SINGLE or SWT.FULL_SELECTION or SWT.BORDER)
    // Creation order fixes the column order, which the COL_ constants rely on.
    tcSubjectCommonName = TreeColumn(detailedCertificateTree, SWT.NONE)
    tcIssuer = TreeColumn(detailedCertificateTree, SWT.NONE)
    tcExpiryDate = TreeColumn(detailedCertificateTree, SWT.NONE)
    tcValidity = TreeColumn(detailedCertificateTree, SWT.NONE)
    tcTrusted = TreeColumn(detailedCertificateTree, SWT.NONE)
    grpCertificateOverview = Group(mainComposite, SWT.NONE)
    // Labels are created in caption/content pairs because the group's two-column grid fills row by
    // row in creation order.
    lblSubjectCN = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectCNContent = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectO = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectOContent = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectOU = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectOUContent = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectL = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectLContent = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectC = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectCContent = Label(grpCertificateOverview, SWT.NONE)
    lblValidFrom = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectNotValidBeforeContent = Label(grpCertificateOverview, SWT.NONE)
    lblValidUntil = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectNotValidAfterContent = Label(grpCertificateOverview, SWT.NONE)
    lblValid = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectValidContent = Label(grpCertificateOverview, SWT.NONE)
    lblFingerprint = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectFingerprintContent = Label(grpCertificateOverview, SWT.NONE or SWT.WRAP)
    lblSerialNumber = Label(grpCertificateOverview, SWT.NONE)
    lblSubjectSerialNumberContent = Label(grpCertificateOverview, SWT.NONE or SWT.WRAP)
    lblTrusted = Label(grpCertificateOverview, SWT.NONE)
    lblTrustedContent = Label(grpCertificateOverview, SWT.NONE)

    // One message box is reused for every failure case below, and only its message changes.
    val mBox = MessageBox(shell)
    mBox.text = Strings.WarningMessageTitle
    //Check if file is present
    try {
      if (fiskalFile.isFile && fiskalFile.exists()) {
        //If fiskal file is present, check if it is xml
        if (fiskalFile.absolutePath.endsWith(Definitions.fiscalExtension)) {
          //if it is an xml file, check the structure
          if (!XmlValidation.validate(fiskalFile)) {
            mBox.message = Strings.XMLStructureInvalidMessage
            mBox.open()
          } else {
            //If file is xml and valid, use the device id from its header as window title
            val importedFiskal = DataImporter(fiskalFile.path)
            // The fiscal file is imported a second time here only to read the header's device_id
            // as the window title.
            shell.text = importedFiskal.headerEntry.device_id
            //If certificates are provided, check which one fits the fiskal file and use that
            if (certificateFiles.isNotEmpty()) {
              val certificateCheckResult = retrieveMatchingCertificate()
              if (certificateCheckResult != null) {
                // One-column grids stack the tree above the details group.
                shell.layout = GridLayout(1, false)
                shell.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
                mainComposite.layout = GridLayout(1, false)
                mainComposite.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
                renderCertificateTree()
                val certificateAsX509 = CertificateReader.readCertificate(certificateCheckResult.absolutePath)
                // The date of the last data entry in the fiscal file is passed to
                // verifyCertificate below.
                val dateAt = getFiscalEndDate(fiskalFile)
                if (certificateAsX509 != null) {
                  // The chain tree is filled only for a non-CA certificate. For a CA certificate
                  // the tree stays empty, and the details below still show its chain's anchor.
                  certificateChain = CertificateReader.verifyCertificate(certificateAsX509, dateAt)
                  if (!CertificateReader.isCACertificate(certificateAsX509)) {
                    addCertificateChainToTree(certificateChain)
                  }
                }
                renderCertificateViewer()
                // The details start out showing the trust anchor, which is the certificate in tree
                // row 0.
                val trustedCert = certificateChain.trustAnchor.trustedCert
                updateDisplayedCertificateDetails(trustedCert)
                addListener()
                // pack lays the widgets out first, then the fixed 800×450 size and the 600×400
                // lower bound take over.
                shell.pack()
                shell.size = Point(800, 450)
                shell.minimumSize = Point(600, 400)
                shell.open()

                // The constructor blocks in this loop until the user closes the window, so the
                // finally block runs only afterwards.
                while (!shell.isDisposed) if (!display.readAndDispatch()) display.sleep()
              }
              else {
                mBox.message = Strings.mbNoCertificateMatching
                mBox.open()
              }
            } else {
              mBox.message = Strings.mbNoCertificateMatching
              mBox.open()
            }
          }
        } else {
          mBox.message = Strings.mbNoFiskalFileFound
          mBox.open()
        }
      } else {
        mBox.message = Strings.mbNoFiskalFileFound
        mBox.open()
      }
    } catch (cve : CertificateVerificationException) {

    } catch (ise : IllegalStateException) {
      // An IllegalStateException raised anywhere in the checks is reported as a failed chain
      // verification, with the title replaced as well.
      mBox.text = Strings.error_during_verification
      mBox.message = Strings.ResultMessageTitleCertificateChainVerificationFailed
      mBox.open()
    } finally {
      // a viewer that was not opened, or is closed, gives its window back
      shell.dispose()
    }
  }
}
