/*
 * Reads version, revision, hash and build time from a properties stream into public static fields
 * that the About window displays. read() must run first; until then, and for keys the stream
 * lacks, the fields hold empty strings, and a failed load leaves them unchanged.
 */
package de.talterex.pruefsoftware.importer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SoftwareInformationImporter extends Importer {
	
	 /** the imported information */
	public static String version = new String();
	public static String revision = new String();
	public static String hash = new String();
	public static String build_time = new String();
	
	public SoftwareInformationImporter(InputStream inputStream) {
		super(inputStream);
    }

	/**
     * Read file and filter relevant information
     */
	public void read() {
		Properties prop = new Properties();
	    
	    try {
	    	prop.load(inputStreamReader);
	    	version = prop.getProperty("version", "");
	    	revision = prop.getProperty("revision", "");
	    	hash = prop.getProperty("hash", "");
	    	build_time = prop.getProperty("buildtime", "");
	    	
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    }
	}
}
