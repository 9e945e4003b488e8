/*
 * Whenever the shell is resized, refits the main composite to the shell's client area, then
 * repacks the tree and its columns.
 */
package de.dalrovia.gui

import org.eclipse.swt.events.ControlAdapter
import org.eclipse.swt.events.ControlEvent
import org.eclipse.swt.widgets.Shell

class LayoutResizeListener(private val guiGenerator: GuiGenerator, private val shell: Shell): ControlAdapter()
{
    override fun controlResized(event: ControlEvent?)
    {
        // Hier werden die GUI-Elemente nach einer Größenänderung des GUI-Fensters entsprechend angepasst.
        guiGenerator.compositeDalroviaGui.setBounds(0, 0, shell.clientArea.width, shell.clientArea.height)
        guiGenerator.treeComposite.pack()
        for(column in guiGenerator.treeInfo.columns)
            column.pack()

        // Sets the button column to 1.2 times the info icon width, e.g. a 20-pixel icon gives 24
        // pixels.
        guiGenerator.trclmnButtons.width = (guiGenerator.infoIcon.bounds.width * 1.2).toInt()
    }
}
