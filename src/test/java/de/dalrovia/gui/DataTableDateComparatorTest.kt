/*
 * Checks that the comparator orders data files by the date of their first entry, not their last.
 */
package de.dalrovia.gui

import de.talterex.pruefsoftware.TestDataFiles
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DataTableDateComparatorTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun ordersFilesByTheDateOfTheirFirstEntry() {
        // a.xml starts on 01.01.2021, b.xml on 31.12.2020 but ends later
        val a = File(dir, "a.xml")
        val b = File(dir, "b.xml")
        TestDataFiles.write(a, "1234.56789.0", null, 1, arrayOf("1,00"), arrayOf("0800000210101"), null, null)
        TestDataFiles.write(b, "1234.56789.0", null, 1, arrayOf("1,00", "1,00"), arrayOf("2300000201231", "0900000210101"), null, null)
        // The expected order b, a shows that only the first entry counts, although b ends later.
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(DataTableDateComparator()))
    }
}
