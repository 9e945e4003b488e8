/*
 * Reads and writes key-value settings in an XML properties file, creating it from default content
 * on first use. Every save and load reopens and reparses the whole file. Each save then forwards
 * the value to SettingsCache, so the cached fields follow the file.
 */
package de.dalrovia.gui

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

import kotlin.jvm.JvmStatic

object Settings
{
    // File("").absolutePath resolves to the current working directory.
    private val settingsPath = File("").absolutePath + File.separator + Definitions.nameOfSettingsFile

    fun save(id: String, value: String)
    {
        createSettingsFileInCaseItDoesNotExist()

        val settingProps = Properties()
        // Loading first keeps all other keys when the file is rewritten.
        settingProps.loadFromXML(FileInputStream(settingsPath))
        settingProps.setProperty(id, value)
        // use closes the output stream after writing.
        FileOutputStream(settingsPath).use { settingProps.storeToXML(it, "storing settings to xml") }

        SettingsCache.onSettingChanged(id, value)
    }


    fun save(id: String, value: Boolean)
    {
        createSettingsFileInCaseItDoesNotExist()

        val settingProps = Properties()
        settingProps.loadFromXML(FileInputStream(settingsPath))

        if(value) {
            settingProps.setProperty(id, "true")
        } else {
            settingProps.setProperty(id, "false")
        }

        FileOutputStream(settingsPath).use { settingProps.storeToXML(it, "storing settings to xml") }

        SettingsCache.onSettingChanged(id, value)
    }


    @JvmStatic
    fun loadAsString(id: String, default: String = ""): String
    {
        createSettingsFileInCaseItDoesNotExist()
        var returnValue = default

        val settingProps = Properties()
        settingProps.loadFromXML(FileInputStream(settingsPath))

        if(settingProps.containsKey(id)) {
            returnValue = settingProps.getProperty(id)
        }

        return returnValue
    }


    @JvmStatic
    fun loadAsBoolean(id: String, defaultValue: Boolean = true): Boolean
    {
        createSettingsFileInCaseItDoesNotExist()
        var returnValue = defaultValue

        // Any stored text other than "true", e.g. "yes", reads as false; a missing or empty value
        // keeps the default.
        val result = Settings.loadAsString(id)

        if(result != "") {
            returnValue = result == "true"
        }

        return returnValue
    }


    fun createSettingsFileInCaseItDoesNotExist() {
        val settingsFile = File(settingsPath)
        // An existing file is left untouched, even if it is empty.
        if(!settingsFile.exists()) {
            settingsFile.createNewFile()
            settingsFile.writeText(Definitions.defaultSettingsFileContent)
        }
    }
}
