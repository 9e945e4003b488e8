/*
 * Contract for an exporter: one call to export() performs the whole export.
 */
package de.talterex.pruefsoftware.exporter;

public interface ExporterInterface {
	void export();
}
