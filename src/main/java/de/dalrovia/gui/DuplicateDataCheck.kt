/*
 * Tells whether a file's content already occurs anywhere under a directory by comparing MD5
 * digests. Digests of every file under the last checked directory are cached in companion state
 * with that directory's absolute path, so later checks against the same directory skip rehashing
 * it.
 */
package de.dalrovia.gui

import java.io.File
import java.security.MessageDigest

class DuplicateDataCheck {

    companion object {
        // hashes of the files known to exist in currentReadDirectory
        private var listOfFileHashes = mutableListOf<String>()
        private var currentReadDirectory = ""

        fun getListOfFileHashes() = listOfFileHashes
        fun setListOfFileHashes(newValue: MutableList<String>) {
            listOfFileHashes = newValue
        }

        fun getCurrentReadDirectory() = currentReadDirectory
        fun setCurrentReadDirectory(newValue: String) {
            currentReadDirectory = newValue
        }

        /**
         * Returns false without hashing unless directoryToCheck is a directory and file is a
         * regular file.
         */
        fun checkDirectoryForFileAlreadyExisting(directoryToCheck: File, file: File) : Boolean {
            var returnValue = false
            if (!directoryToCheck.isDirectory
                    or !file.isFile
                    or file.isDirectory) return returnValue
            // the directory is only hashed again when a different one is checked
            if (currentReadDirectory != directoryToCheck.absolutePath) {
                listOfFileHashes.clear()
                directoryToCheck.walk().forEach {
                    if (it.isFile) {
                        val md = MessageDigest.getInstance(Definitions.fileCompareAlgorithm)
                        md.update(it.readBytes())
                        listOfFileHashes.add(byteArrayToString(md.digest()))
                    }
                }
            }
            currentReadDirectory = directoryToCheck.absolutePath
            val md = MessageDigest.getInstance(Definitions.fileCompareAlgorithm)
            md.update(file.readBytes())
            val fileHash = byteArrayToString(md.digest())
            returnValue = listOfFileHashes.contains(fileHash)
            // The checked file's digest is also kept, so checking the same file again against this
            // directory returns true.
            listOfFileHashes.add(fileHash)
            return returnValue
        }

        /**
         * Writes two uppercase hex digits per byte, so a byte of -1 becomes FF and an MD5 digest
         * yields 32 characters.
         */
        private fun byteArrayToString(data: ByteArray): String {
            var returnValue = ""
            for (b in data) {
                returnValue += String.format("%02X", b)
            }
            return returnValue
        }
    }
}
