package de.talterex.pruefsoftware.utils;

import de.talterex.pruefsoftware.importer.DataEntry;

import java.util.Comparator;

/**
 * Orders entries by header number and then by SQN, and never returns 0, so entries with the same
 * SQN are all kept in a sorted collection.
 */
public class DataEntryComparator implements Comparator<DataEntry> {

	@Override
	public int compare(DataEntry d1, DataEntry d2) {
		// in different headers, ordering by header number is needed
		if (d1.getHeaderNumber() < d2.getHeaderNumber()) {
			return -1;
		} else if (d1.getHeaderNumber() > d2.getHeaderNumber()) {
			return 1;
		}

		// inside the same header, duplicate SQNs have to be kept in the
		// original file order, so duplicates will be handled properly; not
		// that this will ever be needed...
		if (d1.getSqn() < d2.getSqn()) {
			return -1;
		}
		// Equal SQNs yield 1, so the order between duplicates depends on insertion order.
		return 1;
	}
}
