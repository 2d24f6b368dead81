/*
 * Produces AST-based completion proposals for the QML editor. A request takes the identifier
 * prefix before the caret, then works under the model context's read access and only when model
 * info exists. There CodeCompletion collects raw proposals for the compilation unit, guided by a
 * clue from getCompletionClue, and ASTAssistHandler turns them into JFace proposals.
 * getCompletionClue inspects the element just before the caret to decide whether an object, a
 * block or nothing in particular is expected. The remaining interface methods supply no context
 * information and no auto-activation characters.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.codecomp.CodeCompletion;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;

/**
 * QML AST Auto completion assist
 *
 */
@SuppressWarnings("restriction")
public final class ASTAssistProcessor implements IQMLContentAssistProcessor {

	/**
	 * Icons for the proposal kinds; each constant loads its image once, when the enum class is
	 * initialised, so QMLCorePlugin has to be able to serve images by then.
	 */
	protected enum AssistImage {

		CA_OBJECT("icons/ca-object.png"),
		CA_PROPERTY("icons/ca-property.png"),
		CA_RO_PROPERTY("icons/ca-ro-property.png"),
		CA_FUNCTION("icons/ca-function.png"),
		CA_KEYWORD("icons/ca-keyword.png"),
		CA_ENUM("icons/ca-enum.png"),
		CA_VAR("icons/ca-var.png"),
		CA_ASSET_IMAGE("icons/ca-image.png"),
		CA_ASSET_QML("icons/qml-file.png");

		private Image assistImage;

		private AssistImage(String path) {
			this.assistImage = QMLCorePlugin.getImage(path);
		}

		public Image getImage() {
			return assistImage;
		}
	}

	private static final IContextInformation[] NO_CONTEXTS = new IContextInformation[0];
	private static final String PROCESSOR_NAME = "QML AST";

	public ASTAssistProcessor() {
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {
		final IDocument document = viewer.getDocument();
		final String prefix = lastIdentifierPrefix(document, offset);
		final List<ICodeCompletionProposal> astProposals = new ArrayList<ICodeCompletionProposal>();

		final IQMLModelContext context = QMLEditor.getContextFor(viewer);
		// A one-slot array lets the anonymous Runnable hand its result back out; it stays null
		// when there is no model context or no model info, which yields an empty result.
		final ICompletionProposal[][] proposals = new ICompletionProposal[1][];

		if (context != null) {
			context.readInSyncAccess(new Runnable() {

				@Override
				public void run() {
					if (context.getModelInfo() != null) {
						// The clue is computed inside the same read access, so it sees the same
						// AST as the completion resolution.
						CodeCompletion.resolveCodeCompletion(astProposals, context.getCompilationUnit(), offset,
								getCompletionClue(context, offset));
						ASTAssistHandler handler = new ASTAssistHandler(viewer, document, context, offset, prefix);
						handler.handle(astProposals);
						proposals[0] = handler.getProposals();
					}
				}
			});
		}

		return (proposals[0] != null) ? proposals[0] : new ICompletionProposal[0];
	}

	/**
	 * Returns the text from the start of the identifier that ends at offset up to offset; for a
	 * caret after 'width: par' it returns 'par'. The scan stops at the first non-identifier
	 * character or at the document start, so a caret right after whitespace yields an empty
	 * string. A BadLocationException prints its trace and also yields an empty string.
	 */
	public static String lastIdentifierPrefix(IDocument document, int offset) {
		try {
			int start = offset;
			// scan back over the identifier characters before the offset
			while (start > 0 && Character.isJavaIdentifierPart(document.getChar(start - 1))) {
				start--;
			}
			if (start > 0 && Character.isJavaIdentifierStart(document.getChar(start - 1))) {
				start--;
			}
			return document.get(start, offset - start);
		}
		catch (BadLocationException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return NO_CONTEXTS;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	@Override
	public String getName() {
		return PROCESSOR_NAME;
	}

	/**
	 * Determines the completion context based name resolution.
	 *
	 * @param context
	 * @param offset
	 * @return CompletionClue
	 */
	public static CodeCompletion.CompletionClue getCompletionClue(final IQMLModelContext context, final int offset) {
		// Finds the nearest element before the caret, skipping whitespace.
		ASTElement elementBefore = ASTUtils.getElementBeforeIndexIgnoreSpace(context.getCompilationUnit(), offset);
		if (elementBefore instanceof ASTName) {
			// If that element is a name that is the value of the preceding named value, the named
			// value is examined instead, so the property is judged rather than its value.
			ASTElement previous = ASTUtils
					.getElementBeforeIndexIgnoreSpace(context.getCompilationUnit(), elementBefore.getStartCharIndex());
			if (previous instanceof ASTQMLNamedValue && elementBefore.equals(((ASTQMLNamedValue) previous).getValue())) {
				elementBefore = previous;
			}
		}
		if (elementBefore instanceof ASTQMLNamedValue) {
			IAtomInfo elementInfo = context.getSemanticAnalyzes().getElementSemantics(elementBefore).getModelElementInfo();
			// Because && binds tighter than ||, NEEDS_OBJECT is chosen for a component, or for a
			// property whose types include at least one non-abstract component. A signal gives
			// NEEDS_BLOCK, and every other case, including a named value with other semantics,
			// falls through to NO_CLUE.
			if (elementInfo instanceof IComponentInfo || elementInfo instanceof IPropertyInfo && hasNonAbstractObjectBase((IPropertyInfo) elementInfo)) {
				return CodeCompletion.CompletionClue.NEEDS_OBJECT;
			} else if (elementInfo instanceof ISignalInfo) {
				return CodeCompletion.CompletionClue.NEEDS_BLOCK;
			}
		}
		return CodeCompletion.CompletionClue.NO_CLUE;
	}

	/**
	 * Returns true if one of the types of the given property info
	 * has non-abstract component info.
	 *
	 * @param pi
	 * @return boolean
	 */
	private static boolean hasNonAbstractObjectBase(IPropertyInfo pi) {
		// Returns on the first type with a non-null, non-abstract component; an empty type list
		// gives false.
		for (ITypeInfo tInfo : pi.getTypeInfo().getTypeInfoList()) {
			IComponentInfo cInfo = tInfo.getComponentInfoOrNull();
			if (cInfo != null && !cInfo.isAbstract()) {
				return true;
			}
		}
		return false;
	}

}
