package de.dalrovia.gui

import de.talterex.pruefsoftware.importer.DataEntry
import java.io.File
import java.util.Date

/**
 * Holds four optional, inclusive bounds on sequence number and date; a null bound is not checked
 * and counts as met.
 */
class FiskalFilter(val sequenceStart: Int?, val sequenceEnd: Int?, val dateStart: Date?, val dateEnd: Date?)
{
    // A file passes when every criterion that is set is met by at least one entry in it
    fun checkForFilterCriteria(file: File): Boolean
    {
        var returnValue = false
        // One slot for each of the four criteria, in the order start sequence, end sequence, start
        // date, end date.
        var checks = BooleanArray(4)

        if(sequenceStart != null)
        {
            checks[0] = this.checkForStartSequenceIncluded(file)
        }
        else
        {
            checks[0] = true
        }

        if(sequenceEnd != null)
        {
            checks[1] = this.checkForEndSequenceIncluded(file)
        }
        else
        {
            checks[1] = true
        }

        if(dateStart != null)
        {
            checks[2] = this.checkForStartDateIncluded(file)
        }
        else
        {
            checks[2] = true
        }

        if(dateEnd != null)
        {
            checks[3] = this.checkForEndDateIncluded(file)
        }
        else
        {
            checks[3] = true
        }

        // The file passes only if no slot is false.
        var collection = checks.asList().filter {
            it
        }

        if(collection.size == checks.size)
        {
            returnValue = true
        }

        return returnValue
    }

    /**
     * Checks a single entry against every set bound, using its sqn and its date string. With
     * bounds 5 to 10, an entry with sqn 10 passes and one with sqn 11 fails.
     */
    fun checkForFilterCriteria(dataEntry: DataEntry): Boolean
    {
        var returnValue = false
        var checks = BooleanArray(4)

        if(sequenceStart != null)
        {
            checks[0] = dataEntry.sqn >= sequenceStart
        }
        else
        {
            checks[0] = true
        }

        if(sequenceEnd != null)
        {
            checks[1] = dataEntry.sqn <= sequenceEnd
        }
        else
        {
            checks[1] = true
        }

        if(dateStart != null)
        {
            // The entry's date string is parsed again for each date bound, and the comparison is
            // done in epoch milliseconds.
            checks[2] = DateConverter.stringToDate(dataEntry.date).time >= dateStart.time
        }
        else
        {
            checks[2] = true
        }

        if(dateEnd != null)
        {
            checks[3] = DateConverter.stringToDate(dataEntry.date).time <= dateEnd.time
        }
        else
        {
            checks[3] = true
        }

        var collection = checks.asList().filter {
            it
        }

        if(collection.size == checks.size)
        {
            returnValue = true
        }

        return returnValue
    }

    private fun checkForStartDateIncluded(file: File): Boolean
    {
        var returnValue = false

        // Each file check reads the whole file again and scans every regex match; capture group 1
        // holds the date text, and matches without it are skipped.
        var dateRegex = Regex(Definitions.dateRegexPattern)

        val found = dateRegex.findAll(file.readText(), 0)

        val filtered = found.filter {
            it.groups[1]?.let { 
                DateConverter.stringToDate(it.value).time >= dateStart!!.time
            } ?: false
        }

        // One qualifying match is enough. The start and end checks may each be met by a different
        // entry, so a file with dates before and after the range passes both.
        if(filtered.count() > 0)
        {
            returnValue = true
        }
        
        return returnValue
    }

    private fun checkForEndDateIncluded(file: File): Boolean
    {
        var returnValue = false

        var dateRegex = Regex(Definitions.dateRegexPattern)

        val found = dateRegex.findAll(file.readText(), 0)

        val filtered = found.filter {
            it.groups[1]?.let {
                DateConverter.stringToDate(it.value).time <= dateEnd!!.time
            } ?: false
        }

        if(filtered.count() > 0)
        {
            returnValue = true
        }

        return returnValue
    }

    private fun checkForStartSequenceIncluded(file: File): Boolean
    {
        var returnValue = false

        // Group 1 of each sequence match holds the number. With bounds 5 to 10, a file with
        // sequences 2 and 20 passes: 20 meets the start and 2 meets the end.
        var sequenceRegex = Regex(Definitions.sequenceRegexPattern)

        val found = sequenceRegex.findAll(file.readText(), 0)

        val filtered = found.filter {
            it.groups[1]?.let{
                // parseInt throws NumberFormatException if the captured text is not a plain
                // decimal integer.
                Integer.parseInt(it.value) >= sequenceStart!!
            } ?: kotlin.run {
                false
            }
        }

        if(filtered.count() > 0)
        {
            returnValue = true
        }

        return returnValue
    }

    private fun checkForEndSequenceIncluded(file: File): Boolean
    {
        var returnValue = false

        var sequenceRegex = Regex(Definitions.sequenceRegexPattern)

        val found = sequenceRegex.findAll(file.readText(), 0)

        val filtered = found.filter {
            it.groups[1]?.let {
                // The bound is inclusive: a match equal to sequenceEnd counts.
                sequenceEnd!! >= Integer.parseInt(it.value)
            } ?: kotlin.run {
                false
            }
        }

        if(filtered.count() > 0)
        {
            returnValue = true
        }

        return returnValue
    }
}
