/*
 * Stand-in for org.eclipse.swt.internal.cocoa.NSObject, which only the macOS SWT jar holds.
 * It keeps the native object id and does nothing else; the program reaches it only when
 * SWT.getPlatform() is "cocoa", which never happens on this Linux build.
 */
package org.eclipse.swt.internal.cocoa;

public class NSObject {
	public long id;

	public NSObject() {
	}

	public NSObject(long id) {
		this.id = id;
	}
}
