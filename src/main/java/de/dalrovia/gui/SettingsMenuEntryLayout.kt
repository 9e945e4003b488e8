/*
 * Builds a settings tab in an SWT TabFolder with the local-files directory and a CRL check
 * checkbox, and saves each change through Settings.save. Callers invoke generateTabItem, which
 * builds the widgets first and then wires listeners. The starting values come from SettingsCache.
 * The close listener is registered on the window's shell, so while the directory is empty it
 * blocks closing the whole window, not just this tab.
 */
package de.dalrovia.gui

import de.talterex.pruefsoftware.resources.strings.Strings
import org.eclipse.swt.SWT
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.events.ShellEvent
import org.eclipse.swt.events.ShellListener
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.DirectoryDialog
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.TabFolder
import org.eclipse.swt.widgets.TabItem
import org.eclipse.swt.widgets.Text

/**
 * This class generates a new tab, which contains a [Composite] with the path to local files and the CRL check settings
 */
class SettingsMenuEntryLayout {

    private lateinit var tabItem: TabItem
    private lateinit var composite: Composite
    /**
     * The window that owns the tab folder; the warning box and the directory dialog are parented
     * to it.
     */
    private lateinit var shell: Shell

    /* Files */
    private lateinit var compositeLocalFiles: Composite
    private lateinit var lblPathToLocalFilesDirectory: Label
    // catch with validation (cancel, wenn nicht gesetzt)
    internal lateinit var txtPathToLocalFilesDirectory: Text
    private lateinit var btnChoosePathToLocalFilesDirectory: Button

    /* Checkboxes */
    private lateinit var compositeCRLCheck : Composite
    private lateinit var checkBoxCRLText : Label
    private lateinit var checkBoxCRLCheck: Button

    /* Composite for CRL Check Info */
    private lateinit var compositeCRLInfo : Composite
    private lateinit var lblCRLCheckInfo: Label


    /**
     * Each call adds another TabItem and registers another close listener on the shell, so one
     * call per instance is expected.
     */
    fun generateTabItem(tabFolder : TabFolder){
        this.shell = tabFolder.shell

        this.tabItem = TabItem(tabFolder, SWT.NONE)
        tabItem.text = Strings.tbtmPathToFiles
        // The content composite's parent is the tab folder itself, which SWT requires for a
        // control assigned to TabItem.control.
        composite = Composite(tabFolder, SWT.NONE)
        this.composite.layout = GridLayout(1, false)
        this.composite.layoutData = GridData(SWT.FILL, SWT.FILL, true, true)

        this.setupPathSettings(composite)
        this.setupCRLSettings(composite)

        // Listeners are attached only after both setup methods, because addListener reads lateinit
        // widgets that would otherwise throw UninitializedPropertyAccessException.
        this.addListener(shell)

        tabItem.control = composite
    }

    private fun addListener(shell: Shell){
        shell.addShellListener(object : ShellListener {
            override fun shellIconified(e: ShellEvent?) {
            }

            override fun shellActivated(e: ShellEvent?) {
            }

            override fun shellDeactivated(e: ShellEvent?) {
            }

            // Runs when the user tries to close the window; setting doit to false below vetoes the
            // close, so the window stays open until a directory is set.
            override fun shellClosed(e: ShellEvent?) {

                /* Check if PathToLocalFiles directory is set */
                if(txtPathToLocalFilesDirectory.text.isEmpty()) {
                    val messageBox = MessageBox(shell, SWT.OK)
                    messageBox.text = Strings.WarningMessageTitle
                    // After a blank line, the message names the missing setting as an enumerated
                    // item.
                    messageBox.message =    Strings.mbPathToLocalFilesNotFound +
                                            System.lineSeparator() + System.lineSeparator() +
                                            Definitions.EnumerationSymbol + Strings.lblPathToLocalFilesDirectory

                    messageBox.open()

                    e?.doit = false
                }
            }

            override fun shellDeiconified(e: ShellEvent?) {
            }

        })

        btnChoosePathToLocalFilesDirectory.addSelectionListener(object: SelectionListener{
            override fun widgetDefaultSelected(e: SelectionEvent?) {

            }

            override fun widgetSelected(e: SelectionEvent?) {
                val dlg = DirectoryDialog(shell)

                dlg.filterPath = txtPathToLocalFilesDirectory.text
                dlg.text = Strings.lblPathToLocalFilesDirectory

                // The dialog starts at the current path; on cancel open returns null and the field
                // keeps its value.
                val dir = dlg.open()
                if (dir != null) {
                    txtPathToLocalFilesDirectory.text = dir
                }
            }

        })

        // The field is not editable, so this fires when code sets the text, such as after the
        // directory dialog, and each change is persisted immediately.
        txtPathToLocalFilesDirectory.addModifyListener {
            Settings.save(Definitions.PreferencesID_pathToLocalFiles, txtPathToLocalFilesDirectory.text)
        }

        checkBoxCRLCheck.addSelectionListener(object: SelectionListener{
            override fun widgetDefaultSelected(e: SelectionEvent?) {

            }

            override fun widgetSelected(e: SelectionEvent?) {
                // The setting is saved on every toggle; nothing is written until the user clicks
                // the box.
                Settings.save(Definitions.PreferencesID_CertificateCRLCheck, checkBoxCRLCheck.selection)
            }

        })

    }

    private fun setupCRLSettings(parent: Composite) {

        /* CRL Check Composite with label and checkbox */
        this.compositeCRLCheck = Composite(parent, SWT.NONE)
        // Two columns put the label and checkbox on one row; the composite fills the width but
        // keeps its natural height.
        this.compositeCRLCheck.layout = GridLayout(2, false)
        this.compositeCRLCheck.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        this.checkBoxCRLText = Label(this.compositeCRLCheck, SWT.NONE)
        this.checkBoxCRLText.text = Strings.lblCRLCheck

        this.checkBoxCRLCheck = Button(this.compositeCRLCheck, SWT.CHECK)
        this.checkBoxCRLCheck.selection = SettingsCache.CERTIFICATE_CRL_CHECK

        /* CRL Check Info */
        compositeCRLInfo = Composite(parent, SWT.NONE)
        compositeCRLInfo.layout = GridLayout(1, false)
        compositeCRLInfo.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        lblCRLCheckInfo = Label(compositeCRLInfo, SWT.WRAP)
        lblCRLCheckInfo.text = Strings.lblCRLCheckInfo

    }

    private fun setupPathSettings(parent: Composite) {
        this.compositeLocalFiles = Composite(parent, SWT.NONE)
        // Three columns hold the label, the path text and the "..." button on a single row.
        this.compositeLocalFiles.layout = GridLayout(3, false)
        this.compositeLocalFiles.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        this.lblPathToLocalFilesDirectory = Label(this.compositeLocalFiles, SWT.NONE)
        this.lblPathToLocalFilesDirectory.text = Strings.lblPathToLocalFilesDirectory

        this.txtPathToLocalFilesDirectory = Text(this.compositeLocalFiles, SWT.NONE)
        // Pre-filled from SettingsCache and read-only, so the user changes the path through the
        // directory button.
        this.txtPathToLocalFilesDirectory.text = SettingsCache.PATH_TO_LOCAL_FILES
        this.txtPathToLocalFilesDirectory.editable = false
        // Only the path text grabs extra horizontal space, so it stretches while the label and
        // button keep their size.
        this.txtPathToLocalFilesDirectory.layoutData = GridData(SWT.FILL, SWT.NONE, true, false)

        this.btnChoosePathToLocalFilesDirectory = Button(this.compositeLocalFiles, SWT.NONE)
        this.btnChoosePathToLocalFilesDirectory.text = "..."
    }
}
