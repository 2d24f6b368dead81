/*
 * Resolves the name at the hover offset to a model element and has HoverInfoBuilder build the
 * hover input from it. getHoverInfo2 does the lookup inside the editor's model context, trying the
 * detailed semantic info first and the element semantics second. getHoverInfo keeps only the HTML
 * of a browser input. Hover controls come from HoverControlCreator, which hands over to
 * PresenterControlCreator once a hover takes the focus. Both creators use the browser control when
 * the shell supports one and otherwise fall back to a plain DefaultInformationControl.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.concurrent.Callable;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.internal.text.html.BrowserInformationControlInput;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Shows the description and documentation of the model element a name refers to.
 */
public class QMLDocumentHover extends DefaultQMLEditorHover {

	/**
	 * The style sheet of the documentation pages shown in hovers and proposal information.
	 */
	public static final String STYLESHEET = "html { font-family: sans-serif; font-size: 9pt; }" //$NON-NLS-1$
			+ " body { margin: 2px; overflow: auto; }" //$NON-NLS-1$
			+ " p { margin-top: 0; margin-bottom: 4px; }" //$NON-NLS-1$
			+ " code, pre { font-family: monospace; }" //$NON-NLS-1$
			+ " a { color: #0065ac; }"; //$NON-NLS-1$

	/**
	 * Made on the first request and reused afterwards.
	 */
	private IInformationControlCreator hoverControlCreator;

	@Override
	public String getID() {
		return QMLCorePlugin.ID_QML_DOCUMENT_HOVER;
	}

	@Override
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		// Any result other than a browser input, including null, gives null.
		Object info = getHoverInfo2(textViewer, hoverRegion);
		return info instanceof BrowserInformationControlInput ? ((BrowserInformationControlInput) info).getHtml() : null;
	}

	/**
	 * Null unless the region starts on a name resolved to a model element.
	 */
	@Override
	public Object getHoverInfo2(ITextViewer textViewer, final IRegion hoverRegion) {
		// Without a model context for the viewer there is nothing to resolve.
		final IQMLModelContext context = QMLEditor.getContextFor(textViewer);
		if (context == null) {
			return null;
		}
		// The lookup runs as a callable passed to the context's readInSyncAccess, whose return
		// value becomes the hover info.
		return context.readInSyncAccess(new Callable<Object>() {
			@Override
			public Object call() {
				ASTQML qml = context.getCompilationUnit();
				ISemanticAnalyzes semantics = context.getSemanticAnalyzes();
				// If either the compilation unit or the semantic analysis is missing, there is no
				// hover.
				if (qml == null || semantics == null) {
					return null;
				}
				// Only the start offset of the region is used; its length plays no part.
				ASTElement element = ASTUtils.getElementAtIndex(qml, hoverRegion.getOffset());
				if (!(element instanceof ASTName)) {
					return null;
				}
				// Detailed semantic info is only asked of a QMLSemantics; for any other analysis
				// it stays null.
				SemanticInfo semanticInfo = semantics instanceof QMLSemantics ? ((QMLSemantics) semantics)
						.getSemanticInfo((ASTName) element) : null;
				IAtomInfo atomInfo = semanticInfo != null ? semanticInfo.getModelElementInfo() : null;
				// When the detailed info has no model element, the element semantics of the
				// analysis are the second source.
				if (atomInfo == null) {
					ISemanticAnalyzes.IElementSemantics elementSemantics = semantics.getElementSemantics(element);
					atomInfo = elementSemantics != null ? elementSemantics.getModelElementInfo() : null;
				}
				// Both values may still be null here; they are passed on as they are.
				return HoverInfoBuilder.resolve(context, semanticInfo, atomInfo);
			}
		});
	}

	@Override
	public IInformationControlCreator getHoverControlCreator() {
		// The presenter gets the editor's site, or null when there is no editor. The false
		// argument marks this as an editor hover rather than proposal information, so the status
		// line shows the tooltip affordance text.
		if (hoverControlCreator == null) {
			hoverControlCreator = new HoverControlCreator(new PresenterControlCreator(getEditor() != null ? getEditor()
					.getSite() : null), false);
		}
		return hoverControlCreator;
	}

	/**
	 * Creates the focused, resizable controls with a tool bar.
	 */
	public static class PresenterControlCreator extends AbstractReusableInformationControlCreator {

		/**
		 * @param site the site of the part the control is shown for; the control does not depend
		 *            on it
		 */
		public PresenterControlCreator(IWorkbenchSite site) {
		}

		@Override
		protected IInformationControl doCreateInformationControl(Shell parent) {
			// With a browser, the focused control gets a flat tool bar for the open action;
			// otherwise a resizable default control is used.
			if (QMLBrowserControl.isAvailable(parent)) {
				return new QMLBrowserControl(parent, new ToolBarManager(SWT.FLAT));
			}
			return new DefaultInformationControl(parent, true);
		}
	}

	/**
	 * Creates the hover controls, which turn into the presenter's controls when they get the focus.
	 */
	public static class HoverControlCreator extends AbstractReusableInformationControlCreator {

		/**
		 * Supplies the control that replaces a hover once it gets the focus.
		 */
		private final IInformationControlCreator presenterControlCreator;
		private final boolean proposalInfo;

		/**
		 * @param proposalInfo true for the additional information of completion proposals
		 */
		public HoverControlCreator(IInformationControlCreator presenterControlCreator, boolean proposalInfo) {
			this.presenterControlCreator = presenterControlCreator;
			this.proposalInfo = proposalInfo;
		}

		private String getStatusText() {
			// Proposal information tells how to focus it from the proposal table; a hover shows
			// the editors' tooltip affordance text.
			return proposalInfo ? "Press 'Tab' from proposal table or click for focus" //$NON-NLS-1$
					: EditorsUI.getTooltipAffordanceString();
		}

		@Override
		protected IInformationControl doCreateInformationControl(Shell parent) {
			if (QMLBrowserControl.isAvailable(parent)) {
				// Both control kinds return the presenter creator, which is how a focused hover is
				// exchanged for a presenter control.
				return new QMLBrowserControl(parent, getStatusText()) {
					@Override
					public IInformationControlCreator getInformationPresenterControlCreator() {
						return presenterControlCreator;
					}
				};
			}
			return new DefaultInformationControl(parent, getStatusText()) {
				@Override
				public IInformationControlCreator getInformationPresenterControlCreator() {
					return presenterControlCreator;
				}
			};
		}

		@Override
		public boolean canReuse(IInformationControl control) {
			// A control the superclass will not reuse is created anew; a reused one gets its
			// status text set again.
			if (!super.canReuse(control)) {
				return false;
			}
			if (control instanceof IInformationControlExtension4) {
				((IInformationControlExtension4) control).setStatusText(getStatusText());
			}
			return true;
		}
	}
}
