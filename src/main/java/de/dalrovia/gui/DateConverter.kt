/*
 * Turns a date string into a Date by parsing it with Definitions.fiskalFormat. When that fails, it
 * reads the string as epoch milliseconds instead.
 */
package de.dalrovia.gui

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class DateConverter {

    companion object{
        fun stringToDate(string: String): Date{
            var returnValue = Date()
            try {
                returnValue = SimpleDateFormat(Definitions.fiskalFormat).parse(string)
            }catch (pe: ParseException){
                //Format ist nicht abgedeckt, also versuchen wir ne conversion
                var internalString = string
                // Short strings are padded with trailing zeros to 13 digits, so "1234567890" is
                // read as 1234567890000 ms. Non-numeric text throws NumberFormatException from
                // toLong.
                if(internalString.length<13){
                    for(x in 0 until 13 - internalString.length){
                        internalString += "0"
                    }
                }
                returnValue = Date(internalString.toLong())
            }
            return returnValue
        }
    }
}
