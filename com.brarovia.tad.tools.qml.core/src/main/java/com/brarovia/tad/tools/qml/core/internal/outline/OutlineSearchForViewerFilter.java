package com.brarovia.tad.tools.qml.core.internal.outline;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps the tree elements whose label contains the search text, ignoring case, and the elements
 * above them. The result of each element is cached until the viewer refreshes.
 */
public class OutlineSearchForViewerFilter extends ViewerFilter {

	/**
	 * A label provider whose text the filter matches.
	 */
	public interface IFilterableLabelProvider {

		String getFilterableLabel(Object object);
	}

	private final IQMLContentOutlinePage page;
	private final Map<Object, Boolean> cache = new HashMap<Object, Boolean>();
	private String searchFor = "";

	public OutlineSearchForViewerFilter(IQMLContentOutlinePage page) {
		this.page = page;
	}

	/**
	 * Filters by the new text; an empty text shows everything.
	 */
	public void setSearchFor(String searchFor) {
		this.searchFor = searchFor != null ? searchFor.trim().toLowerCase(Locale.ENGLISH) : "";
		clearCache();
		page.refreshTreeContent(true);
	}

	public void clearCache() {
		cache.clear();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchFor.isEmpty()) {
			return true;
		}
		StructuredViewer structuredViewer = (StructuredViewer) viewer;
		return matches(structuredViewer.getLabelProvider(), (ITreeContentProvider) structuredViewer.getContentProvider(), element);
	}

	private boolean matches(IBaseLabelProvider labelProvider, ITreeContentProvider contentProvider, Object element) {
		Boolean result = cache.get(element);
		if (result == null) {
			String label = labelProvider instanceof IFilterableLabelProvider
					? ((IFilterableLabelProvider) labelProvider).getFilterableLabel(element) : null;
			boolean match = label != null && label.toLowerCase(Locale.ENGLISH).contains(searchFor);
			for (Object child : contentProvider.getChildren(element)) {
				if (match) {
					break;
				}
				match = matches(labelProvider, contentProvider, child);
			}
			result = Boolean.valueOf(match);
			cache.put(element, result);
		}
		return result.booleanValue();
	}
}
