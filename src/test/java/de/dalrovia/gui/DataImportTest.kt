/*
 * Tests the duplicate check, which finds a file by its content even under another name, and the
 * import, which picks the next free bracketed number when the target name is taken.
 */
package de.dalrovia.gui

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DataImportTest {

    /**
     * JUnit gives each test a fresh temporary folder.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun aFileIsADuplicateOnlyInTheFolderThatHoldsItsContent() {
        val file = File(dir, "data.xml").apply { writeText("<data/>") }
        val holding = File(dir, "holding").apply { mkdirs() }
        File(holding, "other name.xml").writeText("<data/>")
        val empty = File(dir, "empty").apply { mkdirs() }
        // Same content under another name makes it a duplicate in that folder, but not in the
        // empty one.
        assertTrue(DuplicateDataCheck.checkDirectoryForFileAlreadyExisting(holding, file))
        assertFalse(DuplicateDataCheck.checkDirectoryForFileAlreadyExisting(empty, file))
    }

    @Test
    fun aTakenNameGetsTheNextFreeNumber() {
        val from = File(dir, "data.xml").apply { writeText("new") }
        val target = File(dir, "target").apply { mkdirs() }
        File(target, "data.xml").writeText("old")
        File(target, "data(1).xml").writeText("older")
        // data.xml and data(1).xml are taken, so the import goes to data(2).xml and that file
        // holds the new content.
        assertEquals(File(target, "data(2).xml"), DataImport().importFile(from, File(target, "data.xml")))
        assertEquals("new", File(target, "data(2).xml").readText())
    }
}
