package de.talterex.pruefsoftware.importer;

import java.security.PublicKey;

/**
 * Static holder for the public key and signature algorithm of a machine.
 *
 */
public class MachineEntry {
	/**
	 * Static, so there is one key per process and every new assignment replaces the previous one
	 * for all users.
	 */
	public static PublicKey publicKey;
	public static String sigAlg;
}
