/*
 * Holds shared constants for the GUI package: the settings file name and its default content,
 * folder names, date patterns, icon resource paths and regular expressions for registration
 * numbers, plus a few computed values. Some constants are built from others through string
 * templates, so changing registrationNumberSplittingSymbol also changes registrationNumberPattern
 * and expectedRegistrationNumberPattern.
 */
package de.dalrovia.gui

import javax.swing.filechooser.FileSystemView

import org.eclipse.swt.graphics.RGB

object Definitions {
    const val EnumerationSymbol = "-  "
    const val nameOfSettingsFile = "Settings.xml"
    const val registrationNumberSplittingSymbol = "."
    /**
     * Laid out in the Java properties XML format, with one empty entry whose key is the same text
     * as PreferencesID_pathToLocalFiles.
     */
    const val defaultSettingsFileContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
            "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n" +
            "<properties>\n" +
            "<comment>storing settings to xml</comment>\n" +
            "<entry key=\"pathToLocalFiles\"></entry>\n" +
            "</properties>\n"
    const val PreferencesID_pathToLocalFiles = "pathToLocalFiles"
    const val fiskalDataSubdir = "Fiskaldaten"
    const val certificateDataSubdir = "Zertifikate"
    const val unknownCertificatesDirectory = "Unbekannte Zertifikate"
    /**
     * SimpleDateFormat pattern that DateTimePickerListener uses for the picked value: day, month
     * and four-digit year separated by dots, then 24-hour time with seconds.
     */
    const val stringFormat = "dd.MM.yyyy HH:mm:ss"
    /**
     * Read as a SimpleDateFormat pattern, this puts the time before a two-digit-year date with no
     * separators, and S stands for milliseconds.
     */
    const val fiskalFormat = "HHmmssSyyMMdd"
    const val PreferencesID_CertificateCRLCheck = "certificateCRLCheck"
    const val certificateExtensionDER = ".der"
    const val certificateExtensionPEM = ".pem"
    const val fiscalExtension = ".xml"
    /**
     * Each icon comes as a pair: the _sub150 constant names the 1x image and the _super150
     * constant the 2x image, both as absolute resource paths.
     */
    const val datePickerIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_date_range_black_18dp_1x.png"
    const val datePickerIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_date_range_black_18dp_2x.png"
    const val infoIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_info_black_18dp_1x.png"
    const val infoIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_info_black_18dp_2x.png"
    const val fiskalIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_description_black_18dp_1x.png"
    const val fiskalIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_description_black_18dp_2x.png"
    const val certificateIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_class_black_18dp_1x.png"
    const val certificateIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_class_black_18dp_2x.png"
    const val openDirectoryIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_folder_open_black_18dp_1x.png"
    const val openDirectoryIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_folder_open_black_18dp_2x.png"
    const val refreshIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_refresh_black_18dp_1x.png"
    const val refreshIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_refresh_black_18dp_2x.png"
    const val resetIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_clear_black_18dp_1x.png"
    const val resetIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_clear_black_18dp_2x.png"
    const val importDirectoryIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_library_books_black_18dp_1x.png"
    const val importDirectoryIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_library_books_black_18dp_2x.png"
    const val addFileIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_add_black_18dp_1x.png"
    const val addFileIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_add_black_18dp_2x.png"
    const val removeFileIconPath_sub150 = "/de/dalrovia/gui/resources/images/ic_remove_black_18dp_1x.png"
    const val removeFileIconPath_super150 = "/de/dalrovia/gui/resources/images/ic_remove_black_18dp_2x.png"

    /**
     * Passed to MessageDigest.getInstance in DuplicateDataCheck, which renders each 16-byte digest
     * as hex text.
     */
    const val fileCompareAlgorithm = "MD5"
    /**
     * Group 1 captures the digits of a double-quoted date attribute, so date="42" yields 42;
     * sequenceRegexPattern does the same for sqn.
     */
    const val dateRegexPattern = "date=\"(\\d+)\""
    const val sequenceRegexPattern = "sqn=\"(\\d+)\""
    /**
     * The inserted backslash makes the splitting dot literal, so the pattern becomes
     * ^\d{4}\.\d{5}\.\d$ and matches input such as 1234.56789.0 but not 1234x56789x0.
     */
    const val registrationNumberPattern = "^\\d{4}${"\\"}$registrationNumberSplittingSymbol\\d{5}${"\\"}${registrationNumberSplittingSymbol}\\d$"
    /**
     * Character class holding dot, hyphen, underscore and space, each escaped.
     */
    const val registrationNumberInPathSplittingPattern = "[${"\\"}.${"\\"}-${"\\"}_ ]"
    /**
     * Same shape as registrationNumberPattern, but each separator may independently be any of
     * those four characters, so 1234-56789_0 also matches.
     */
    const val registrationNumberFromPathPattern = "^\\d{4}$registrationNumberInPathSplittingPattern\\d{5}$registrationNumberInPathSplittingPattern\\d$"
    /**
     * Mirrors registrationNumberPattern with an x for each digit.
     */
    const val expectedRegistrationNumberPattern = "xxxx${registrationNumberSplittingSymbol}xxxxx${registrationNumberSplittingSymbol}x"

    fun getRegistrationNumberPattern() = registrationNumberPattern
    fun getExpectedRegistrationNumberPattern() = expectedRegistrationNumberPattern

    val invalidEntryColor get() = RGB(233, 150, 122)
    /**
     * Recomputed on every read as the absolute path of the home directory from the Swing file
     * system view.
     */
    val pathToLocalFiles: String get() = FileSystemView.getFileSystemView().homeDirectory.absolutePath
    /**
     * Six fixed 64-character lowercase hex strings; each call builds them anew and returns a copy
     * typed as read-only List.
     */
    fun getRootCertificateHashList() : List<String> {
        val returnValue = mutableListOf(
                "76489c69b5056abf0bcb83308c5cfd07d160519e780f740d042cd1d86c27968f",
                "e6dc3f6b7cd10c97f89f45e48c1bcc1ef08b90f058ea5ef9f772a1c97478050e",
                "b0629b0f2762cfaa92a1328d63d05d74e73e1861292a4f63752413ca9041971b",
                "65b78212f1bc987900d42bd443dab7f0cd316863be7e95903af40e6bbce74e3b",
                "e2c14e70164f414c014a30f038f97c4e8a1372881dbab192e9e3b01be7b2cc94",
                "18758dcf15b6b055d1ae0788c83c1bc4da6ba9471b8825ffbd0bd0b3c2fbae8c"
        )
        return returnValue.toList()
    }

}
