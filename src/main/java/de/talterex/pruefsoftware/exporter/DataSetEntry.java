/*
 * Element names for the XML root DataSet and its Version child.
 */
package de.talterex.pruefsoftware.exporter;

public class DataSetEntry {
    public static final String DATASET = "DataSet";
    public static final String VERSION = "Version";
}
