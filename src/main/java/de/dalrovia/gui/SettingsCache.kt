/*
 * Holds in memory two settings, loaded from Settings on first access, and updates each one when
 * Settings.save reports a change to its id.
 */
package de.dalrovia.gui

object SettingsCache
{
    var PATH_TO_LOCAL_FILES: String = Settings.loadAsString(Definitions.PreferencesID_pathToLocalFiles, Definitions.pathToLocalFiles)
    var CERTIFICATE_CRL_CHECK: Boolean = Settings.loadAsBoolean(Definitions.PreferencesID_CertificateCRLCheck, true)

    // Ids other than the local files path are ignored.
    fun onSettingChanged(id: String, newValue: String)
    {
        if(id == Definitions.PreferencesID_pathToLocalFiles)
            PATH_TO_LOCAL_FILES = newValue
    }

    fun onSettingChanged(id: String, newValue: Boolean)
    {
        if(id == Definitions.PreferencesID_CertificateCRLCheck)
            CERTIFICATE_CRL_CHECK = newValue
    }
}
