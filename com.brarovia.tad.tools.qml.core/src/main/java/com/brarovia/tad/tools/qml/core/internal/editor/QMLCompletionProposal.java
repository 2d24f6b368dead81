/*
 * A content-assist proposal for the QML editor that replaces a region of the document with a fixed
 * string and reports where the caret or selection ends up. While the user keeps typing, isValidFor
 * re-filters the proposal against the typed prefix, re-highlights its display string and widens
 * the region it will replace. apply inserts the text and, when template variables and a viewer are
 * present, turns their offsets into linked-mode groups. Those groups are backed by a per-proposal
 * position category that is removed again when linked mode ends or setup fails. COMPARATOR fixes
 * the list order, and InfoProvider instances supply the hover text shown beside a proposal.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IASTAssistHandler;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.contentassistant.IQMLCompletionProposalExtension;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.HoverInfoBuilder;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLBrowserControl;
import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.ModelDisplayUtil;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension5;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.link.ILinkedModeListener;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.jface.text.link.LinkedModeUI;
import org.eclipse.jface.text.link.LinkedPosition;
import org.eclipse.jface.text.link.LinkedPositionGroup;
import org.eclipse.jface.text.link.ProposalPosition;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class QMLCompletionProposal implements IQMLCompletionProposalExtension, ICompletionProposalExtension5
{	
	/**
	 * Created lazily on the first request in which the browser control is available, then reused.
	 */
	private IInformationControlCreator informationControlCreator;
	
	/**
	 * The three constant providers return fixed HTML notes and no display description or atom
	 * info, so toString adds no description for them.
	 */
	public static final InfoProvider BB_CASCADES_IMPORT_NEEDS_SETUP_INFO_PROVIDER = new InfoProvider()
	{
		@Override
		public Object getInfo()
		{
			return ModelDisplayUtil.createTextWithDocumetnHoverStylesheetHeader( "<p><b>Note</b></p>"
					+ "<p>If you are not using Cascades project template, use of this namespace may require additional configuration of your project in order to deploy your application to a device.</p>" );
		}
		
		@Override
		public IDisplayDesc getDisplayDesc()
		{
			return null;
		}

		@Override
		public IAtomInfo getAtomInfo()
		{
			return null;
		}
	};
	
	public static final InfoProvider STATIC_IMPORT_NEEDS_SETUP_INFO_PROVIDER = new InfoProvider()
	{
		@Override
		public Object getInfo()
		{
			return ModelDisplayUtil.createTextWithDocumetnHoverStylesheetHeader( "<p><b>Note</b></p>"
					+ "<p>Use of this namespace may require additional configuration of your project in order to deploy your application to a device.</p>" );
		}
		
		@Override
		public IDisplayDesc getDisplayDesc()
		{
			return null;
		}

		@Override
		public IAtomInfo getAtomInfo()
		{
			return null;
		}
	};
	
	public static final InfoProvider ID_INFO_PROVIDER = new InfoProvider()
	{
		@Override
		public Object getInfo()
		{
			return ModelDisplayUtil.createTextWithDocumetnHoverStylesheetHeader( "<b>id</b></p>"
				+ "<p></p>"
				+ "<p>A special id value that allows the object to be identified and referred to by other objects.</p>");
		}
		
		@Override
		public IDisplayDesc getDisplayDesc()
		{
			return null;
		}

		@Override
		public IAtomInfo getAtomInfo()
		{
			return null;
		}
	};
	
	public static final Comparator<QMLCompletionProposal> COMPARATOR = new Comparator<QMLCompletionProposal>()
	{
		@Override
		public int compare( QMLCompletionProposal cp1, QMLCompletionProposal cp2 )
		{
			IASTAssistHandler.ProposalKind k1 = cp1.kind;
			IASTAssistHandler.ProposalKind k2 = cp2.kind;
			// When kinds differ, a SMART proposal goes first.
			if( k1 != k2 )
			{
				return ( k1 == IASTAssistHandler.ProposalKind.SMART ) ? -1 : 1;
			}

			// Two SMART proposals are ordered by their smart position first, and only then by the
			// ordinary order position. Ties after both fall back to the replacement text compared
			// case-insensitively.
			if( k1 == IASTAssistHandler.ProposalKind.SMART )
			{
				int sp1 = cp1.relevance.getSmartOrderPosition();
				int sp2 = cp2.relevance.getSmartOrderPosition();
				if( sp1 != sp2 )
				{
					return ( sp1 < sp2 ) ? -1 : 1;
				}
			}

			int p1 = cp1.relevance.getOrderPosition();
			int p2 = cp2.relevance.getOrderPosition();
			if( p1 != p2 )
			{
				return ( p1 < p2 ) ? -1 : 1;
			}

			return cp1.fReplacementString.compareToIgnoreCase( cp2.fReplacementString );
		}
	};
	private ITextViewer viewer;

	public interface InfoProvider
	{
		public Object getInfo();

		public IAtomInfo getAtomInfo();

		public IDisplayDesc getDisplayDesc();
	}

	private IRegion fSelectedRegion; // initialized by apply()

	private StyledString fDisplayString;

	private final String fInfoString;

	private final String fPrefixComparator;

	private final String fReplacementString;

	/**
	 * offset and length can change after construction through setReplaceOffset, alignWith and
	 * isValidFor.
	 */
	private int offset;

	private int length;

	/**
	 * This is relative to offset; getSelection adds the two when apply left no selected region.
	 */
	private final int cursorPos;

	private final Image fImage;

	private final IContextInformation contextInfo;

	private final IASTAssistHandler.Relevance relevance;

	private final IASTAssistHandler.ProposalKind kind;

	private final InfoProvider provider;

	private final IQMLModelContext modelContext;
	
	/**
	 * Each variable's offsets are relative to the start of the replacement and are shifted by
	 * offset in apply.
	 */
	private TemplateVariable[] variables;
	
	private InclusivePositionUpdater fUpdater;

	public QMLCompletionProposal(
			ITextViewer viewer,
			String prefixComparator,
			String replacementString,
			int replacementOffset,
			int replacementLength,
			int cursorPosition,
			Image image,
			StyledString displayString,
			IASTAssistHandler.ProposalKind kind,
			IASTAssistHandler.Relevance relevance,
			InfoProvider provider,
			IQMLModelContext modelContext,
			TemplateVariable[] variables)
	{
		Assert.isNotNull( replacementString );
		Assert.isTrue( replacementOffset >= 0 );
		Assert.isTrue( replacementLength >= 0 );
		Assert.isTrue( cursorPosition >= 0 );
		this.viewer = viewer;
		fPrefixComparator = prefixComparator;
		fReplacementString = replacementString;
		this.offset = replacementOffset;
		this.length = replacementLength;
		this.cursorPos = cursorPosition;
		this.fImage = image;
		// A missing display string falls back to the replacement text shown unstyled.
		this.fDisplayString = displayString != null ? displayString : new StyledString( replacementString );

		// The text between the first '(' and the first ')' becomes the context information. For
		// "width(int w)" that gives "int w". For "foo()" it gives the empty string, and for a
		// string starting with '(' it also gives the empty string, so no context information is
		// created.
		int openParenIndex = fDisplayString.getString().indexOf( '(' );
		int closeParenIndex = fDisplayString.getString().indexOf( ')' );
		this.fInfoString = openParenIndex > 0 && closeParenIndex > openParenIndex ? fDisplayString.getString().substring( openParenIndex + 1, closeParenIndex ) : "";

		this.contextInfo = fInfoString.length() > 0 ? new IContextInformation()
		{
			public Image getImage()
			{
				return fImage;
			}

			public String getContextDisplayString()
			{
				return fDisplayString.getString();
			}

			public String getInformationDisplayString()
			{
				return fInfoString;
			}
		} : null;

		this.provider = provider;
		this.kind = kind;
		this.relevance = relevance;
		// The modelContext parameter is not stored; the field is always null.
		this.modelContext = null;
		this.variables = variables;
	}
	
	/**
	 * Sets the replace offset, which may be affected later by alignment.
	 */
	void setReplaceOffset( int replaceOffset )
	{
		offset = replaceOffset;
	}

	/*
	 * @see ICompletionProposal#apply(IDocument)
	 */
	@Override
	public void apply( IDocument document )
	{
		// Nothing to remove and nothing to insert leaves the document untouched and
		// fSelectedRegion null, so getSelection falls back to offset plus cursorPos.
		if (length == 0 && fReplacementString.isEmpty())
		{
			return;
		}
		try
		{
			document.replace( offset, length, fReplacementString );
			// Without variables or a viewer, no linked mode is set up and fSelectedRegion stays
			// null.
			if	(variables != null && viewer != null)
			{
				LinkedModeModel model 		= new LinkedModeModel();
				boolean hasPositions		= false;
				for	(int i=0; i != variables.length; i++)
				{
					TemplateVariable variable	= variables[i];
					LinkedPositionGroup group	= new LinkedPositionGroup();
					
					// Every variable needs at least one offset, because offsets[0] is read
					// unconditionally below.
					int[] offsets		= variable.getOffsets();
					int variableLength	= variable.getLength();
					String[] values 	= variable.getValues();
					ICompletionProposal proposals[] = new ICompletionProposal[values.length];
					for	(int j=0; j != values.length; j++)
					{
						ensurePositionCategoryInstalled( document, model );
						// Offsets are relative to the inserted text. With offset 100 and a
						// variable at offsets {4, 20} of length 3, the positions are 104 and 120,
						// each 3 long. The document position lets each value's proposal follow
						// edits made before it is chosen.
						Position pos	= new Position( offsets[0] + offset, variableLength );
						document.addPosition(getCategory(), pos);
						
						proposals[j]	= new PositionBasedCompletionProposal(values[j], pos, variableLength);
					}
						
						
					LinkedPosition firstPosition;
					// Several values give a position with a drop-down of choices, while a single
					// value gives a plain editable position.
					if (proposals.length > 1)
					{
						firstPosition	= new ProposalPosition(document, offsets[0] + offset, variableLength, proposals);
					}
					else
					{
						firstPosition	= new LinkedPosition(document, offsets[0] + offset, variableLength);
					}
					// All positions in one group are edited together, so typing in the first one
					// also changes the other occurrences.
					for (int j=0; j != offsets.length; j++)
					{
						if (j == 0)
						{
							group.addPosition( firstPosition );
						}
						else
						{
							group.addPosition(new LinkedPosition(document, offsets[j] + offset, variableLength));
						}
					}
					model.addGroup(group);
					hasPositions = true;
				}
				if (hasPositions)
				{
					model.forceInstall();
					LinkedModeUI ui	= new LinkedModeUI(model, viewer);
				    // The exit position is the end of the inserted text. The sequence number
				    // Integer.MAX_VALUE makes it the last tab stop.
				    ui.setExitPosition(viewer, fReplacementString.length() + offset, 0, Integer.MAX_VALUE);
				    ui.enter();				    
				    fSelectedRegion	= ui.getSelectedRegion();
				}
				else
				{
					// This branch is reached only for an empty variables array; the caret then
					// goes just after the inserted text.
					ensurePositionCategoryRemoved(document);
					fSelectedRegion	= new Region(fReplacementString.length() + offset, 0);
				}
			}
		}
		catch( BadLocationException e )
		{
			// If any document access fails, the category installed for linked mode is removed and
			// the caret lands after the replacement text.
			ensurePositionCategoryRemoved(document);
			fSelectedRegion = new Region( fReplacementString.length() + offset, 0 );
		} catch(BadPositionCategoryException e) {
			fSelectedRegion = new Region( fReplacementString.length() + offset, 0 );
		}

		if( modelContext != null )
		{
			Display.getCurrent().asyncExec( new Runnable()
			{
				public void run()
				{
					QMLEditor editor = QMLEditor.getEditorFor( modelContext );
					if( editor != null )
					{
						editor.showCodeCompletion();
					}
				}
			} );
		}
	}

	/*
	 * @see ICompletionProposal#getSelection(IDocument)
	 */
	@Override
	public Point getSelection( IDocument document )
	{
		if( fSelectedRegion == null )
		{
			// With offset 100 and cursorPos 5, the caret ends at 105 with nothing selected.
			return new Point( offset + cursorPos, 0 );
		}

		return new Point( fSelectedRegion.getOffset(), fSelectedRegion.getLength() );
	}

	/*
	 * @see ICompletionProposal#getContextInformation()
	 */
	@Override
	public IContextInformation getContextInformation()
	{
		return contextInfo;
	}

	/*
	 * @see ICompletionProposal#getImage()
	 */
	@Override
	public Image getImage()
	{
		return fImage;
	}

	/*
	 * @see ICompletionProposal#getDisplayString()
	 */
	@Override
	public String getDisplayString()
	{
		return fDisplayString.getString();
	}

	/*
	 * @see ICompletionProposal#getAdditionalProposalInfo()
	 */
	@Override
	public String getAdditionalProposalInfo()
	{
		// Only String info is returned here. The monitor-taking overload below passes any object
		// the provider gives.
		if( this.provider != null )
		{
			Object info = provider.getInfo();
			if( info instanceof String )
			{
				return (String) info;
			}
		}
		return null;
	}

	@Override
	public Object getAdditionalProposalInfo( IProgressMonitor monitor )
	{
		return this.provider != null ? this.provider.getInfo() : null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append( this.getDisplayString() );
		sb.append( " [" + this.offset + ';' + this.length + ';' + this.cursorPos + ']' );

		if( this.provider != null )
		{
			IDisplayDesc dd = this.provider.getDisplayDesc();
			if( dd != null )
			{
				sb.append( " (" );
				sb.append( dd.getShortDesc() );
				sb.append( ")" );
			}
		}
		if	(variables != null && variables.length > 0)
		{
			sb.append(" (Variables: ");
			sb.append(Arrays.toString(variables));
			sb.append(")");
		}		
		
		return sb.toString();
	}

	@Override
	public IInformationControlCreator getInformationControlCreator()
	{
		Shell shell = QMLCorePlugin.getActiveWorkbenchShell();
		// Returns null when there is no active shell or the browser control is unavailable on it.
		if( shell != null && QMLBrowserControl.isAvailable( shell ) )
		{
			if( informationControlCreator == null )
			{
				final QMLDocumentHover.PresenterControlCreator presenterControlCreator = new QMLDocumentHover.PresenterControlCreator( QMLCorePlugin.getSite() );
				informationControlCreator = new QMLDocumentHover.HoverControlCreator( presenterControlCreator, true );
			}
			return informationControlCreator;
		}
		return null;
	}

	@Override
	public int getPrefixCompletionStart( IDocument doc, int completionOffset )
	{
		// Both arguments are ignored; alignWith relies on this by passing null and 0.
		return offset;
	}

	@Override
	public CharSequence getPrefixCompletionText( IDocument doc, int completionOffset )
	{
		return fReplacementString;
	}

	public static InfoProvider getInfoProvider( IQMLModelContext context, IAtomInfo atomInfo )
	{
		// The hover text is resolved from the atom info on every call, not cached.
		return new DefaultInfoProvider( context, atomInfo );
	}

	private static class DefaultInfoProvider implements InfoProvider
	{
		private final IQMLModelContext context;

		private final IAtomInfo atomInfo;

		private DefaultInfoProvider(
				IQMLModelContext context,
				IAtomInfo atomInfo)
		{
			this.context = context;
			this.atomInfo = atomInfo;
		}

		@Override
		public Object getInfo()
		{
			return HoverInfoBuilder.resolve( context, atomInfo );
		}

		@Override
		public IDisplayDesc getDisplayDesc()
		{
			return atomInfo.getDisplayDesc();
		}

		@Override
		public IAtomInfo getAtomInfo()
		{
			return atomInfo;
		}
	}

	public boolean isSameProposal( QMLCompletionProposal prop )
	{
		// Proposals match when their replacement strings are equal and their display strings
		// either hold the same text or are the same object.
		if( prop != null && prop.fReplacementString.equals( this.fReplacementString )
				&& ( prop.fDisplayString.getString().equals( this.fDisplayString.getString() ) || prop.fDisplayString == this.fDisplayString ) )
		{
			return true;
		}
		return false;
	}

	@Override
	public StyledString getStyledDisplayString()
	{
		return fDisplayString;
	}

	@Override
	public void apply( IDocument document,
					   char trigger,
					   int offset )
	{
		// The trigger character and offset are ignored; the replacement uses the stored offset and
		// length.
		this.apply( document );
	}

	protected String getPrefix( IDocument document,
								int offset )
	{
		try
		{
			// The prefix is the text typed since the proposal's offset. With offset 100 and a
			// current offset of 103, it is the three characters at 100. It is empty when the caret
			// is at or before the start, or when the range is outside the document.
			int prefixLength = offset - this.offset;
			if( prefixLength <= 0 )
			{
				return "";
			}
			return document.get( this.offset, prefixLength );
		}
		catch( BadLocationException e )
		{
		}
		return "";
	}

	@Override
	public boolean isValidFor( IDocument document,
							   int offset )
	{
		String prefix = this.getPrefix( document, offset );

		// A null result means the typed prefix does not match, so the proposal drops out of the
		// list.
		int[] matchIndexes = ASTAssistHandler.startWith( prefix, this.getPrefixComparator() );
		if( matchIndexes == null )
		{
			return false;
		}
		this.fDisplayString = ASTAssistHandler.getStyleString( this.getDisplayString(), matchIndexes, -1 );
		// The replaced length grows with the prefix, so apply overwrites everything the user
		// typed.
		this.length = prefix.length();
		return true;
	}

	@Override
	public char[] getTriggerCharacters()
	{
		// An empty array means no typed character applies this proposal automatically.
		return new char[0];
	}

	@Override
	public int getContextInformationPosition()
	{
		return -1;
	}

	@Override
	public IASTAssistHandler.Relevance getRelevance()
	{
		return this.relevance;
	}

	@Override
	public int getPrefixLength()
	{
		return this.length;
	}

	@Override
	public void alignWith( IQMLCompletionProposalExtension proposal )
	{
		// The other proposal's start and length are copied so that both replace the same region.
		this.offset = proposal.getPrefixCompletionStart( null, 0 );
		this.length = proposal.getPrefixLength();
	}
	
	private void ensurePositionCategoryInstalled(final IDocument document, LinkedModeModel model) {
		// The category and its updater are installed once per document. Later calls during the
		// same apply see the category and do nothing. The listener removes the category when the
		// user leaves linked mode.
		if (!document.containsPositionCategory(getCategory())) {
			document.addPositionCategory(getCategory());
			fUpdater= new InclusivePositionUpdater(getCategory());
			document.addPositionUpdater(fUpdater);

			model.addLinkingListener(new ILinkedModeListener() {

				/*
				 * @see
				 * org.eclipse.jface.text.link.ILinkedModeListener#left(org.eclipse.jface.text.link.LinkedModeModel
				 * , int)
				 */
				public void left(LinkedModeModel environment, int flags) {
					ensurePositionCategoryRemoved(document);
				}

				public void suspend(LinkedModeModel environment) {}

				public void resume(LinkedModeModel environment, int flags) {}
			});
		}
	}

	private void ensurePositionCategoryRemoved(IDocument document) {
		// The updater is removed only together with the category it was installed for.
		if (document.containsPositionCategory(getCategory())) {
			try {
				document.removePositionCategory(getCategory());
			} catch (BadPositionCategoryException e) {
				// can not happen
			}
			document.removePositionUpdater(fUpdater);
		}
	}

	private String getCategory() {
		// The name is built from toString, which includes offset, length and cursorPos.
		// Installation and removal therefore only find the same category while those values are
		// unchanged.
		return "TemplateProposalCategory_" + toString(); //$NON-NLS-1$
	}

	private String getPrefixComparator() {
		return fPrefixComparator;
	}
}
