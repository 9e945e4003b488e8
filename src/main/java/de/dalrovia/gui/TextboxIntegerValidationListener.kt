/*
 * Performs the same focus-loss check for integers. The field that lost focus is emptied if its
 * text fails CastValidation.toInteger or is out of order with the optional second field.
 */
package de.dalrovia.gui

import org.eclipse.swt.events.FocusEvent
import org.eclipse.swt.events.FocusListener
import org.eclipse.swt.widgets.Text

class TextboxIntegerValidationListener(private val validateAgainst : Text?, private val validatorGreaterEqualListenerElement : Boolean = true) : FocusListener{

    override fun focusGained(e: FocusEvent?) {

    }

    override fun focusLost(e: FocusEvent?) {
        val triggeredElement = e!!.source

        if(triggeredElement is Text){
            if(triggeredElement.text != ""){
                var validationResult = (CastValidation.toInteger(triggeredElement.text))

                if(validationResult){
                    validationResult = validateAgainstSecondElement(triggeredElement.text.toInt())
                }

                /* Clear the field when the number is invalid or out of range */
                if(!validationResult){
                    triggeredElement.text = ""
                }
            }
        }
    }

    private fun validateAgainstSecondElement(givenInteger : Int) : Boolean{
        if (this.validateAgainst != null){
            if(this.validateAgainst.text != ""){
                if(CastValidation.toInteger(this.validateAgainst.text)){
                    // With the flag true, the value must be at least the other field's value.
                    // Against "10", entering 7 clears the field and 12 stays; with the flag false,
                    // 7 stays and 12 is cleared.
                    return if(this.validatorGreaterEqualListenerElement){
                        givenInteger >= this.validateAgainst.text.toInt()
                    }else{
                        givenInteger <= this.validateAgainst.text.toInt()
                    }
                }
            }
        }
        // A missing, empty or non-integer second field leaves the value unbounded; the second
        // field itself is never changed.
        return true
    }
}
