/*
 * Builds an SWT dialog where the user collects files in a three-column tree (registration number,
 * file name, absolute path) and then imports them into per-registration-number folders under the
 * local files path. Adding goes through addSingleFileToTree, which validates each file and fills
 * the first column with a device id, a number taken from the path, an empty string or an invalid
 * marker. On accept, importFileFromTreeItem reads each row back and picks an import path based on
 * that first column. createDialog must run first: renderGuiElements assigns the lateinit widgets
 * that addListener and the import steps use.
 */
package de.dalrovia.gui

import de.dalrovia.validation.XmlValidation
import de.talterex.pruefsoftware.importer.DataImporter
import de.talterex.pruefsoftware.resources.strings.Strings
import java.io.File
import org.eclipse.swt.SWT
import org.eclipse.swt.events.ControlAdapter
import org.eclipse.swt.events.ControlEvent
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.graphics.Color
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.graphics.Rectangle
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.DirectoryDialog
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.FileDialog
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Tree
import org.eclipse.swt.widgets.TreeColumn
import org.eclipse.swt.widgets.TreeItem

/**
 * gottenFileRestrictions holds bare extensions; init turns them into one joined filter pattern
 * kept in fileRestrictions.
 */
class MultiImportGuiLayout(gottenDisplay: Display, gottenFileRestrictions: List<String>) {

    /**
     * These are the two first-column texts that addSingleFileToTree writes for rejected files;
     * importFileFromTreeItem refuses any row whose first column equals one of them.
     */
    private val listOfInvalidMessages = listOf(Strings.XMLStructureInvalidMessage, Strings.invalid)

    private val display = gottenDisplay
    /**
     * The style gives a title bar, minimize, close and resizing, but no maximize button.
     */
    private val shell = Shell(display, SWT.MIN or SWT.CLOSE or SWT.TITLE or SWT.RESIZE)
    /**
     * Holds a single element after init, the joined pattern, so code elsewhere reads only index 0
     * and FileDialog gets one filter entry that covers every extension.
     */
    var fileRestrictions = Array(1){""}
    private var oldShellSize: Rectangle? = null

    private lateinit var treeOverview        : Tree
    private lateinit var trclmnRegistrationNumber : TreeColumn
    private lateinit var trclmnFileName : TreeColumn
    private lateinit var trclmnFilePath : TreeColumn
    private lateinit var btnAddDirectory       : Button
    private lateinit var btnAddFile       : Button
    private lateinit var btnRemoveFile       : Button
    private lateinit var btnAccept       : Button
    private lateinit var btnAbort        : Button
    private lateinit var lblTitle         : Label


    /**
     * Each extension gets a leading star and a trailing semicolon, and the last semicolon is then
     * trimmed off; for example, ["xml", "pdf"] becomes the single entry "*xml;*pdf", and an empty
     * list leaves [""].
     */
    init{
        val helperArray = ArrayList<String>()
        val sb = StringBuilder()
        for (element in gottenFileRestrictions){
            sb.append("*")
            sb.append(element)
            sb.append(";")
        }
        helperArray.add(sb.trim(';').toString())
        fileRestrictions = helperArray.toTypedArray()
    }


    /**
     * The initial size also becomes the minimum size, so the window can grow but never shrink
     * below 535x585.
     */
    fun createDialog() {

        shell.setSize(535, 585)
        shell.minimumSize = shell.size

        oldShellSize = shell.bounds

        // This must come before addListener, because it assigns the lateinit buttons and the tree
        // that the listeners use.
        renderGuiElements(shell)

        shell.open()

        addListener()
    }

    private fun addListener(){
        shell.addControlListener(object : ControlAdapter() {
            override fun controlResized(e: ControlEvent?) {
                // Columns are re-packed on every resize so that their widths follow their current
                // contents.
                oldShellSize = shell.clientArea
                for(treeColumn in treeOverview.columns){
                    treeColumn.pack()
                }
            }
        })

        btnAddDirectory.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(e: SelectionEvent?) {}

            override fun widgetSelected(e: SelectionEvent?) {
                val dlg = DirectoryDialog(shell, SWT.OPEN or SWT.MULTI)

                // Calling open() will open and run the dialog.
                // It will return the selected directory, or
                // null if user cancels
                val dir = dlg.open()
                // A null result means the dialog was cancelled, and then nothing is added.
                if (dir != null) {
                    // The walk covers every subdirectory; a file is kept only when it has an
                    // extension whose lowercase form appears within the joined pattern, so "a.XML"
                    // passes with "*xml;*pdf".
                    File(dir).walkTopDown().filter{it.isFile && it.extension != "" && fileRestrictions[0].contains(it.extension.lowercase())}.forEach{
                        addSingleFileToTree(treeOverview, it)
                    }

                    treeOverview.update()
                }
                // Columns are packed even after a cancel, which is harmless because the rows are
                // unchanged.
                for (column in treeOverview.columns)
                    column.pack()
            }
        })

        btnAddFile.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(e: SelectionEvent?) {}

            override fun widgetSelected(e: SelectionEvent?) {
                val dlg = FileDialog(shell, SWT.OPEN or SWT.MULTI)
                dlg.setFilterExtensions(fileRestrictions)

                // Calling open() will open and run the dialog.
                var dir = dlg.open()

                // open() returns only the first chosen path, so the full list is rebuilt from
                // filterPath plus each entry of fileNames.
                if(dir != null){
                    dir = dlg.filterPath
                    // The separator is added only when missing; for example, "C:\data" and "a.xml"
                    // join to "C:\data\a.xml".
                    if(!dir.endsWith(File.separator))
                        dir += File.separator
                    val fileNamesArray = dlg.fileNames

                    fileNamesArray.forEach {
                        val f = File("${dir}$it")

                        if(f.exists()) {
                            if(!f.isDirectory)
                                addSingleFileToTree(treeOverview, f)
                            else {
                                // Unlike the directory button, this check compares the extension
                                // as it is, without lowercasing it; anything that is not a file is
                                // dropped inside addSingleFileToTree.
                                f.walkTopDown().filter{it.extension != "" && fileRestrictions[0].contains(it.extension)}.forEach{
                                    addSingleFileToTree(treeOverview, it)
                                }

                            }
                        }
                    }
                }
            }
        })

        btnRemoveFile.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(e: SelectionEvent?) {}

            override fun widgetSelected(e: SelectionEvent?) {
                // Disposing a TreeItem removes its row from the tree, so the selected files are
                // dropped from the import list.
                if(treeOverview.selection != null){
                        for ( item in treeOverview.selection ){
                            item.dispose()
                        }
                }
            }
        })

        btnAccept.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(e: SelectionEvent?) {}

            override fun widgetSelected(e: SelectionEvent?) {
                // The number of successes is the row count before the import minus the row count
                // after it, because every imported row is disposed; for example, 5 rows with 3
                // imports leaves 2 rows, and the dialog reports 3.
                val numberBeforeImport = treeOverview.items.size
                // Failed rows stay in the list and are coloured, so the user can see them and
                // retry or remove them.
                for ( item in treeOverview.items ){
                    if(importFileFromTreeItem(item))
                        item.dispose()
                    else
                        item.background = Color(shell.display, Definitions.invalidEntryColor)
                }
                val numberAfterImport = treeOverview.items.size

                val mb = MessageBox(shell, SWT.NONE)
                mb.text = Strings.Information
                mb.message = Strings.numberOfSucessfullyImportedFiles + ": " + (numberBeforeImport - numberAfterImport)
                mb.open()
            }
        })

        btnAbort.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(e: SelectionEvent?) {}

            override fun widgetSelected(e: SelectionEvent?) {
                // Disposing the shell closes the window and triggers the dispose listener that
                // frees the three icons.
                shell.dispose()
            }
        })
    }

    private fun renderGuiElements(shell: Shell){
        shell.text = Strings.btnImport

        shell.maximized = false

        // The shell uses a one-column grid: the top row, then the tree, which takes all extra
        // space, then the bottom row.
        shell.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)

        shell.layout = GridLayout(1, false)

        val topComposite = Composite(shell, SWT.NONE)

        // Four columns put the title label and the three icon buttons in a single row.
        topComposite.layout = GridLayout(4, false)
        topComposite.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)
        topComposite.pack()

        lblTitle = Label(topComposite, SWT.NONE)
        lblTitle.text = Strings.lblMultiImportGuiTitle
        lblTitle.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        // Each icon stream is closed by use once the Image is built; the Images themselves live
        // until the shell's dispose listener releases them.
        val buttonAddDirectoryIcon = MultiImportGuiLayout::class.java.getResourceAsStream(Definitions.openDirectoryIconPath_sub150).use { Image(null, it) }
        val buttonRemoveIcon = MultiImportGuiLayout::class.java.getResourceAsStream(Definitions.removeFileIconPath_sub150).use { Image(null, it) }
        val buttonAddIcon = MultiImportGuiLayout::class.java.getResourceAsStream(Definitions.fiskalIconPath_sub150).use { Image(null, it) }
        shell.addDisposeListener { buttonAddDirectoryIcon.dispose(); buttonRemoveIcon.dispose(); buttonAddIcon.dispose() }

        btnAddDirectory = Button(topComposite, SWT.NONE)
        btnAddDirectory.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)
        btnAddDirectory.image = buttonAddDirectoryIcon
        btnAddDirectory.toolTipText = Strings.btnImportDirectory

        btnAddFile = Button(topComposite, SWT.NONE)
        btnAddFile.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)
        btnAddFile.image = buttonAddIcon
        btnAddFile.toolTipText = Strings.File + " " + Strings.btnImport

        btnRemoveFile = Button(topComposite, SWT.NONE)
        btnRemoveFile.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)
        btnRemoveFile.image = buttonRemoveIcon
        btnRemoveFile.toolTipText = Strings.File + " " + Strings.Remove

        treeOverview = Tree(shell, SWT.BORDER or SWT.FULL_SELECTION or SWT.MULTI)
        treeOverview.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)

        val bottomComposite = Composite(shell, SWT.NONE)

        // Two columns put accept and abort side by side, each filling half of the width.
        bottomComposite.layout = GridLayout(2, false)
        bottomComposite.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        btnAccept = Button(bottomComposite, SWT.NONE)
        btnAccept.text = Strings.Save + " / " + Strings.btnImport
        btnAccept.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        btnAbort = Button(bottomComposite, SWT.NONE)
        btnAbort.text = Strings.btnAbort
        btnAbort.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        prepareTree(treeOverview)
    }

    /**
     * The first column is chosen in one of three ways: a fiscal file that passes validation gets
     * its header device_id (empty when there is no header), a fiscal file that fails validation
     * gets the structure-invalid message, and any other file gets a registration number taken from
     * its path.
     */
    private fun addSingleFileToTree(parentTree : Tree, file: File){

        try {
            // Paths that do not exist or are not regular files are skipped without any row.
            if (file.exists() && file.isFile) {
                if (file.name.endsWith(Definitions.fiscalExtension, true)) {
                    if (XmlValidation.validate(file)) {
                        val headerEntry = DataImporter(file.absolutePath).getHeaderEntry()
                        val entry = Pair(headerEntry?.device_id ?: "", file)
                        addToTree(parentTree, entry)
                    } else {
                        val entry = Pair(Strings.XMLStructureInvalidMessage, file)
                        addToTree(parentTree, entry)
                    }
                } else {
                    var registrationNumberFound = ""

                    // path segments shaped like a registration number (dddd?ddddd?d), separator normalized to '.'
                    val filePathAsList = file.absoluteFile.toString().split(File.separator).filter { it.matches(Regex(Definitions.registrationNumberFromPathPattern)) }

                    // Only the last matching segment is kept, so the segment nearest to the file
                    // wins; with no match the first column stays empty.
                    filePathAsList.forEach {
                        registrationNumberFound = it.replace(Regex(Definitions.registrationNumberInPathSplittingPattern), Definitions.registrationNumberSplittingSymbol)
                    }
                    val entry = Pair(registrationNumberFound, file)
                    addToTree(parentTree, entry)
                }
            }
        }catch(e : Exception){
            // a file that cannot be read is listed as invalid, so it is seen and never imported
            addToTree(parentTree, Pair(Strings.invalid, file))
        }
    }

    private fun prepareTree(parentTree: Tree){
        // The columns are created in this order so that they match the text indices 0, 1 and 2
        // that addToTree and importFileFromTreeItem use.
        trclmnRegistrationNumber = TreeColumn(parentTree, SWT.NONE)
        trclmnFileName           = TreeColumn(parentTree, SWT.NONE)
        trclmnFilePath           = TreeColumn(parentTree, SWT.NONE)
        trclmnRegistrationNumber.text = Strings.registrationNumber
        trclmnFileName.text = Strings.File
        trclmnFilePath.text = Strings.trclmnPathToFile
        parentTree.headerVisible = true
        parentTree.linesVisible = true
        parentTree.pack()
        for (column in parentTree.columns) column.pack()
    }


    /**
     * Any exception while creating the item is swallowed, so that file simply does not appear.
     */
    private fun addToTree(parentTree: Tree, entry : Pair<String, File>){
        try{
            val treeItem = TreeItem(parentTree, SWT.NONE)
            treeItem.setText(0, entry.first)
            treeItem.setText(1, entry.second.name)
            treeItem.setText(2, entry.second.absolutePath)
        }catch(e : Exception){}
    }




    /**
     * Rows are imported using only their visible texts: column 0 picks the path (invalid marker,
     * empty or number) and column 2 is turned back into the File; a file whose extension is not in
     * the restrictions returns false.
     */
    private fun importFileFromTreeItem(item : TreeItem) : Boolean{
        var returnValue = false
        val registrationNumber = item.getText(0)
        val file = File(item.getText(2))
        var fileIsImportable = false
        val myRestrictionsArray = ArrayList<String>()
        // This undoes the init join, turning "*xml;*pdf" into ["xml", "pdf"]. A file is importable
        // when its absolute path ends with any of these entries, in any case, as the directory
        // button lists "XML" too.
        for(element in fileRestrictions[0].split(";")){
           myRestrictionsArray.add(element.trim('*').trim(';'))
        }
        myRestrictionsArray.forEach{
            if(file.absolutePath.endsWith(it, true))
                fileIsImportable = true
        }
        if(fileIsImportable) {
            if (registrationNumber !in listOfInvalidMessages) {
                // An empty first column means no number was found when the file was added, so the
                // path is searched again in importElementWithoutRegistrationNumber.
                returnValue = if (registrationNumber != "") {
                    importElementWithRegistrationNumber(registrationNumber, file)
                } else
                    importElementWithoutRegistrationNumber(file)

            }else
                returnValue = false
        }
        return returnValue
    }

    /**
     * Only numbers that match registrationNumberPattern are imported, device ids from fiscal
     * headers included; anything else returns false and leaves the row in the list.
     */
    private fun importElementWithRegistrationNumber(registrationNumber : String, file : File) : Boolean{

        var returnValue = false

        if (registrationNumber != "") {
            if (registrationNumber.matches(Regex(Definitions.registrationNumberPattern))) {
                if (file.exists() && file.isFile) {
                    val preparedLocalDirectoryString =
                        "${SettingsCache.PATH_TO_LOCAL_FILES}${File.separator}${registrationNumber}"
                    // The base folder and both subfolders are always created, whichever of the two
                    // subfolders then receives the file.
                    createOutputDirectory(File(preparedLocalDirectoryString))
                    createOutputDirectory(File("${preparedLocalDirectoryString}${File.separator}${Definitions.certificateDataSubdir}"))
                    createOutputDirectory(File("${preparedLocalDirectoryString}${File.separator}${Definitions.fiskalDataSubdir}"))

                    // Fiscal files go to the fiscal-data subfolder and every other file goes to
                    // the certificate subfolder, keeping the original file name.
                    val importOutputPath =
                        if (file.name.endsWith(Definitions.fiscalExtension, true)) "${preparedLocalDirectoryString}${File.separator}${Definitions.fiskalDataSubdir}" else "${preparedLocalDirectoryString}${File.separator}${Definitions.certificateDataSubdir}"

                    // A file already present in the target folder counts as a success, so its row
                    // is removed without copying it again; otherwise success means that the file
                    // returned by importFile exists.
                    returnValue = if (!DuplicateDataCheck.checkDirectoryForFileAlreadyExisting(File(importOutputPath), file)) {
                        val resultingFile = DataImport(registrationNumber)
                            .importFile(file, File("${importOutputPath}${File.separator}${file.name}"))
                        resultingFile.exists()
                    } else
                        true

                }
            }
        }
        return returnValue
    }

    /**
     * This repeats the path search from addSingleFileToTree, keeping the last matching segment; if
     * a number is found it goes through the normal path, otherwise the file is stored under the
     * unknown-certificates folder by a DataImport built without a number.
     */
    private fun importElementWithoutRegistrationNumber(file : File) : Boolean{

        var returnValue = false
        if (file.exists() && file.isFile) {
            val filePathAsList = file.absoluteFile.toString().split(File.separator)
            var registrationNumberFound = ""

            filePathAsList.filter { it.matches(Regex(Definitions.registrationNumberFromPathPattern)) }.forEach {
                registrationNumberFound = it.replace(Regex(Definitions.registrationNumberInPathSplittingPattern), Definitions.registrationNumberSplittingSymbol)
            }
            if (registrationNumberFound != "") {
                returnValue = importElementWithRegistrationNumber(registrationNumberFound, file)
            } else {
                val preparedLocalDirectoryString =
                    "${SettingsCache.PATH_TO_LOCAL_FILES}${File.separator}${Definitions.unknownCertificatesDirectory}"
                createOutputDirectory(File(preparedLocalDirectoryString))

                // The same duplicate rule as for numbered imports applies: a file that is already
                // present counts as imported.
                returnValue = if (!DuplicateDataCheck.checkDirectoryForFileAlreadyExisting(File(preparedLocalDirectoryString), file)) {
                    val resultingFile = DataImport()
                        .importFile(file, File("${preparedLocalDirectoryString}${File.separator}${file.name}"))
                    resultingFile.exists()
                } else
                    true
            }
        }
        return returnValue


    }
    /**
     * mkdirs is called only when the path is not already a directory, and it also creates any
     * missing parent folders.
     */
    private fun createOutputDirectory(file: File){
        if(!file.exists() || !file.isDirectory){
            file.mkdirs()
        }
    }
}
