/*
 * On button selection, opens the multi-import dialog on the shell's display, passing the accepted
 * file extensions as filters.
 */
package de.dalrovia.gui

import java.util.ArrayList

import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Shell

class OpenMultiImportListener(private val shell: Shell): SelectionListener
{
    override fun widgetDefaultSelected(event: SelectionEvent?)
    {

    }

    override fun widgetSelected(event: SelectionEvent?)
    {
        // Filters are added in this order: DER certificates, PEM certificates, fiscal files.
        val multiImportGuiFilters: MutableList<String> = ArrayList<String>()
        multiImportGuiFilters.add(Definitions.certificateExtensionDER)
        multiImportGuiFilters.add(Definitions.certificateExtensionPEM)
        multiImportGuiFilters.add(Definitions.fiscalExtension)

        val display: Display = shell.display
        val multiImportGui = MultiImportGuiLayout(display, multiImportGuiFilters)
        // A new dialog object is built on every click.
        multiImportGui.createDialog()
    }
}
