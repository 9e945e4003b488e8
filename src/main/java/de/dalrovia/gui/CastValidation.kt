/*
 * Checks whether a string converts to an Int, to a Long or to a date in the
 * Definitions.stringFormat pattern, or whether a Long makes a Date. Each check tries the
 * conversion, discards the result, and turns the exception into false.
 */
package de.dalrovia.gui

import java.text.SimpleDateFormat
import java.util.Date

class CastValidation {
    companion object{

        private val stringDateFormat = SimpleDateFormat(Definitions.stringFormat)

        fun toInteger(string: String): Boolean{
            return try{
                string.toInt()
                true
            }
            catch (e: NumberFormatException){
                false
            }
        }

        fun toLong(string: String): Boolean{
            return try{
                string.toLong()
                true
            }
            catch (e: NumberFormatException){
                false
            }
        }

        fun toDate(string: String): Boolean{
            return try{
                // parse(String) only needs a leading part of the text to match, so text with extra
                // trailing characters still counts as a date here.
                stringDateFormat.parse(string)
                true
            }
            catch (e: Exception){
                false
            }
        }

        fun toDate(long: Long): Boolean{
            return try{
                Date(long)
                true
            }
            catch (e: Exception){
                false
            }
        }

    }
}
