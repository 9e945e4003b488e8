/*
 * Copies a file to a target path and, when that path is taken, to the first free numbered variant
 * of it. After the copy, a file without the fiscal extension that reads as a CA certificate is
 * also handed to CertificateManager. importFile drives this flow, and
 * getClosestNonExistingFilename supplies the fallback name.
 */
package de.dalrovia.gui

import de.dalrovia.validation.CertificateReader
import de.talterex.pruefsoftware.utils.CertificateManager
import java.io.File
import kotlin.io.FileAlreadyExistsException

open class DataImport(open var subDir: String = ""){

    fun importFile(from: File, importToDirectory: File): File{
        val returnValue = try {
            // Without the overwrite flag, copyTo throws FileAlreadyExistsException when the target
            // exists, and that exception selects the renamed copy below.
            from.copyTo(importToDirectory)
        } catch (e: FileAlreadyExistsException) {
            println("Could not copy due to file already exists, changing name to import")
            from.copyTo(getClosestNonExistingFilename(importToDirectory))
        }

        if (!returnValue.absolutePath.endsWith(Definitions.fiscalExtension)) {
            // Reading or adding the certificate may fail for any non-certificate file; the
            // exception is swallowed so the copied file is still returned.
            try {
                if (CertificateReader.isCACertificate(CertificateReader.readCertificate(returnValue.absolutePath))) {
                    CertificateManager.addCertificate(CertificateReader.readCertificate(returnValue.absolutePath))
                }
            } catch (e: Exception) {
            }
        }

        return returnValue
    }

    private fun getClosestNonExistingFilename(testFile: File): File{
        var fileToWriteTo: File
        var counter = 0
        var newFileName = testFile.absolutePath
        // the suffix is taken from the file's name only, so a name without one gets none
        val newFileSuffix = if (testFile.extension == "") "" else "." + testFile.extension
        newFileName = newFileName.removeSuffix(newFileSuffix)

        // Counting starts at 1 and stops at the first name not on disk; for "/d/a.cer" with
        // "/d/a(1).cer" present, the result is "/d/a(2).cer".
        do{
            counter++
            fileToWriteTo = File(newFileName + "(" + counter + ")" + newFileSuffix)
        }while (fileToWriteTo.exists())
        return fileToWriteTo
    }
}
