/*
 * NSObject subclass with no behaviour of its own, built empty or from an id passed to NSObject.
 */
package de.talterex.pruefsoftware.cocoa;

import org.eclipse.swt.internal.cocoa.NSObject;

public class SWTCocoaEnhancerDelegate extends NSObject {
	public SWTCocoaEnhancerDelegate() {
	}

	public SWTCocoaEnhancerDelegate(int id) {
		super(id);
	}
}
