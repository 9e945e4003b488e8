/*
 * Orders files by the date found in each file's text, so a sort using it reads both files
 * completely on every comparison.
 */
package de.dalrovia.gui

import java.io.File
import java.util.Comparator

class DataTableDateComparator : Comparator<File>
{
    override fun compare(a: File, b: File): Int
    {
        val patternDate = Regex(Definitions.dateRegexPattern)
        // Throws NoSuchElementException when no match has a non-null first group.
        val matchDateA = patternDate.findAll(a.readText()).first { it.groups[1] != null }

        val dateA = matchDateA.groups[1]?.value?.replace(Regex("[A-z]|\"|="), "")
        val parsedDateA = DateConverter.stringToDate(dateA.toString())

        val matchDateB = patternDate.findAll(b.readText()).first { it.groups[1] != null }
        val dateB = matchDateB.groups[1]?.value?.replace(Regex("[A-z]|\"|="), "")
        val parsedDateB = DateConverter.stringToDate(dateB.toString())

        // compareValues places a null date before any non-null one.
        return compareValues(parsedDateA, parsedDateB)
    }
}
