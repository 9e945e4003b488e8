package de.dalrovia.gui

import java.text.SimpleDateFormat
import java.util.Calendar

import org.eclipse.swt.SWT
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.DateTime
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Text

/** This class implements a listener for a button to open a dialog for date/-time picking.
 @property shell the shell this listener is associated with
 @property outputElement the text element which should get the result of the date time selection
 @property triggeringButton the button that triggered this listener
 **/
class DateTimePickerListener(var shell: Shell, var outputElement: Text) : SelectionListener {

    private var triggeringButton: Button? = null

    /** This method is for fulfilling the inherited interface SelectionListener.
     * @param event the event notifying any selection in the class' widgets
     * @return no object will be returned
     */
    override fun widgetDefaultSelected(event: SelectionEvent?) {
        println("widgetDefaultSelected")
    }

    /** This method gets called as soon as a widget is selected inside or by this class
     * @param event the event notifying any selection in the class' widgets
     * @return no object will be returned
     */
    override fun widgetSelected(event: SelectionEvent?) {
        // The source is treated as non-null; a null event here would throw. Only a Button source
        // is disabled, so a second dialog cannot be opened from it while this one is open.
        val triggeredElement = event!!.source
        if (triggeredElement is Button) {
            triggeringButton = triggeredElement
            triggeringButton?.isEnabled = false
        }
        // This call blocks until the dialog shell is disposed, because the dialog runs its own
        // event loop.
        renderDateTimePickerDialog()
    }

    /** This method renders a dialog for date/-time selecting etc.
     * @return no object will be returned
     */
    private fun renderDateTimePickerDialog() {
        //Initialize and create the shell
        val display =shell.display
        // This local shell hides the property of the same name, so everything below, including the
        // dispose in the OK listener, refers to the dialog and not to the parent.
        val shell = Shell(display, SWT.TITLE or SWT.CLOSE or SWT.MIN)

        //creating and placing a date control
        val date = DateTime(shell, SWT.DATE or SWT.DROP_DOWN)
        date.setBounds(10, 10, 100, 30)

        //creating and placing a time control
        val time = DateTime(shell, SWT.TIME)
        // Placed 10 pixels right of the date control with the same size, e.g. x = 10 + 100 + 10 =
        // 120.
        time.setBounds(date.bounds.x + date.bounds.width + 10, date.bounds.y, date.bounds.width, date.bounds.height)

        //creating and placing a button
        val btnOk = Button(shell, SWT.NONE)
        // The button is square, with the date control's height as both width and height, 10 pixels
        // below it.
        btnOk.setBounds(date.bounds.x, date.bounds.y + date.bounds.height + 10, date.bounds.height, date.bounds.height)
        btnOk.text = "OK"

        //setting a listener for an ok click on the dialog
        btnOk.addSelectionListener(object : SelectionListener {
            override fun widgetDefaultSelected(event: SelectionEvent?) {
            }
            override fun widgetSelected(event: SelectionEvent?) {
                val cumulatedDate = Calendar.getInstance()
                // Calendar.getInstance() keeps the current milliseconds, since set() does not
                // clear them; only the seconds-precision text format hides this.
                cumulatedDate.set(date.year, date.month, date.day, time.hours, time.minutes, time.seconds)
                // The text takes the form dd.MM.yyyy HH:mm:ss, e.g. 05.03.2021 14:07:09.
                outputElement.text = SimpleDateFormat(Definitions.stringFormat).format(cumulatedDate.time)
                outputElement.setFocus()
                // Focus is moved to the output and then back to the OK button, presumably so the
                // output gets focus events before the dialog closes.
                if (event!!.source is Button) {
                    (event.source as Button).setFocus()
                }
                shell.dispose()
            }
        })

        //setting a listener for a disposal while closing/disposing the dialog shell
        shell.addDisposeListener({ triggeringButton?.isEnabled = true})

        //Setting the location of the shell on the current monitor, centred with its final size
        shell.setSize(235, 120)
        val bounds = display.primaryMonitor.bounds
        val rect = shell.bounds
        val shellLocationX = bounds.x + (bounds.width - rect.width) / 2
        val shellLocationY = bounds.y + (bounds.height - rect.height) / 2
        shell.setLocation(shellLocationX, shellLocationY)

        shell.maximized = false
        shell.fullScreen = false

        shell.open()

        //setting the event queue
        while (!shell.isDisposed) {
            if (!display.readAndDispatch())
                display.sleep()
        }
    }
}
