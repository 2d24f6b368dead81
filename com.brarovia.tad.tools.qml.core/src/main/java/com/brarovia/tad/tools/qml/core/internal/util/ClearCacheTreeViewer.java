package com.brarovia.tad.tools.qml.core.internal.util;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Tree viewer that calls {@link #clearCache()} before each refresh and input change, so caches
 * kept beside the viewer, e.g. by its filters, follow the viewer's content.
 */
public class ClearCacheTreeViewer extends TreeViewer {

	public ClearCacheTreeViewer(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Drops the caches kept beside the viewer. Does nothing by default.
	 */
	protected void clearCache() {
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		clearCache();
		super.inputChanged(input, oldInput);
	}

	@Override
	protected void internalRefresh(Object element, boolean updateLabels) {
		clearCache();
		super.internalRefresh(element, updateLabels);
	}
}
