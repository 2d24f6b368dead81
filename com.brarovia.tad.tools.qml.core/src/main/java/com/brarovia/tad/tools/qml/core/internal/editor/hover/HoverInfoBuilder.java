package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.ModelDisplayUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IIndex;
import org.eclipse.help.IIndexEntry;
import org.eclipse.help.ITopic;

/**
 * Builds the hover and proposal information of a model element: its description, and the help
 * topic documenting it when the help index has one of its documentation keywords.
 */
public class HoverInfoBuilder {

	private static Map<String, String> keywordHrefs;

	public static Object resolve(IQMLModelContext context, IAtomInfo atomInfo) {
		return resolve(context, null, atomInfo);
	}

	/**
	 * Returns a {@link QMLDocBrowserInformationControlInput}, or null without atomInfo. The
	 * semantic info, when known, makes the documentation lookup more precise.
	 */
	static Object resolve(final IQMLModelContext context, final SemanticInfo semanticInfo, final IAtomInfo atomInfo) {
		if (atomInfo == null) {
			return null;
		}
		return context.readAccess(new Callable<Object>() {
			@Override
			public Object call() {
				StringBuilder sb = ModelDisplayUtil.createDocumentHoverStylesheetHeader();
				ModelDisplayUtil.createInfoText(sb, atomInfo);
				sb.append("</body></html>"); //$NON-NLS-1$
				String href = null;
				for (String keyword : QDocKeywordResolver.resolve(context, semanticInfo, atomInfo)) {
					if (keyword != null && (href = findHref(keyword)) != null) {
						break;
					}
				}
				return new QMLDocBrowserInformationControlInput(sb.toString(), href);
			}
		});
	}

	/**
	 * The help topic of the first index entry with the given keyword, or null.
	 */
	private static synchronized String findHref(String keyword) {
		if (keywordHrefs == null) {
			keywordHrefs = new HashMap<String, String>();
			IIndex index = HelpSystem.getIndex();
			if (index != null) {
				for (IIndexEntry entry : index.getEntries()) {
					ITopic[] topics = entry.getTopics();
					if (topics.length > 0 && !keywordHrefs.containsKey(entry.getKeyword())) {
						keywordHrefs.put(entry.getKeyword(), topics[0].getHref());
					}
				}
			}
		}
		return keywordHrefs.get(keyword);
	}
}
