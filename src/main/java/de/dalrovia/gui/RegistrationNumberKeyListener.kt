package de.dalrovia.gui

import de.talterex.pruefsoftware.resources.strings.Strings

import org.eclipse.swt.events.KeyEvent
import org.eclipse.swt.events.KeyListener
import org.eclipse.swt.graphics.Point

class RegistrationNumberKeyListener(private val guiGenerator: GuiGenerator): KeyListener
{
    override fun keyPressed(event: KeyEvent?)
    {
    }

    // Rebuilds the item list on every key release, so the list always matches the current text.
    override fun keyReleased(event: KeyEvent?)
    {
        // Dient dazu, dass wenn man in der ComboBox tippt, nur noch die Registernummern angeboten werden,
        // die mit dem eingegebenen Text anfangen

        // Dazu erst einmal den bisher eingetragenen Text speichern
        var startText = guiGenerator.comboRegistrationNumber.text
        guiGenerator.comboRegistrationNumber.removeAll()

        // Strips the placeholder label, so a box still showing only the label counts as empty.
        startText = startText.replace(Strings.registrationNumber, "", false)

        // Empty input restores the full list and puts the placeholder label back.
        if(startText.isEmpty()) {
            guiGenerator.comboRegistrationNumber.setItems(*guiGenerator.comboBoxRegistryItemsList.toTypedArray())
            guiGenerator.comboRegistrationNumber.text = Strings.registrationNumber
        } else {
            // Prefix match is case-sensitive; with no match the list is empty but the typed text
            // stays.
            val filteredList = guiGenerator.comboBoxRegistryItemsList.filter { it.startsWith(startText) }.toTypedArray()
            guiGenerator.comboRegistrationNumber.setItems(*filteredList)
            guiGenerator.comboRegistrationNumber.text = startText
            // Puts the caret at the end, e.g. after "12" it sits at position 2, so typing
            // continues without overwriting.
            guiGenerator.comboRegistrationNumber.setSelection(Point(startText.length, startText.length))
        }
    }
}
