/*
 * Refreshes the registration-number combo box through GuiGenerator on each selection; default
 * selection does nothing.
 */
package de.dalrovia.gui

import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener

class RegistrationNumberSelectionListener(private val guiGenerator: GuiGenerator): SelectionListener
{
    override fun widgetDefaultSelected(event: SelectionEvent?)
    {

    }

    override fun widgetSelected(event: SelectionEvent?)
    {
        guiGenerator.actualizeComboBoxRegistrationNumber()
    }
}
