/*
 * Tag names and static values of the DataSupplier element, which DataExporter writes into the XML;
 * clear() sets every value back to null.
 */
package de.talterex.pruefsoftware.exporter;

public class DataSupplierEntry {
    public static final String DATASUPPLIER = "DataSupplier";
    public static final String NAME = "Name";
    public static final String LOCATION = "Location";
    public static final String COMMENT = "Comment";
    
    public static String Name;
    public static String Location;
    public static String Comment;
    
    public static void clear() {
    	Name = Location = Comment = null;
    }
}
