package de.dalrovia.gui

import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener

/**
 * SelectionListener geschrieben um bei klick auf den Button zum zurücksetzen der Zeitfelder die Felder zu leeren
 *
 * Konstruktor
 * @param guiGenerator GuiGenerator, dessen Zeit- und Sequenzfelder geleert werden
 */
class ClearTimeFieldsListener(private val guiGenerator: GuiGenerator): SelectionListener
{
    override fun widgetDefaultSelected(event: SelectionEvent?)
    {
    }

    // Empties both time fields and both sequence fields, so the next query starts without time or
    // sequence limits.
    override fun widgetSelected(event: SelectionEvent?)
    {
        guiGenerator.textTimeEnd.text = ""
        guiGenerator.textTimeStart.text = ""
        guiGenerator.textSequenceStart.text = ""
        guiGenerator.textSequenceEnd.text = ""
    }
}
