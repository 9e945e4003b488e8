/*
 * Checks a date in an SWT Text when the field loses focus. The field is cleared if
 * CastValidation.toDate rejects the text or if the date falls on the wrong side of an optional
 * second Text. Both fields are parsed with Definitions.stringFormat and compared as epoch
 * milliseconds.
 */
package de.dalrovia.gui

import java.text.SimpleDateFormat
import org.eclipse.swt.events.FocusEvent
import org.eclipse.swt.events.FocusListener
import org.eclipse.swt.widgets.Text

class TextboxDateValidatorListener(private val validateAgainst : Text?, private val validatorGreaterEqualListenerElement: Boolean = true) : FocusListener {

    override fun focusGained(e: FocusEvent?) {
    }

    override fun focusLost(e: FocusEvent?) {

        val triggeredElement = e!!.source

        if(triggeredElement is Text){
            // An empty field is never checked, so a blank date always stays.
            if(triggeredElement.text != ""){
                var validationResult = (CastValidation.toDate(triggeredElement.text))

                if(validationResult){
                    validationResult = validateAgainstSecondElement(SimpleDateFormat(Definitions.stringFormat).parse(triggeredElement.text).time)
                }

                /* Clear the field when the date is invalid or out of range */
                if(!validationResult){
                    triggeredElement.text = ""
                }
            }
        }
    }

    private fun validateAgainstSecondElement(givenLong : Long) : Boolean{
        if (this.validateAgainst != null){
            if(this.validateAgainst.text != ""){
                if(CastValidation.toDate(this.validateAgainst.text)){
                    // With the flag true, the date must be at or after the other field, so 1000 ms
                    // against 2000 ms yields false and the field is cleared. With the flag false,
                    // it must be at or before.
                    return if(this.validatorGreaterEqualListenerElement){
                        givenLong >= SimpleDateFormat(Definitions.stringFormat).parse(this.validateAgainst.text).time
                    }else{
                        givenLong <= SimpleDateFormat(Definitions.stringFormat).parse(this.validateAgainst.text).time
                    }
                }
            }
        }
        // A missing or empty second field, or one that fails toDate, sets no bound.
        return true
    }

}
