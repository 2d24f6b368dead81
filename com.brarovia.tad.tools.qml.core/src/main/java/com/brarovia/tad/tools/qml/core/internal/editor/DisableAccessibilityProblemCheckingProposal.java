package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerManager;
import com.brarovia.tad.tools.qml.core.internal.preferences.ProblemSeveritiesConfigurationBlock;

import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Quick-fix proposal that leaves the document unchanged and instead turns off the
 * missing-accessibility-property check through the plug-in preference store.
 */
public class DisableAccessibilityProblemCheckingProposal implements
		ICompletionProposal {

	public DisableAccessibilityProblemCheckingProposal() {
	}

	/**
	 * Applies the completion proposal to the given document.
	 * 
	 * @param document the document to which to apply the proposal
	 */
	public void apply(IDocument document) {
		// Setting this key to "ignore" is what suppresses the problem. The document argument is
		// never touched.
		QMLCorePlugin
				.getDefault()
				.getPreferenceStore()
				.setValue(
						"com.brarovia.tad.tools.qml.core.semantic.problem.no.accessibility",
						ProblemSeveritiesConfigurationBlock.IGNORE);
		
		// The reload runs after the preference write so reindexing picks up the new setting. Off
		// the UI thread, Display.getCurrent() is null, and SWT then runs the reload without a busy
		// cursor.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			public void run() {
				FileIndexerManager.INSTANCE.forceIndexerReload();
			}
			
		});
	}

	/**
	 * Returns the currently valid selection, relative to the document the
	 * proposal is applied to. In other words, this is the new selection after
	 * {@link #apply(IDocument)} has been called.</p> <p>The value returned by
	 * this method is only valid during a call to {@link #apply(IDocument)} and
	 * needs not be correct before or after the call.</p>
	 * 
	 * @param document the document to which to apply the proposal
	 * @return a region describing the current selection after the application
	 *         of the proposal
	 */
	public Point getSelection(IDocument document) {
		// Null keeps the editor's current selection, which fits because apply does not edit the
		// text.
		return null;
	}

	/**
	 * Returns additional information on the proposal. The additional information
	 * will be presented to the user as the completion proposal has been
	 * selected.
	 * 
	 * @return the additional information or <code>null</code>
	 */
	public String getAdditionalProposalInfo() {
		StringBuffer sb = new StringBuffer();
		// The hover stylesheet is used so this info popup is styled like QML hovers.
		HTMLPrinter.insertPageProlog(sb, 0, QMLDocumentHover.STYLESHEET);
		sb
				.append("Disable checking of missing accessibility property so that no more annotation is shown on the ruler column.<br/><br/>"
						+ "To enable missing accessibility property again, select Window > Preferences > BlackBerry > QML Editor > Errors/Warnings > QML Objects > Component does not have any property set for accessibility.");
		return sb.toString();
	}

	/**
	 * Returns the string to be displayed in the completion proposal popup.
	 * 
	 * @return the string to be displayed
	 */
	public String getDisplayString() {
		// Label shown in the proposal list. The additional info text tells the user where to turn
		// the check back on.
		return "Disable accessibility check";
	}

	/**
	 * Returns the image to be displayed in the completion proposal popup.
	 * 
	 * @return the image to be displayed or <code>null</code> if no image is
	 *         desired
	 */
	public Image getImage() {
		return QMLCorePlugin
				.getImage("icons/disable_accessibility_checking.png");
	}

	/**
	 * Returns the context information associated with this completion proposal.
	 * 
	 * @return the context information or <code>null</code> if no context
	 *         information is available
	 */
	public IContextInformation getContextInformation() {
		return null;
	}

}
