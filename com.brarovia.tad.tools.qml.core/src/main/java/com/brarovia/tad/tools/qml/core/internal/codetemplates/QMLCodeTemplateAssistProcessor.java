/*
 * Supplies code-template completion proposals for the QML editor on top of the JFace template
 * processor. Both the context type and the template list come from QMLCodeTemplateRegistry. A
 * request first finds the identifier prefix before the caret and widens the replaced region over a
 * preceding '<'. It then asks the QML model, under its read access, whether the caret sits inside
 * a statement condition, and in that case it returns no proposals. Otherwise it keeps the
 * templates that validate and match, ranking them by whether a prefix was typed.
 */
package com.brarovia.tad.tools.qml.core.internal.codetemplates;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.codetemplates.QMLCodeTemplateRegistry;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.IQMLContentAssistProcessor;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLEditor;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("restriction")
public class QMLCodeTemplateAssistProcessor extends TemplateCompletionProcessor implements IQMLContentAssistProcessor {

	private static final String PROCESSOR_NAME = "QML Template";
	/**
	 * Set inside the read-access Runnable and read after it, so it carries the condition check out
	 * of the callback; it is reset to false at the start of each request so an earlier result
	 * cannot carry over.
	 */
	private boolean noProposal = false;

	@Override
	protected TemplateContextType getContextType(ITextViewer viewer, IRegion region) {
		return QMLCodeTemplateRegistry.getContextTypeRegistry().getContextType(QMLCorePlugin.ID_CODE_TEMPLATE_CONTEXT_TYPE);
	}

	@Override
	protected Image getImage(Template template) {
		return QMLCorePlugin.getImage("icons/ca-codetemplate.png");
	}

	@Override
	protected Template[] getTemplates(String contextTypeId) {
		// Ignores contextTypeId and returns every template in the shared store; filtering by
		// context happens later through Template.matches.
		return QMLCodeTemplateRegistry.getTemplateStore().getTemplates();
	}

	/**
	 * Overridden so that, for a non-empty prefix, only templates whose name starts with the prefix
	 * are proposed. No proposals are made inside the condition of a statement.
	 */
	@Override
    public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, int requestedOffset) {

		ITextSelection selection= (ITextSelection) viewer.getSelectionProvider().getSelection();
		// When the request comes at the start of the selection, the caret is treated as sitting
		// after the selected text, e.g. a selection at 10 with length 4 gives offset 14.
		int offset= (selection.getOffset() == requestedOffset ? selection.getOffset() + selection.getLength() : requestedOffset);
		String prefix= extractPrefix(viewer, offset);
		Region region= resolveRegion(viewer, offset, prefix);

		TemplateContext context= createContext(viewer, region);
		// With no template context there is nothing to propose, so an empty array is returned.
		if (context == null)
			return new ICompletionProposal[0];
		String prefixToCompare = prefix.toLowerCase();
		// name of the selection variables {line, word}_selection
		context.setVariable("selection", selection.getText()); //$NON-NLS-1$
		final IQMLModelContext modelContext = QMLEditor.getContextFor(viewer);
		noProposal = false;
		if (modelContext != null) {
			modelContext.readInSyncAccess(new Runnable() {
				@Override
				public void run() {
					// check if current position is at a block
					ASTElement element = ASTUtils.getElementAtIndex2(modelContext.getCompilationUnit(), offset);
					// A block owned by a statement is checked through that statement so that the
					// condition test below also covers it.
					if (element instanceof ASTBlock && element.getParent() instanceof ASTStatement) {
						element = element.getParent();
					}
					// getCondClue receives requestedOffset, not the adjusted offset; any non-zero
					// result suppresses every template proposal.
					noProposal = element instanceof ASTStatement
						&& ((ASTStatement) element).getCondClue(requestedOffset) != 0;
				}
			});
		}
		if (noProposal) {
			return new ICompletionProposal[0];
		}
		List<TemplateProposal> matches= new ArrayList<TemplateProposal>();
		Template[] templates= getTemplates(context.getContextType().getId());
		for (int i= 0; i < templates.length; i++) {
			Template template= templates[i];
			try {
				// Templates whose pattern does not validate against the context type are skipped,
				// so one bad template does not fail the whole request.
				context.getContextType().validate(template.getPattern());
			} catch (TemplateException e) {
				continue;
			}
			if (template.matches(prefix, context.getContextType().getId())) {
				// we want to display all the template proposals only if there is not current prefix
				if (prefixToCompare.isEmpty()) {
					matches.add((TemplateProposal)createProposal(template, context, region, 0));
				// otherwise list only those proposals whose template name starts with the prefix
				} else if (template.getName().toLowerCase().startsWith(prefixToCompare)) {
					// Relevance 90 ranks prefix matches above the relevance-0 proposals of the
					// empty-prefix case; the comparison is case-insensitive, so the prefix 'Rect'
					// matches a template named 'rectangle'.
					matches.add((TemplateProposal)createProposal(template, context, region, 90));
				}
			}
		}
		return matches.toArray(new ICompletionProposal[matches.size()]);
	}

	/**
	 * Builds the region a chosen template replaces: it starts prefix.length() characters before
	 * offset and grows by one to the left when the preceding character is '<'; for prefix 'Ite' at
	 * offset 20 with '<' at 16 the region becomes start 16, length 4. A BadLocationException
	 * leaves the region unextended.
	 */
	private Region resolveRegion(ITextViewer viewer, int offset, String prefix) {
		IDocument document= viewer.getDocument();
		int length= prefix.length();
		int start= offset - length;

		try {
			// The start > 0 check keeps the getChar(start - 1) lookup inside the document.
			if (start > 0 && start <= document.getLength()) {
				if (document.getChar(start - 1) == '<') {
					// include '<' character
					start--;
					length++;
				}
			}
		}
		catch (BadLocationException e) {
		}
		return new Region(start, length);
	}

	@Override
	public String getName() {
		return PROCESSOR_NAME;
	}

}
