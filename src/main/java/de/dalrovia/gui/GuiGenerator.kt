/*
 * Builds the main window's widgets and keeps references to them for the listeners and the refresh
 * task. createDalroviaGui must run first, because it sets the shell and the info icon that the
 * later setup steps and dynamicTreeColumnWidth read. It then stacks the four areas in a one-column
 * grid. A refresh clears the overview tree, fiskalFiles and certificateFiles together and hands
 * this instance and the tree to a background task. A click on a row's icon looks up fiskalFiles by
 * that row's index, so rows and files have to stay in the same order. The check area also stores
 * its export button and file tree in Application, where other classes reach them.
 */
package de.dalrovia.gui

import de.talterex.pruefsoftware.Application
import de.talterex.pruefsoftware.exporter.FileExportDialogSelectionListener
import de.talterex.pruefsoftware.importer.DataFileDialogSelectionListener
import de.talterex.pruefsoftware.resources.strings.Strings
import java.awt.Toolkit
import java.io.File
import kotlin.concurrent.thread
import org.eclipse.swt.SWT
import org.eclipse.swt.custom.StackLayout
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.graphics.Point
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Text
import org.eclipse.swt.widgets.Tree
import org.eclipse.swt.widgets.TreeColumn

/**
 * Builds the content of the main window: the registration number, the filters, the overview of the
 * fiskal files with their saldi and the check area for verifying and exporting data files.
 */
class GuiGenerator {

    /**
     * Assigned at the start of createDalroviaGui, before any setup step, because the dialogs, the
     * import listener and the date pickers are created with it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shell: Shell
    /**
     * Root composite of everything built here; the tests search its children for buttons by their
     * text.
     */
    lateinit var compositeDalroviaGui: Composite

    /* Overview: a stack that shows either the loading message or the tree */
    lateinit var compositeMainView: Composite
    /**
     * A StackLayout shows only the child named as topControl, so the loading label and the tree
     * replace each other in the same space.
     */
    val mainStackLayout = StackLayout()
    lateinit var compositeLoadingTable: Composite
    lateinit var treeComposite: Composite
    lateinit var treeInfo: Tree
    /**
     * Untitled column created after the twelve titled ones, so it has index 12; it holds the info
     * icons, and the mouse handler tests clicks against its bounds.
     */
    lateinit var trclmnButtons: TreeColumn
    /**
     * Loaded before setupOverview, because dynamicTreeColumnWidth reads its width while the
     * overview is built.
     */
    lateinit var infoIcon: Image

    /**
     * Row i of treeInfo belongs to fiskalFiles[i]; both are cleared together before each refresh.
     */
    val fiskalFiles: MutableList<File> = ArrayList()
    /**
     * Cleared with fiskalFiles on refresh and passed whole to each certificate viewer that is
     * opened.
     */
    val certificateFiles: MutableList<File> = ArrayList()

    /* Registration number */
    lateinit var comboRegistrationNumber: Combo
    /**
     * Mirrors the combo's items in sorted order and is rebuilt from scratch on every call to
     * actualizeComboBoxRegistrationNumber.
     */
    val comboBoxRegistryItemsList: MutableList<String> = ArrayList()
    /**
     * Disabled when a refresh starts, so it cannot start a second one while the first runs; the
     * tests wait for it to be enabled again.
     */
    lateinit var btnActualize: Button

    /* Filters */
    lateinit var textTimeStart: Text
    lateinit var textTimeEnd: Text
    lateinit var textSequenceStart: Text
    lateinit var textSequenceEnd: Text
    /**
     * Read-only field for the cumulated saldo of the listed files.
     */
    lateinit var textCumulatedSaldo: Text

    /**
     * Builds the window content into the shell; the order of the setup calls is the top-to-bottom
     * order of the areas in the one-column grid.
     */
    fun createDalroviaGui(shell: Shell) {
        // Must come first, because setupRegistrationNumber, addDatePicker and setupCheckArea pass
        // the shell to their listeners.
        this.shell = shell
        compositeDalroviaGui = Composite(shell, SWT.NONE)
        compositeDalroviaGui.layout = GridLayout(1, false)
        // Needs to exist before setupOverview, whose dynamicTreeColumnWidth sizes the icon column
        // from this image.
        infoIcon = loadIcon(Definitions.infoIconPath_sub150, Definitions.infoIconPath_super150)

        setupRegistrationNumber(compositeDalroviaGui)
        setupFilters(compositeDalroviaGui)
        setupOverview(compositeDalroviaGui)
        setupCheckArea(compositeDalroviaGui)

        // The shell gets no layout here, so the composite's bounds are set to the client area
        // once, and the listener keeps them in step when the window is resized.
        shell.addControlListener(LayoutResizeListener(this, shell))
        compositeDalroviaGui.bounds = shell.clientArea
        // Runs last, since it needs the combo that setupRegistrationNumber creates.
        actualizeComboBoxRegistrationNumber()
    }

    /**
     * Reads the folders of the local files directory that are named like a registration number
     * into the list and the items of the combo box; the text of the combo box is kept.
     */
    fun actualizeComboBoxRegistrationNumber() {
        // Saved so that whatever the user typed survives replacing the items, and written back at
        // the end.
        val text = comboRegistrationNumber.text
        comboBoxRegistryItemsList.clear()
        // Matching is on the whole folder name, so a folder such as "not a number" is left out.
        val pattern = Regex(Definitions.getRegistrationNumberPattern())
        // listFiles returns null when the path is not a readable directory, for example when it is
        // empty; the safe calls then leave the list empty and the combo gets no items.
        File(SettingsCache.PATH_TO_LOCAL_FILES).listFiles()?.filter { it.isDirectory && it.name.matches(pattern) }?.forEach {
            comboBoxRegistryItemsList.add(it.name)
        }
        // Plain string order, so "1234.56789.0" comes before "9999.00000.1".
        comboBoxRegistryItemsList.sort()
        comboRegistrationNumber.setItems(*comboBoxRegistryItemsList.toTypedArray())
        comboRegistrationNumber.text = text
    }

    /**
     * Fits each column to its header and content with pack, then overrides the icon column's
     * width.
     */
    fun dynamicTreeColumnWidth() {
        for (column in treeInfo.columns)
            column.pack()
        // Makes the icon column 1.2 times the icon width, truncated; a 16-pixel icon gives 19.2,
        // so the column is 19 pixels wide.
        trclmnButtons.width = (infoIcon.bounds.width * 1.2).toInt()
    }

    /**
     * A four-column grid puts the combo and its three buttons on one row.
     */
    private fun setupRegistrationNumber(parent: Composite) {
        val composite = Composite(parent, SWT.NONE)
        composite.layout = GridLayout(4, false)
        composite.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        comboRegistrationNumber = Combo(composite, SWT.DROP_DOWN)
        // Width hint of 200 pixels, with the default height.
        comboRegistrationNumber.layoutData = GridData(200, SWT.DEFAULT)
        // The initial text is the label string, which actualizeDataTable refuses unless it matches
        // the registration number pattern.
        comboRegistrationNumber.text = Strings.registrationNumber
        // Typing and choosing an item go to separate listeners; the tests show a key release
        // narrowing the items to the typed text.
        comboRegistrationNumber.addKeyListener(RegistrationNumberKeyListener(this))
        comboRegistrationNumber.addSelectionListener(RegistrationNumberSelectionListener(this))

        btnActualize = Button(composite, SWT.NONE)
        btnActualize.text = Strings.btnActualize
        btnActualize.image = loadIcon(Definitions.refreshIconPath_sub150, Definitions.refreshIconPath_super150)
        // A press starts actualizeDataTable, which checks the settings and the combo text before
        // anything is cleared.
        btnActualize.addListener(SWT.Selection) { actualizeDataTable() }

        val btnOpenDirectory = Button(composite, SWT.NONE)
        btnOpenDirectory.text = Strings.btnOpenDirectory
        btnOpenDirectory.image = loadIcon(Definitions.openDirectoryIconPath_sub150, Definitions.openDirectoryIconPath_super150)
        btnOpenDirectory.addSelectionListener(OpenLocalFilesListener())

        val btnImportDirectory = Button(composite, SWT.NONE)
        btnImportDirectory.text = Strings.btnImportDirectory
        btnImportDirectory.image = loadIcon(Definitions.importDirectoryIconPath_sub150, Definitions.importDirectoryIconPath_super150)
        btnImportDirectory.addSelectionListener(OpenMultiImportListener(shell))
    }

    /**
     * Eight grid columns fit the time row exactly: title, "from", field, picker, "to", field,
     * picker and the reset button. The sequence row fills six of them.
     */
    private fun setupFilters(parent: Composite) {
        val group = Group(parent, SWT.NONE)
        group.text = Strings.filterTitle
        group.layout = GridLayout(8, false)
        group.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        Label(group, SWT.NONE).text = Strings.timeFilter
        Label(group, SWT.NONE).text = Strings.fromTime
        textTimeStart = Text(group, SWT.BORDER)
        // Created right after its text field, so the picker takes the next grid cell beside that
        // field.
        addDatePicker(group, textTimeStart)
        Label(group, SWT.NONE).text = Strings.toTime
        textTimeEnd = Text(group, SWT.BORDER)
        addDatePicker(group, textTimeEnd)
        // the start may not lie after the end, the end not before the start
        textTimeStart.addFocusListener(TextboxDateValidatorListener(textTimeEnd, false))
        textTimeEnd.addFocusListener(TextboxDateValidatorListener(textTimeStart, true))

        val btnResetFilters = Button(group, SWT.NONE)
        btnResetFilters.text = Strings.btnResetFilters
        btnResetFilters.image = loadIcon(Definitions.resetIconPath_sub150, Definitions.resetIconPath_super150)
        // Eighth cell of the time row, so it closes that row and the sequence filter starts a new
        // one.
        btnResetFilters.addSelectionListener(ClearTimeFieldsListener(this))

        Label(group, SWT.NONE).text = Strings.sequenceFilter
        Label(group, SWT.NONE).text = Strings.fromSequence
        textSequenceStart = Text(group, SWT.BORDER)
        // Empty cell in the place of the start date picker, so "to" and the end field line up
        // under their time counterparts.
        Label(group, SWT.NONE)
        Label(group, SWT.NONE).text = Strings.toSequence
        textSequenceEnd = Text(group, SWT.BORDER)
        // Paired like the date fields: the start field checks itself against the end and the end
        // against the start, with the flag telling which side it is.
        textSequenceStart.addFocusListener(TextboxIntegerValidationListener(textSequenceEnd, false))
        textSequenceEnd.addFocusListener(TextboxIntegerValidationListener(textSequenceStart, true))

        // All four filter fields get the same width hint of 150 pixels.
        for (text in listOf(textTimeStart, textTimeEnd, textSequenceStart, textSequenceEnd))
            text.layoutData = GridData(150, SWT.DEFAULT)
    }

    /**
     * Adds a button in the next grid cell whose listener opens a picker on the shell and writes
     * into the given field.
     */
    private fun addDatePicker(parent: Composite, output: Text) {
        val btnDatePicker = Button(parent, SWT.NONE)
        btnDatePicker.image = loadIcon(Definitions.datePickerIconPath_sub150, Definitions.datePickerIconPath_super150)
        btnDatePicker.addSelectionListener(DateTimePickerListener(shell, output))
    }

    private fun setupOverview(parent: Composite) {
        compositeMainView = Composite(parent, SWT.NONE)
        // Fills and grabs both directions, so the overview gets its share of spare height with the
        // file tree below.
        compositeMainView.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
        compositeMainView.layout = mainStackLayout

        compositeLoadingTable = Composite(compositeMainView, SWT.NONE)
        compositeLoadingTable.layout = GridLayout(1, false)
        // Only visible while compositeLoadingTable is the stack's topControl.
        Label(compositeLoadingTable, SWT.NONE).text = Strings.LoadingPleaseWait

        treeComposite = Composite(compositeMainView, SWT.NONE)
        treeComposite.layout = FillLayout()
        // FULL_SELECTION lets a click anywhere on a row select it.
        treeInfo = Tree(treeComposite, SWT.BORDER or SWT.FULL_SELECTION)
        treeInfo.headerVisible = true
        treeInfo.linesVisible = true
        // the order of the columns is the order in which DataImportToTreeItem fills them
        for (title in listOf(Strings.registrationNumber, Strings.startDateFile, Strings.endDateFile, Strings.startSeqFile,
                Strings.endSeqFile, Strings.saldo1File, Strings.startDateSelection, Strings.endDateSelection,
                Strings.startSeqSelection, Strings.endSeqSelection, Strings.saldo1Selection, Strings.checkFile))
            // The twelve titled columns take indexes 0 to 11; index 11 holds the check result
            // text.
            TreeColumn(treeInfo, SWT.NONE).text = title
        trclmnButtons = TreeColumn(treeInfo, SWT.NONE)
        // the info icon of a row opens the certificate viewer for the file of that row
        treeInfo.addListener(SWT.MouseDown) {
            // getItem returns null when the point lies on no row, for example below the last row.
            val item = treeInfo.getItem(Point(it.x, it.y))
            // Only a click inside the icon cell of that row counts; clicks on other cells do
            // nothing here.
            if (item != null && item.getBounds(treeInfo.indexOf(trclmnButtons)).contains(it.x, it.y))
                // The row's top-level index picks the file, so this relies on fiskalFiles being in
                // row order.
                CertificateViewerLayout(shell, fiskalFiles[treeInfo.indexOf(item)], certificateFiles)
        }
        // The tree is shown from the start; the loading label only appears while another part of
        // the program makes it the top control.
        mainStackLayout.topControl = treeComposite
        // There are no rows yet, so pack sizes the columns to their headers.
        dynamicTreeColumnWidth()

        // Placed directly in the main grid, below the overview and outside its stack, so it stays
        // visible while the loading label is shown.
        val compositeSaldo = Composite(parent, SWT.NONE)
        compositeSaldo.layout = GridLayout(2, false)
        Label(compositeSaldo, SWT.NONE).text = Strings.cumulatedSaldo1
        textCumulatedSaldo = Text(compositeSaldo, SWT.BORDER or SWT.READ_ONLY)
        textCumulatedSaldo.layoutData = GridData(200, SWT.DEFAULT)
    }

    private fun setupCheckArea(parent: Composite) {
        val composite = Composite(parent, SWT.NONE)
        composite.layout = GridLayout(2, false)
        val btnVerifyData = Button(composite, SWT.NONE)
        btnVerifyData.text = Strings.btnVerifyData
        btnVerifyData.image = loadIcon(Definitions.fiskalIconPath_sub150, Definitions.fiskalIconPath_super150)
        btnVerifyData.addSelectionListener(DataFileDialogSelectionListener(shell))
        // Stored in Application and created disabled; the tests show it enabled after a successful
        // verification.
        Application.btnExportData = Button(composite, SWT.NONE)
        Application.btnExportData.text = Strings.btnExportData
        Application.btnExportData.isEnabled = false
        Application.btnExportData.addSelectionListener(FileExportDialogSelectionListener(shell))

        // Also placed directly in the main grid and grabbing spare height, so it shares the extra
        // space with the overview.
        Application.dataFileTree = Tree(parent, SWT.BORDER or SWT.FULL_SELECTION)
        Application.dataFileTree.headerVisible = true
        Application.dataFileTree.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)
        for (title in listOf(Strings.File, Strings.Result, Strings.Progress))
            // Three columns, each 300 pixels wide, for the file, its result and the progress.
            TreeColumn(Application.dataFileTree, SWT.NONE).apply { text = title; width = 300 }
    }

    /**
     * Reloads the overview for the registration number in the combo. It only shows a warning when
     * the local files path is not set or the number does not match the pattern, and then leaves
     * the tree as it was.
     */
    private fun actualizeDataTable() {
        val localFiles = SettingsCache.PATH_TO_LOCAL_FILES
        val registrationNumber = comboRegistrationNumber.text
        if (localFiles.isEmpty()) {
            showMessage(Strings.msgBoxSettingRequired)
        } else if (!registrationNumber.matches(Regex(Definitions.getRegistrationNumberPattern()))) {
            showMessage(Strings.invalidRegistrationNumber + System.lineSeparator() +
                    Strings.expectedRegistrationNumberPattern + " " + Definitions.getExpectedRegistrationNumberPattern())
        } else {
            btnActualize.isEnabled = false
            // Cleared on the UI thread before the task starts, so rows and file lists start empty
            // together.
            treeInfo.removeAll()
            fiskalFiles.clear()
            certificateFiles.clear()
            // Ends with a separator so the subfolder names can be appended directly: a path
            // "/data" and number "1234.56789.0" give "/data/1234.56789.0/" followed by the data or
            // certificate subfolder.
            val registrationDirectory = localFiles + File.separator + registrationNumber + File.separator
            // the task waits on the UI thread for its widgets, so it runs in its own thread
            thread {
                // The folder for unknown certificates lies under the local files root, shared by
                // all numbers, while the other two are per number; the list argument starts empty.
                ActualizeDataTableTask(registrationDirectory + Definitions.fiskalDataSubdir,
                        registrationDirectory + Definitions.certificateDataSubdir,
                        localFiles + File.separator + Definitions.unknownCertificatesDirectory,
                        this, ArrayList(), treeInfo).invoke()
            }
        }
    }

    private fun showMessage(message: String) {
        // A modal warning box; open blocks until it is closed.
        val messageBox = MessageBox(shell, SWT.OK or SWT.ICON_WARNING)
        messageBox.text = Strings.WarningMessageTitle
        messageBox.message = message
        messageBox.open()
    }

    private fun loadIcon(pathSub150: String, pathSuper150: String): Image {
        // high resolution screens get the 2x icon, as in DataImportToTreeItem
        val path = if (Toolkit.getDefaultToolkit().screenResolution > 140) pathSuper150 else pathSub150
        // A null device means the image belongs to the current display; the path is resolved on
        // the classpath relative to this class.
        return Image(null, GuiGenerator::class.java.getResourceAsStream(path))
    }
}
