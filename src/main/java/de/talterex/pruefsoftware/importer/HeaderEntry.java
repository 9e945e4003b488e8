/*
 * Holds the header values of one data file, filled by DataImporter.getHeaderEntry; the constants
 * are the XML element names it matches, and the end tag of HEADER stops that parse.
 */
package de.talterex.pruefsoftware.importer;

public class HeaderEntry {
	// Tags
    public static final String HEADER = "header";
    public static final String ID = "id";
    public static final String VERSION = "version";
    public static final String SWHASH = "swhash";
    /**
     * The value under this tag is compared with the previous file's lastHash when several data
     * files are imported together.
     */
    public static final String PHASH = "pHash";
    
	private String device_id;
	private String software_version; 		// version of the vdai software
    private String software_swhash; 		// the hash of the vdai software
    private String pHash;
	
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public String getSoftware_version() {
		return software_version;
	}
	public void setSoftware_version(String software_version) {
		this.software_version = software_version;
	}
	public String getSoftware_swhash() {
		return software_swhash;
	}
	public void setSoftware_swhash(String software_swhash) {
		this.software_swhash = software_swhash;
	}
	public String getPreviousEntryHash() {
		return pHash;
	}
	public void setPreviousEntryHash(String previousEntryHash) {
		pHash = previousEntryHash;
	}
	
}
