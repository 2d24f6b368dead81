package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.codetemplates.QMLCodeTemplateAssistProcessor;
import com.brarovia.tad.tools.qml.core.internal.editor.StyleManager.QMLStyle;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.ContentAssistPreference;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.QMLContentAssistant;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLCombinedHover;
import com.brarovia.tad.tools.qml.core.internal.model.QMLDocumentProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.AbstractDecoratedTextEditorPreferenceConstants;

/**
 * Source viewer configuration of the QML editor.
 */
public class QMLSourceViewerConfiguration extends TextSourceViewerConfiguration {

	/**
	 * Target of the hyperlink detectors contributed for QML editors; their context is the editor.
	 */
	public static final String HYPERLINK_TARGET = QMLCorePlugin.ID_PLUGIN + ".qmlCode"; //$NON-NLS-1$

	private static final String[] KEYWORDS = { "import", "as", "property", "readonly", "default", "signal", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"alias", "on", "function", "var", "if", "else", "for", "while", "do", "return", "break", "continue", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"switch", "case", "new", "delete", "typeof", "instanceof", "in", "this", "true", "false", "null", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			"undefined", "try", "catch", "finally", "throw", "void", "with" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	private static final String BRACES = "{}[]()"; //$NON-NLS-1$
	private static final String OPERATORS = "+-*/%=!<>&|^~?:;,."; //$NON-NLS-1$

	private final QMLEditor editor;
	private final Map<QMLStyle, Token> tokens = new EnumMap<QMLStyle, Token>(QMLStyle.class);
	private QMLContentAssistant contentAssistant;
	private QMLEditorReconciler reconciler;
	private ITextHover textHover;

	public QMLSourceViewerConfiguration(QMLEditor editor, IPreferenceStore preferenceStore) {
		super(preferenceStore);
		this.editor = editor;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(createScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	/**
	 * Lexical colouring; the semantic one comes from {@link QMLEditorReconcilingStrategy}.
	 */
	private RuleBasedScanner createScanner() {
		updateStyles();
		final IToken comment = tokens.get(QMLStyle.COMMENT);
		final IToken string = tokens.get(QMLStyle.STRING);
		WordRule words = new WordRule(new IWordDetector() {
			@Override
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			@Override
			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, tokens.get(QMLStyle.OTHERS));
		for (String keyword : KEYWORDS) {
			words.addWord(keyword, tokens.get(QMLStyle.KEYWORD));
		}
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setRules(new IRule[] { new EndOfLineRule("//", comment), //$NON-NLS-1$
				new MultiLineRule("/*", "*/", comment, (char) 0, true), //$NON-NLS-1$ //$NON-NLS-2$
				new SingleLineRule("\"", "\"", string, '\\', true), //$NON-NLS-1$ //$NON-NLS-2$
				new SingleLineRule("'", "'", string, '\\', true), //$NON-NLS-1$ //$NON-NLS-2$
				new WhitespaceRule(new IWhitespaceDetector() {
					@Override
					public boolean isWhitespace(char c) {
						return Character.isWhitespace(c);
					}
				}, tokens.get(QMLStyle.WHITESPACE)), new NumberRule(tokens.get(QMLStyle.NUMBER)), words,
				new CharacterRule(BRACES, tokens.get(QMLStyle.BRACE)),
				new CharacterRule(OPERATORS, tokens.get(QMLStyle.OPERATOR)) });
		scanner.setDefaultReturnToken(tokens.get(QMLStyle.OTHERS));
		return scanner;
	}

	/**
	 * Reloads the colours and fonts of all styles from the preferences.
	 */
	void updateStyles() {
		for (QMLStyle style : QMLStyle.values()) {
			style.restoreSavedRGB();
			style.restoreSavedFont();
			TextAttribute attribute = new TextAttribute(editor.getStyleManager().getColor(style.getRGB()), null,
					style.getFont());
			Token token = tokens.get(style);
			if (token == null) {
				tokens.put(style, new Token(attribute));
			} else {
				token.setData(attribute);
			}
		}
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		reconciler = new QMLEditorReconciler(editor, new QMLEditorReconcilingStrategy(editor));
		return reconciler;
	}

	/**
	 * The reconciler made for the editor's viewer, or null before the viewer is configured.
	 */
	QMLEditorReconciler getQMLReconciler() {
		return reconciler;
	}

	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		return new IAutoEditStrategy[] { new QMLAutoEditStrategy(editor) };
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		contentAssistant = new QMLContentAssistant();
		contentAssistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		contentAssistant.setContentAssistProcessor(new CompositeAssistProcessor(contentAssistant,
				new ASTAssistProcessor(), new QMLCodeTemplateAssistProcessor()), IDocument.DEFAULT_CONTENT_TYPE);
		contentAssistant.setRepeatedInvocationMode(true);
		contentAssistant.setStatusLineVisible(true);
		contentAssistant.enableColoredLabels(true);
		contentAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		ContentAssistPreference.configure(contentAssistant, fPreferenceStore);
		return contentAssistant;
	}

	/**
	 * Proposal and hover details are HTML; without a browser widget they are shown as formatted text.
	 */
	@Override
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		return parent -> new DefaultInformationControl(parent, EditorsUI.getTooltipAffordanceString(), new HTMLTextPresenter(true));
	}

	/**
	 * Applies changed content assist preferences to the assistant made for the editor.
	 */
	void updateContentAssistant() {
		if (contentAssistant != null) {
			ContentAssistPreference.configure(contentAssistant, fPreferenceStore);
		}
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		if (textHover == null) {
			QMLCombinedHover hover = new QMLCombinedHover();
			hover.setEditor(editor);
			textHover = hover;
		}
		return textHover;
	}

	@Override
	protected Map<String, IAdaptable> getHyperlinkDetectorTargets(ISourceViewer sourceViewer) {
		Map<String, IAdaptable> targets = super.getHyperlinkDetectorTargets(sourceViewer);
		targets.put(HYPERLINK_TARGET, editor);
		return targets;
	}

	@Override
	public IUndoManager getUndoManager(ISourceViewer sourceViewer) {
		return new QMLTextViewerUndoManager(fPreferenceStore
				.getInt(AbstractDecoratedTextEditorPreferenceConstants.EDITOR_UNDO_HISTORY_SIZE));
	}

	@Override
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
		QuickAssistAssistant assistant = new QuickAssistAssistant();
		assistant.setQuickAssistProcessor(new QuickFixProcessor());
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		return assistant;
	}

	/**
	 * Matches one character of a set.
	 */
	private static final class CharacterRule implements IRule {
		private final String characters;
		private final IToken token;

		CharacterRule(String characters, IToken token) {
			this.characters = characters;
			this.token = token;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			int c = scanner.read();
			if (c != ICharacterScanner.EOF && characters.indexOf(c) >= 0) {
				return token;
			}
			scanner.unread();
			return Token.UNDEFINED;
		}
	}

	/**
	 * Offers the corrections of the QML quick fix processors for the problems at the caret.
	 */
	private static final class QuickFixProcessor implements IQuickAssistProcessor {

		private static final IQuickFixProcessor[] PROCESSORS = { new QMLUnknownComponentProcessor(),
				new QMLWhitelistProcessor(), new QMLAccessibilityProblemProcessor() };

		private static final class InvocationContext extends TextInvocationContext implements IInvocationContext {
			InvocationContext(IQuickAssistInvocationContext context) {
				super(context.getSourceViewer(), context.getOffset(), context.getLength());
			}
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public boolean canFix(Annotation annotation) {
			if (annotation instanceof QMLDocumentProvider.ProblemAnnotation) {
				int problemId = ((QMLDocumentProvider.ProblemAnnotation) annotation).getProblemId();
				for (IQuickFixProcessor processor : PROCESSORS) {
					if (processor.hasCorrections(problemId)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
			return false;
		}

		@Override
		public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext invocationContext) {
			ISourceViewer viewer = invocationContext.getSourceViewer();
			IAnnotationModel model = viewer.getAnnotationModel();
			int offset = invocationContext.getOffset();
			List<ProblemLocation> locations = new ArrayList<ProblemLocation>();
			if (model != null) {
				for (Iterator<Annotation> it = model.getAnnotationIterator(); it.hasNext();) {
					Annotation annotation = it.next();
					Position position = model.getPosition(annotation);
					if (annotation instanceof QMLDocumentProvider.ProblemAnnotation && !annotation.isMarkedDeleted()
							&& position != null && position.getOffset() <= offset
							&& offset <= position.getOffset() + position.getLength()) {
						locations.add(new ProblemLocation(position.getOffset(),
								(QMLDocumentProvider.ProblemAnnotation) annotation));
					}
				}
			}
			List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
			if (!locations.isEmpty()) {
				ProblemLocation[] problems = locations.toArray(new ProblemLocation[locations.size()]);
				InvocationContext context = new InvocationContext(invocationContext);
				for (IQuickFixProcessor processor : PROCESSORS) {
					try {
						ICompletionProposal[] corrections = processor.getCorrections(context, problems);
						if (corrections != null) {
							for (ICompletionProposal correction : corrections) {
								proposals.add(correction);
							}
						}
					} catch (CoreException e) {
						QMLCorePlugin.warning(e);
					}
				}
			}
			return proposals.isEmpty() ? null : proposals.toArray(new ICompletionProposal[proposals.size()]);
		}
	}
}
