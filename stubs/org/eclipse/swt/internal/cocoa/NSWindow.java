/*
 * Stand-in for org.eclipse.swt.internal.cocoa.NSWindow, which only the macOS SWT jar holds.
 * It keeps the two window settings the program sets; no native window is behind it. The
 * program reaches it only when SWT.getPlatform() is "cocoa".
 */
package org.eclipse.swt.internal.cocoa;

public class NSWindow extends NSObject {
	public long collectionBehavior;
	public boolean showsResizeIndicator = true;

	public NSWindow() {
	}

	/**
	 * Only stores the value, unlike SWT, which passes it to the native window.
	 */
	public void setCollectionBehavior(long behavior) {
		collectionBehavior = behavior;
	}

	public void setShowsResizeIndicator(boolean show) {
		showsResizeIndicator = show;
	}
}
