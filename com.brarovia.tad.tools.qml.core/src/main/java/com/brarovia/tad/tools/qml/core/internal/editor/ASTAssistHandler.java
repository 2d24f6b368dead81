/*
 * Turns the parser's code-completion hints for a QML editor into Eclipse completion proposals. The
 * constructor captures the viewer, the document, the semantic model, the index snapshot and a
 * replacement range derived from the caret and the typed prefix. handle() dispatches each parser
 * hint by kind to a private handler. Each handler resolves the context through QMLSemantics and
 * either adds proposals itself or hands a Filter to a ResolutionContext, which calls back into the
 * public insertAs* methods. Those methods work out the replacement length, the caret and bold
 * match indexes via startWith, and add QMLCompletionProposal objects to a shared list that
 * getProposals sorts. Mutable fields such as prefix, replacementStart, reqType, nameOnly, hasTerm,
 * condClue and curEl carry state between handlers and callbacks, so each instance serves one
 * completion request.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IASTAssistHandler;
import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.editor.QMLCompletionProposal.InfoProvider;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLIDContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLPropertyInitSemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics.Annotation;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.ResolutionContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticAnalyzer.Filter;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.HardCodedModelData;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IIndexerSnapshot;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IParameterInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRepository;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpressionStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclaration;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;
import com.brarovia.tad.tools.qml.parser.preferences.QMLFormatterPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.NoViableAltException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.PlatformUI;

/**
 * The constructor fixes the offset and prefix, and handling mutates the replacement fields and
 * flags, so an instance should not be reused for another caret position.
 */
public class ASTAssistHandler implements IASTAssistHandler {

	private final ITextViewer viewer;
	private final IDocument document;
	private final IQMLModelContext context;
	
	/**
	 * Filled by a cast of context.getSemanticAnalyzes(), so the context must supply a QMLSemantics
	 * or the constructor throws ClassCastException.
	 */
	private final QMLSemantics semantics;
	private final IIndexerSnapshot snapshot;
	private final IModelInfo modelInfo;
	
	/**
	 * The text typed before the caret. handle() may replace it during uppercase error recovery,
	 * and handleImport may replace it with the last path segment. startWith matches every
	 * candidate against it.
	 */
	private String prefix;
	
	static final String LPAREN = "("; //$NON-NLS-1$
	static final String RPAREN = ")"; //$NON-NLS-1$
	static final String DELIM = ", "; //$NON-NLS-1$
	static final String VAR_ARGS = "..."; //$NON-NLS-1$
	static final String IMPORT = "import "; //$NON-NLS-1$
	//sorted for binary search
	static final String[] NUM_OPERS = {
		"+", "++", "+=", "--", "<", "<=", ">", ">="};
	
	/**
	 * Gives ":///" after a scheme name and is used when inserting or detecting resolver schemes.
	 * The plain "://" test strings in handleURLValue are built separately.
	 */
	private static final String URI_MIDDLE_PART = ":" + "///"; //$NON-NLS-1$ $NON-NLS-2$
	/**
	 * These icons are fetched once per handler from the AssistImage enum and passed to every
	 * proposal of the matching kind.
	 */
	private final Image objectImage = ASTAssistProcessor.AssistImage.CA_OBJECT.getImage();
	private final Image propertyImage = ASTAssistProcessor.AssistImage.CA_PROPERTY.getImage();
	private final Image roPropertyImage = ASTAssistProcessor.AssistImage.CA_RO_PROPERTY.getImage();
	public final Image functionImage = ASTAssistProcessor.AssistImage.CA_FUNCTION.getImage();
	private final Image keywordImage = ASTAssistProcessor.AssistImage.CA_KEYWORD.getImage();
	private final Image enumImage = ASTAssistProcessor.AssistImage.CA_ENUM.getImage();
	private final Image varImage = ASTAssistProcessor.AssistImage.CA_VAR.getImage();
	
	//URL candidate assist icons
	private final Image assetImage = ASTAssistProcessor.AssistImage.CA_ASSET_IMAGE.getImage();
	private final Image assetQML = ASTAssistProcessor.AssistImage.CA_ASSET_QML.getImage();
	/**
	 * These come from the workbench's shared images, so the platform workbench must be running
	 * when a handler is constructed.
	 */
	private final Image assetFile = 
			PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FILE);
	private final Image assetFolder = 
			PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER);
	/**
	 * This is read on every startWith call, so a change to the camel-hump matching preference
	 * takes effect on the next match.
	 */
	private static final IPreferenceStore store = QMLCorePlugin.getDefault().getPreferenceStore();
	/**
	 * replacementStart is the caret offset minus the prefix length, and replacementLength starts
	 * as the prefix length. Many insert methods work out their own length from the AST and use
	 * replacementLength only as a fallback.
	 */
	private int replacementStart, replacementLength;
	/**
	 * Proposals accumulate across all handlers of one handle() call. Some paths add directly,
	 * while addIfNotAlready collapses duplicates.
	 */
	private final List<QMLCompletionProposal> proposals = new ArrayList<QMLCompletionProposal>();
	/**
	 * Set as a side effect of condClueNeedVal from the enclosing statement, and reset to 0 by
	 * handleJavascript. handleKeyword and the JavaScript filter compare it against fixed values.
	 */
	private int condClue;
	/**
	 * The parser hint being handled. getCurrentElement reads it, so ResolutionContext callbacks
	 * made during a handler see that hint's element.
	 */
	private ICodeCompletionProposal astProposal;
	private IFile inputFile;
	private UIAResolver assetResolver;
	
	/**
	 * Once set by handleJavascript, it stops handleKeyword from adding any keyword for the rest of
	 * the current handle() call.
	 */
	private boolean noParams = false;
	private boolean inArgsList = false;
	/**
	 * The expected type at the caret. handle() resets it once per call, not per hint, so a type
	 * found while handling one hint still filters keywords and JavaScript candidates for later
	 * hints.
	 */
	private ITypeInfo reqType = null;
	/**
	 * Filled lazily by getPrevExprType. Once it is non-null, that first result is returned
	 * whatever element is passed later.
	 */
	private ITypeInfo prevExprType = null;
	/**
	 * Filled lazily by getCurrentElement's index lookup. handleNamedValueValue reads the field
	 * directly, so it is null there unless that lookup has already run.
	 */
	private ASTElement curEl = null;
	/**
	 * Taken from each parser hint in handle(). handlePropertyType and handleNamedValueObjectValue
	 * force it to true, and the insert methods then insert bare names without ": ", blocks or
	 * trailing spaces.
	 */
	private boolean nameOnly = false;
	/**
	 * Set by getReplLength when a terminator already follows the name. It is not cleared
	 * afterwards, so later object and signal insertions from this handler also use bare names.
	 */
	private boolean hasTerm = false;
	
	
	/**
	 * Bolds one matched character per setStyle call made in getStyleString.
	 */
	private static final StyledString.Styler matchStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(final TextStyle textStyle) {
			textStyle.font = JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"); //$NON-NLS-1$
		}
	};
	
	/**
	 * Applies the decoration colour in italics to the trailing "(import ...)" part of a display
	 * string.
	 */
	private static final StyledString.Styler requiredImportStyler = new StyledString.Styler() {
		@Override
		public void applyStyles(final TextStyle textStyle) {
			StyledString.DECORATIONS_STYLER.applyStyles(textStyle);
			textStyle.font = JFaceResources.getFontRegistry().getItalic("org.eclipse.jface.defaultfont"); //$NON-NLS-1$
		}
	};
	
	/**
	 * The prefix must be non-null because its length is read at once. The input file's workspace
	 * file and the snapshot's resolver may be null, and later code checks for that in some paths.
	 */
	public ASTAssistHandler(final ITextViewer viewer, final IDocument document,
							final IQMLModelContext context, final int offset, final String prefix) {
		this.viewer = viewer;
		this.document = document;
		this.context = context;
		semantics = (QMLSemantics)context.getSemanticAnalyzes();
		snapshot = context.getSnapshot();
		modelInfo = context.getModelInfo();
		this.prefix = prefix;
		// Example: a caret at 120 with prefix "Rec" gives replacementStart 117 and
		// replacementLength 3.
		replacementStart = offset - prefix.length();
		replacementLength = prefix.length();
		inputFile = context.getInputFile().getWorkspaceFile();
		assetResolver = snapshot.getUIAResolver();
	}

	
    /**
     * Sorts the shared list in place with QMLCompletionProposal.COMPARATOR, so it is meant to be
     * called after handle() has filled it.
     */
    public ICompletionProposal[] getProposals() {
		Collections.sort(proposals, QMLCompletionProposal.COMPARATOR);
	    return proposals.toArray(new ICompletionProposal[proposals.size()]);
    }
	
	/**
	 * Walks the parser hints in order, setting astProposal and nameOnly before each dispatch. An
	 * unknown kind throws IllegalStateException and leaves the proposals from earlier hints in the
	 * list.
	 */
	public void handle(final List<ICodeCompletionProposal> astProposals) {
		//hand-recovery: an uppercase prefix parsed as an error inside a list
		ASTExtra extra;
		ASTElement el = getCurrentElement();
		// Recovery runs only when the current element is a list whose single extra is a parse
		// error from a NoViableAltException that begins before the replacement start.
		if (el instanceof ASTList && el.getExtras() != null && el.getExtras().size() == 1
										&& (extra = el.getExtras().getFirst()) instanceof ASTError
										&& extra.getStartCharIndex() < replacementStart && ((ASTError)extra).getError() instanceof NoViableAltException) {
			final String errorText = ASTElement.getText(extra);
			if (errorText != null && errorText.length() > 0) {
				// Takes the raw source from the start of the error up to the replacement start,
				// indexing into the whole QML text.
				final String txt = ASTElement.getText(el.getQML()).substring(extra.getStartCharIndex(), replacementStart);
				char firstChar;
				// Example: an error token "Rect" with source text "Rect" starts with an uppercase
				// letter, so prefix becomes "Rect". replacementStart and replacementLength are
				// left as they were.
				if (errorText.equals(txt.trim()) && (firstChar = txt.charAt(0)) >= 'A' && firstChar <= 'Z') {
					//recover
					prefix = txt;
				}
			}//else unsupported
		}
		// These flags are shared by all hints of this call and are not reset between iterations.
		noParams = false;
		inArgsList = false;
		reqType = null;
		for (final Iterator<ICodeCompletionProposal> iterator = astProposals.iterator(); iterator.hasNext();) {
			astProposal = iterator.next();
			// This overrides any nameOnly value a previous handler forced.
			nameOnly = astProposal.isNameOnly();
			switch (astProposal.getKind()) {
				case KEYWORD:
					handleKeyword();
					break;
				case JAVASCRIPT:
					handleJavascript();
					break;
				case QML_IMPORT:
					handleImport();
					break;
				case QML_NAMED_VALUE_NAME:
					handleNamedValueName();
					break;
				case QML_PROPERTY_VLAUE_URL:
					handleURLProperty();
					break;
				case QML_NAMED_VALUE_NON_OBJECT_VALUE:
					handleNamedValueValue();
					break;
				case QML_NAMED_VALUE_OBJECT_VALUE:
					handleNamedValueObjectValue();
					break;
				case QML_PROPERTY_TYPE:
					handlePropertyType();
					break;
				case QUALIFIED_NAME:
					handleQualifiedName();
					break;
				case QML_ROOT:
					handleObjectName();
					break;
				default:
					throw new IllegalStateException("Unsupported kind: " + astProposal.getKind()); //$NON-NLS-1$
			}
		}
    }


	/**
	 * Acts only when the hint has no qualified parts. It offers every QML-visible component except
	 * those placed in the edited file or derived from one that is.
	 */
	private void handleObjectName() {
		if (astProposal.getQualifiedIDParts() == null) {
			//global names that can be objects
			for (final Iterator<? extends IComponentInfo> iterator = modelInfo.getComponentInfoList().iterator(); iterator.hasNext();) {
				final IComponentInfo info = iterator.next();
				if (modelInfo.isVisibleComponentInfo(info, Scope.QML) && !hasSameAssetOrParentFile(info)) {
					insertAsObject(info);
				}
			}
		}
	}

	
	/**
	 * Checks the component itself, then each entry of its super-component list, against the edited
	 * file.
	 */
	private boolean hasSameAssetOrParentFile(final IComponentInfo info) {
		if (hasSameAssetFile(info, inputFile)) {
			return true;
		}
		for (final Iterator<? extends IComponentInfo> iterator = info.getSuperComponentInfoList().iterator(); iterator.hasNext();) {
			final IComponentInfo superInfo = iterator.next();
			if (hasSameAssetFile(superInfo, inputFile)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * True only when the component has a location, that location has an asset type other than
	 * NO_ASSET, and its file equals the given one. The file argument must be non-null because
	 * equals is called on it.
	 */
	private boolean hasSameAssetFile(final IComponentInfo info, final IFile file) {
		final IAtomLocation location = info.getLocation();
		if (location != null && location.getAssetType() != IAtomLocation.AssetType.NO_ASSET && file.equals(location.getFile())) {
			return true;
		}
		return false;
	}


	/**
	 * Resolves the enclosing QML object's context for a named-value name. It passes the names
	 * already present in the object to PropertyFilter and the typed qualifier parts, with inCode
	 * false.
	 */
	private void handleNamedValueName() {
		final ASTQMLObject qobj = ASTElement.getParentQMLObject(getCurrentElement());
		final ResolutionContext ctx = semantics.resolveNamedValueName(qobj);
		if (ctx != null) {
			ctx.addProposals(semantics, this, new SemanticAnalyzer.PropertyFilter(astProposal.getExistingNamedValueNameList()),
																astProposal.getQualifiedIDParts(),
																false);
		}
	}
	
	
	/**
	 * Works out the property whose value is being typed. It takes the proposal filter and required
	 * type from that property's semantics, and the qualifier parts from a qualified-name value
	 * before the caret. It then asks the matching context for proposals with inCode true.
	 */
	private void handleNamedValueValue() {
		ASTElement elem = astProposal.getElement();
		if (elem == null) {
			elem = getCurrentElement();
		}
		Filter filter = null;//Accept all
		String[] parts = null;
		Object valueObj = null;
		if (elem != null) {
			ASTName pname = null;
			if (elem instanceof ASTQMLNamedValue) {
				pname = ((ASTQMLNamedValue)elem).getName();
				valueObj = ((ASTQMLNamedValue)elem).getValue();
			} else if (elem instanceof ASTQMLProperty) {
				pname = ((ASTQMLProperty)elem).getPropertyName();
				valueObj = ((ASTQMLProperty)elem).getPropertyValue();
			}
			// A qualified name cached as the current element takes precedence over the value taken
			// from the named value or property.
			if (curEl instanceof ASTQualifiedName) {
				valueObj = curEl;
			}
			if (valueObj instanceof ASTQualifiedName) {
				final ASTQualifiedName qn = (ASTQualifiedName) valueObj;
				// Only the name parts before replacementStart are kept, so proposals are sought
				// for the part being typed.
				parts = qn.getPartsBeforeIndex(replacementStart);
			}
			SemanticInfo si;
			if (pname != null && (si = semantics.getSemanticInfo(pname)) != null) {
				filter = si.getProposalFilter();
				ITypeInfo ti;
				// A property-init filter supplies the value type as reqType. When the caret is in
				// an array literal, or in an element directly inside one, the array's item type is
				// used instead.
				if (filter instanceof QMLPropertyInitSemanticInfo && (ti = ((QMLPropertyInitSemanticInfo)filter).getValueType()) != null) {
					if (ti.isArray() && (curEl instanceof ASTArray || (curEl != null && curEl.getParent() instanceof ASTArray))) {
						ti = semantics.getTypeRepository().getArrayItemType(ti);
					}
					reqType = ti;
				}
			}
		}
		ResolutionContext ctx = null;
		//test if valueObj is a Name
		if (parts != null) {
			Annotation an = null;
			// A single part is looked up as an object ID in the compilation unit's ID context.
			// Several parts use the name semantics of the whole qualified value, which is cast to
			// ASTExpression.
			if (parts.length == 1) {
				final QMLIDContext idCtx = semantics.getIDContext(context.getCompilationUnit());
				final ASTQMLObject idobj = idCtx.getObjectOrNullByID(parts[0]);
				if (idobj != null) {
					an = semantics.getNameSemantics(idobj.getObjectID());
				}
			} else {
				an = semantics.getNameSemantics((ASTExpression) valueObj);
			}
			if (an != null) {
				ctx = an.getContext();
			}
		}
		// Falls back to the parser-driven value context when the name could not be resolved.
		// addProposals is called without a null check, so this resolution is relied on to return a
		// context.
		if (ctx == null) {
			ctx = semantics.resolveNamedValueValue(astProposal);
		}
		ctx.addProposals(semantics, this, filter, parts, true);
	}


	/**
	 * Component names are offered only when no qualifier has been typed. The method then offers
	 * object IDs from the compilation unit whose component type is assignable to the property
	 * type, unless the caret sits directly in an object or in an unnamed named value.
	 */
	private void handleNamedValueObjectValue() {
		final ITypeInfo typeInfo = resolvePropertyInfo();
		final String[] parts = astProposal.getQualifiedIDParts();
		String firstNamePart = null;
		if (parts != null && parts.length > 0) {
			firstNamePart = parts[0];
		}
		if (typeInfo != null) {
			if (firstNamePart == null) {
				//do component propose
				final Iterator<? extends IComponentInfo> compList = modelInfo.getPossibleComponentInfoList(typeInfo).iterator();
				while (compList.hasNext()) {
					final IComponentInfo info = compList.next();
					// Abstract components and components tied to the edited file are skipped.
					if (!info.isAbstract() && !hasSameAssetOrParentFile(info)) {
						insertAsObject(info);
					}
				}
			}
			//DFA filter object ID assignable to this property
			//get QMLObjects for CU by ID
			final ASTElement elem = getCurrentElement();
			if (elem != null && (ASTElement.isQMLObject(elem.getParent()) ||
									(elem instanceof ASTQMLNamedValue && ((ASTQMLNamedValue)elem).getName() == null))) {
				return;
			}
			final QMLIDContext idCtx = semantics.getIDContext(context.getCompilationUnit());
			
			// Only the ID overload can accept anything. It accepts an ID when its object resolves
			// to component info allowed by the property type. It rejects every ID when the hint's
			// isProposeObjectIDs flag is set.
			final Filter filter = new Filter() {
				
				@Override
				public boolean accept(final String id) {
					if (astProposal.isProposeObjectIDs()) {
						return false;
					}
					final ASTQMLObject qmlObj = idCtx.getObjectOrNullByID(id);
					if (qmlObj != null) {
						final SemanticInfo si = semantics.getSemanticInfo(qmlObj.getObjectID());
						if (si != null) {
							final IAtomInfo ai = si.getModelElementInfo();
							if (ai != null) { 
								if (ai.getKind() == IAtomInfo.Kind.COMPONENT_INFO) {
									final IBaseComponentInfo ci = (IBaseComponentInfo) ai;
									return typeInfo.isComponentInfoAllowed(ci);
								}
							}
						}
					}
					return false;
				}

				@Override
				public boolean accept(final IPropertyInfo gpInfo, final IAtomInfo info, final ASTQMLObject qmlObj) {
					return false;
				}

				@Override
				public boolean accept(final String gpPropertyID, final String gpQMLName, final IAtomInfo aInfo,
						final ASTQMLObject qmlObj) {
					return false;
				}

				@Override
				public TypeMatch getLastTypeMatch() {
					return null;
				}

			};
			// Forcing nameOnly here lasts until handle() reads the next hint's flag.
			nameOnly = true; //forbid typing property names
			idCtx.addProposals(semantics, this, filter, parts, false);
		}
	}
	
	
	/**
	 * The hint's element must be an ASTExpression. The index of the last typed part selects which
	 * resolved part's context supplies candidates, and the filter depends on where the name sits.
	 */
	private void handleQualifiedName() {
		//proposals for name
		final ASTExpression elem = (ASTExpression) astProposal.getElement();
		//resolve prefix parts
		final Annotation an = semantics.getNameSemantics(elem);
		if (an != null) {
			final String[] parts = astProposal.getQualifiedIDParts();
			int index;
			// Example: parts {"parent", "wi"} give index 1, which needs at least two resolved
			// parts in the annotation.
			if (parts != null && (index = parts.length - 1) >= 0 && index < an.getPartNum()) {
				Filter filter = null;
				String[] filterParts = null;
				// Filter choice: a named-value value uses the property's own filter, and a
				// named-value name uses PropertyFilter with the typed parts. Inside a function or
				// block, InvokableFilter drops void methods. A method argument is filtered by the
				// declared parameter type. Anything else gets no filter.
				if (elem.getParent().getType() == QMLParser.QML_NAMED_VALUE) { //named value parent
					final ASTQMLNamedValue nv = (ASTQMLNamedValue)elem.getParent();
					//only signal or property names allowed for named value names
					SemanticInfo si;
					if (nv.getValue() == elem && (si = semantics.getSemanticInfo(nv.getName())) != null) {
						filter = si.getProposalFilter();
					} else if (astProposal.getExistingNamedValueNameList() != null) {
						filter = new SemanticAnalyzer.PropertyFilter(astProposal.getExistingNamedValueNameList());
						filterParts = parts;
					}
				} else if (ASTElement.hasParent(elem, QMLParser.FUNCTION) || ASTElement.hasParent(elem, QMLParser.BLOCK)) {
					//any invokable
					filter = new InvokableFilter();
				} else {
					ASTElement parent;
					ASTElement grandParent;
					// Matches a name that is an element of an argument list whose parent is a
					// method invocation.
					if ((parent = elem.getParent()) instanceof ASTList && (grandParent = parent.getParent()) instanceof ASTMethodInvocation) {
						//the elem is method parameter
						final Annotation methodAnnotation = semantics.getNameSemantics(((ASTMethodInvocation)grandParent).getMethod());
						if (methodAnnotation != null) {
							final SemanticInfo si = methodAnnotation.getLastPart();
							if (si != null) {
								final IAtomInfo ai = si.getModelElementInfo();
								if (ai instanceof IInvokableInfo) {
									final List<? extends IParameterInfo> pars = ((IInvokableInfo)ai).getParameterInfoList();
									int idx;
									// The argument position indexes the invokable's parameter list
									// and is used only when that many parameters exist.
									if ((idx = ((ASTList)parent).indexOf(elem)) >= 0 && pars.size() > idx) {
										final IParameterInfo pi = pars.get(idx);
										final ITypeInfo pti = pi.getTypeInfo();
										if (pti != null) {
											// Accepts every ID. For model members it records the
											// type match against the parameter type in JavaScript
											// scope and rejects NONE, and it accepts members whose
											// type cannot be found.
											filter = new Filter() {
												
												private TypeMatch typeMatch = null;
												
												@Override
												public boolean accept(final String id) {
													return true;
												}
					
												@Override
												public boolean accept(final IPropertyInfo gpInfo, 
																		final IAtomInfo info, final ASTQMLObject qmlObj) {
													typeMatch = null;
													final ITypeInfoRepository types = semantics.getTypeRepository();
													final ITypeInfo ati = types.getTypeForAtomInfo(info);
													if (ati != null) {
														if ((typeMatch = types.getTypeMatch(pti, ati, true, Scope.JAVASCRIPT))
																									!= TypeMatch.NONE) {
															return true;
														} else {
															return false;
														}
													} else {
														return true;
													}
												}

												@Override
												public TypeMatch getLastTypeMatch() {
													return typeMatch;
												}

												@Override
												public boolean accept(final String gpPropertyID, final String gpQMLName,
														final IAtomInfo aInfo, final ASTQMLObject qmlObj) {
													return accept(null, aInfo, qmlObj);
												}
											};
										}
									}
								}
							}
						}
					} else {
						ASTElement parentElement;
						// When the element is the name of a named value, only attached-property
						// parts go on to propose. Other resolved parts end the method.
						if ((parentElement = elem.getParent()) instanceof ASTQMLNamedValue && ((ASTQMLNamedValue)parentElement).getName() == elem) {
							SemanticInfo si;
							if ((si = an.getPart(index)) != null && (si.getKind() != SemanticInfo.Kind.ATTACHED_PROPERTY)) {
								return;
							}
						}
					}
				}
				// The part at index is dereferenced without a check. Candidates count as in code
				// when the element is under a JavaScript root or is the current property value.
				final ResolutionContext ctx = an.getPart(index).getContext();
				if (ctx != null) {
					ctx.addProposals(semantics, this, filter, filterParts,
											ASTElement.getJavascriptRoot(elem) != null  || isCurrPropValue());
				}
			}
		}
	}

	/**
	 * Climbs from the current element to the first named value, object or assignment whose
	 * semantics give property or component info. For components, their default property is used. A
	 * declared property type short-circuits by returning reqType, which may be a value set
	 * earlier. Finally, the parser's named-value name overrides a property with a different ID.
	 */
	private ITypeInfo resolvePropertyInfo() {
		IPropertyInfo pi = null;
		ASTElement el = getCurrentElement();
		ASTElement previous;
		// A list preceded by a property declaration means the caret follows that declaration, so
		// the search starts from it.
		if (el instanceof ASTList && (previous = getPrevElement()) instanceof ASTQMLProperty) {
			el = previous;
		}
		while (el != null) {
			SemanticInfo si = null;
			if (el instanceof ASTQMLNamedValue) {
				si = semantics.getSemanticInfo(((ASTQMLNamedValue)el).getName());
			} else if (el instanceof ASTQMLObject) {
				si = semantics.getSemanticInfo(((ASTQMLObject)el).getObjectID());
			} else if (el instanceof ASTAssignment) {
				si = semantics.getSemanticInfo(((ASTAssignment)el).getLeftHandSide());
				// An assignment that cannot be resolved, or that targets a JavaScript variable,
				// yields no type.
				if (si == null || si.getKind() == SemanticInfo.Kind.REF_JS_VAR) {
					return null;
				}
			} else if (el instanceof ASTQMLProperty) {
				final ASTQMLPropertyType pt = ((ASTQMLProperty)el).getPropertyType();
				if (pt != null) {
					final ITypeInfo ti = semantics.getExpressionType(pt);
					if (ti != null) {
						reqType = ti;
					}
				}
				return reqType;
			}
			
			if (si != null) {
				final IAtomInfo ai = si.getModelElementInfo();
				if (ai instanceof IBaseComponentInfo) {
					pi = ((IBaseComponentInfo)ai).getDefaultPropertyInfo();
					break;
				} else if (ai instanceof IPropertyInfo) {
					pi = (IPropertyInfo) ai;
					break;
				}
			}
			el = el.getParent();
		}
		String pn;
		// Only the last dotted segment is compared. Example: "anchors.fill" becomes "fill".
		if ((pn = astProposal.getNamedValueName()) != null) {
			final int i;
			if ((i = pn.lastIndexOf('.')) >= 0) {
				pn = pn.substring(i + 1);
			}
		}
		// The property is looked up on the component named by the hint's object name when no
		// property was found or the found one has a different ID.
		if (pn != null && (pi == null || !pi.getPropertyID().equals(pn))) {
			final Annotation an = semantics.getNameSemantics(astProposal.getObjectName());
			if (an != null) {
				final SemanticInfo si = an.getLastPart();
				IAtomInfo ai;
				if (si != null && (ai = si.getModelElementInfo()) instanceof IBaseComponentInfo) {
					pi = ((IBaseComponentInfo) ai).getPropertyInfoOrNullFor(pn);
				}
			}
		}
		return pi != null ? pi.getTypeInfo() : null;
	}


	/**
	 * Offers every QML-visible component as a bare type name. Unlike object proposals, this does
	 * not exclude components of the edited file.
	 */
	private void handlePropertyType() {
		nameOnly = true;//no code after property type
		for (final Iterator<? extends IComponentInfo> iterator = modelInfo.getComponentInfoList().iterator(); iterator.hasNext();) {
			//global names that can be objects
			final IComponentInfo info = iterator.next();
			if (modelInfo.isVisibleComponentInfo(info, Scope.QML)) {
				insertAsObject(info);
			}
		}
	}


	/**
	 * Decides whether the keyword fits the context: boolean literals against the required type,
	 * "var" for one condition clue, "new" against component types, and operators in NUM_OPERS
	 * against the previous expression type. Survivors go through insertAsKeyword unless a branch
	 * inserted them directly.
	 */
	private void handleKeyword() {
		if (noParams) {
			return;
		}
		final String kw = astProposal.getKeyword();
		// Outside a variable declaration, true/false need a resolved type. A boolean type makes
		// them direct (SMART) proposals. A non-boolean type drops them unless the caret is in an
		// argument list.
		if (isTrueFalse(kw) && getVarDeclFrag(getCurrentElement()) == null) {
			if (!inArgsList && reqType == null) {
				reqType = resolvePropertyInfo();
			}
			if (reqType != null) {
				if (reqType.isBoolean()) {
					insertAsDirectKeyword(kw);
					return;
				} else if (!inArgsList) {
					return;
				}
			}
		} else if (condClue == 5 && kw.equals("var")) {
			// A condition clue of 5 lets "var" through as a direct keyword without the operator
			// check below.
			insertAsDirectKeyword(kw);
			return;
		} else if ("new".equals(kw) && reqType != null && reqType.getGroup() == ITypeInfo.Group.COMPONENT) {
			// "new" is dropped when a component-group type is expected.
			return;
		}
		final ITypeInfo pt = getPrevExprType(null);
		// && binds tighter than ||, so operator keywords pass only after a number or string
		// expression, while every keyword outside NUM_OPERS passes. Example: "++" after a string
		// is kept, after a boolean it is dropped.
		if (pt != null && (pt.isNumber() || pt.isString()) || Arrays.binarySearch(NUM_OPERS, kw) < 0) {
			//allowed after number or string preceding and modifying operators
			//TODO: put java-like context dependency here
			if ("null".equals(kw) && reqType != null
							&& (reqType.isNumber() || reqType.isBoolean() || reqType.getEnumInfoOrNull() != null)) {
				// "null" is withheld when a number, boolean or enum value is expected.
				return;
			}
			insertAsKeyword(kw);
		}
	}


	private boolean isTrueFalse(final String kw) {
		if (!"true".equals(kw) && !"false".equals(kw)) {
			return false;
		}
		return true;
	}


	/**
	 * Works in three stages by caret position. First it offers the "import " keyword. Then, for
	 * unquoted imports, it offers library names with versions, or for quoted imports it retargets
	 * the prefix to the last path segment. In both unquoted and quoted cases it finally offers
	 * ".js" assets from the resolver.
	 */
	private void handleImport() {
		ASTElement el;
		if ((el = getCurrentElement()) instanceof ASTList) {
			el = getPrevElement();
		}
		ASTQMLImport importElement = el instanceof ASTQMLImport ? (ASTQMLImport) el
				: (ASTQMLImport) ASTElement.getParent(el, QMLParser.QML_IMPORT);
		// Does nothing when the caret element is the import's alias.
		if (importElement != null && importElement.getAs() != el) {//can be at 'as' name or at 'import' and after 'import ' without path
			String path = importElement.getPathAsString();
			final String importText = ASTElement.getText(importElement);
			final ASTQMLVersion importVersion = importElement.getVersion();
			// Gives the caret offset, which is the replacement start plus the current prefix
			// length.
			int idx = replacementStart + prefix.length();//offset in file
			// The caret is still within the "import " keyword and no path has been typed.
			if (idx < importElement.getStartCharIndex() + IMPORT.length() && (path == null || path.isEmpty())) { //import kw begin
				//propose keyword if match
				final int keywordLength = importText.length() > 6 && importText.charAt(6) == ' ' ? 7 : 6;
				final StyledString styledString = getStyleString(IMPORT, new int[prefix.length()], -1);
				addIfNotAlready(new QMLCompletionProposal(viewer, IMPORT, IMPORT, replacementStart, keywordLength,
						IMPORT.length(), keywordImage, styledString, ProposalKind.OTHER, Relevance.IMPORT,
						null, context, null));
				return;
			}
			// A double quote anywhere in the import text switches to asset-path proposals.
			final boolean startsWithQuotes = importText.indexOf('"') != -1;
			if (!startsWithQuotes) {
				//propose imports
				int lineBreakIndex;
				// When the import text runs past a line break after "import ", the typed path is
				// taken from the raw text up to that break and trimmed.
				if ((lineBreakIndex = importText.indexOf('\r')) >= IMPORT.length() ||
						(lineBreakIndex = importText.indexOf('\n')) >= IMPORT.length()) {
					path = importText.substring(IMPORT.length(), lineBreakIndex/*trim \r\n*/).trim();
				}
				final int versionLength = importVersion != null ? importVersion.getStopCharIndex() - importVersion.getStartCharIndex() : 0;
				// A negative idx means no usable typed path, so the library proposals fall into
				// the plain-word branch. Example: path "Qt" with no version and replacementLength
				// 2 gives 0, which takes the matching branch.
				idx = path == null ? -1 : path.length() + versionLength - replacementLength;
				int replaceOffset = 0;
				int rlen = 0;
				for (final ILibraryInfo li : modelInfo.getLibraryInfoSet()) {
					InfoProvider infoProvider = null;
					// Libraries from the static model get an info provider noting that setup is
					// needed. The provider is chosen by plugin name.
					if (li.isFromStaticModelInfo()) {
						infoProvider = "bb.cascades".equals(li.getPluginName()) //$NON-NLS-1$
								? QMLCompletionProposal.BB_CASCADES_IMPORT_NEEDS_SETUP_INFO_PROVIDER
								: QMLCompletionProposal.STATIC_IMPORT_NEEDS_SETUP_INFO_PROVIDER;
					}
					// Example: a library QtQuick 1.0 gives ver "1.0", pluginPrefix "QtQuick " and
					// importPrefixLength 7 + 8 = 15.
					final String ver = li.getVersionMajor() + "." + li.getVersionMinor(); //$NON-NLS-1$
					final String pluginPrefix = li.getPluginName() + " "; //$NON-NLS-1$
					final int importPrefixLength = IMPORT.length() + pluginPrefix.length();
					String prop = ""; //$NON-NLS-1$
					if (idx >= 0) {//only import prefix 
						/*verify the candidate matches*/
						final int[] matchIndexes = startWith(path, pluginPrefix);
						if (matchIndexes == null) {
							continue;
						}
						final ASTElement importPath;
						if ((importPath = importElement.getPath()) != null) {
							// The caret is at the end of a version after a complete plugin name.
							// Only the version is proposed, and only if it starts with the typed
							// version, replacing the version's text.
							if (importVersion != null && replacementStart + replacementLength == importVersion.getStopCharIndex()
									&& path.length() == pluginPrefix.length() - 1) {//within a version, plugin name with space exists
								if (ver.startsWith(importVersion.getAsString())) {
									prop = ver;
									replaceOffset = importVersion.getStartCharIndex();
									rlen = importVersion.getStopCharIndex() - importVersion.getStartCharIndex();
								}
							} else if (replacementStart > importPath.getStopCharIndex() && path.length() == pluginPrefix.length() - 1) {
								// The caret is past the path with the plugin name complete. The
								// version replaces any version element, or else the text after the
								// plugin prefix.
								if (importVersion != null) {//complete version without main part but maybe with ending part
									prop = ver;
									replaceOffset = importVersion.getStartCharIndex();
									rlen = ASTElement.getText(importVersion).length();
								} else {
									// Without a version element, the text after "import <plugin> "
									// is taken as a partial version and replaced backwards from
									// the caret.
									final String versionText = importText.length() > importPrefixLength ? importText.substring(importPrefixLength).trim() : ""; //$NON-NLS-1$
									rlen = versionText.length();//still without Major.Minor
									replaceOffset = replacementStart - rlen;
									prop = ver;
								}
							} else if (importPath != null && replacementStart >= (replaceOffset = importPath.getStartCharIndex())) {
								// The caret is inside the path. On single-line imports the
								// replacement runs to the end of the import element, otherwise
								// only to the end of the current replacement.
								prop = pluginPrefix + ver;
								rlen = importText.indexOf('\n') <= 0 && importText.indexOf('\r') <= 0 ? importElement.getStopCharIndex() - replaceOffset
										: replacementStart - replaceOffset + replacementLength;
							}
						} else {
							// No path element exists, so "<plugin> <ver>" is inserted after
							// "import ", replacing only up to the caret.
							prop = pluginPrefix + ver;
							replaceOffset = importElement.getStartCharIndex() + IMPORT.length();
							rlen = replacementStart - replaceOffset;//to avoid lib name and ver replacement
						}
						if (!prop.isEmpty()) {
							//proposal full import with version
							final QMLCompletionProposal qprop = new QMLCompletionProposal(viewer, prop, prop,
									replaceOffset, rlen, prop.length(), keywordImage,
									null, ProposalKind.OTHER, Relevance.IMPORT, infoProvider, context, null);
							proposals.add(qprop);
						}
					} else {//only cursor is enough
						// A six-character replacement means the bare word "import" was typed, so
						// the keyword and its space are included.
						if (replacementLength == "import".length()) { //$NON-NLS-1$
							prop = IMPORT;
						} else {
							prop = ""; //$NON-NLS-1$
						}
						//proposal import path without quotes to allow substitution
						prop += pluginPrefix + ver;
						insertAsWord(prop, null, null, keywordImage, Relevance.IMPORT, infoProvider);
					}
				}
			}
			else {									//propose assets
				// Example: an import path "js/ut" with the caret at 200 gives prefix "ut",
				// replacementStart 198 and replacementLength 2.
				final int offset = replacementStart + prefix.length();
				String pathAsStr = importElement.getPathAsString();
				int lastSlashIndex = pathAsStr.lastIndexOf('/');
				if (lastSlashIndex == -1) {
					prefix = pathAsStr;
					replacementStart = offset - prefix.length();
					replacementLength = prefix.length();
				} else if (lastSlashIndex + 1 <= pathAsStr.length()) {
					prefix = pathAsStr.substring(lastSlashIndex + 1);
					replacementStart = offset - prefix.length();//re-calculate offset according to new prefix
					replacementLength = prefix.length();
				}
			}
			
			// Lists assets in the folder part of the typed path, rooted at "/". Example: "js/ut"
			// and "js/" both give "/js", while "ut" gives "/".
			if (assetResolver != null) {
				final List<Selector> selectors = assetResolver.findSelectors(inputFile == null ? null : inputFile.getLocation());
				
				IPath pathPrefix = Path.ROOT;
				if (path != null) {
					IPath p = new Path(path);
					p = Path.ROOT.append(p);
					if (p.hasTrailingSeparator()) {
						pathPrefix = p.removeTrailingSeparator();
					} else if (p.segmentCount() > 1) {							
						pathPrefix = p.removeLastSegments(1);
					}
				}
				
				List<IAsset> assets = Collections.emptyList();
				try {
					// Builds a URI with the resolver's default scheme, an empty authority and the
					// folder path. Any failure leaves the asset list empty.
					URI uri = new URI(assetResolver.getDefaultScheme(), "", pathPrefix.toPortableString(), null); //$NON-NLS-1$
					assets = assetResolver.getAssetsForFolderURI(uri, true, selectors);
				} catch (Exception e) {}
				
				for (IAsset asset : assets) {
					if (asset.isFile()) {
						if (!asset.getName().endsWith(".js")) { //$NON-NLS-1$
							continue;
						}
						// An opening quote is added only for unquoted imports. A closing quote and
						// " as " are appended when the element is not a string literal.
						String importExpr = startsWithQuotes ? "" : "\"";  //$NON-NLS-1$ $NON-NLS-2$
						importExpr += asset.getName();
						if (!ASTElement.isStringLiteral(el)) {
							importExpr += "\" as ";  //$NON-NLS-1$
						}
						insertAsWord(importExpr, null, null, keywordImage, Relevance.IMPORT, null);
					}
				}
			}
		}
	}


	/**
	 * Resolves the JavaScript context at the current element. It builds a type-aware filter only
	 * when the caret is in call arguments, a variable declaration or a statement whose condition
	 * clue needs a value. It then requests in-code proposals with no qualifier parts.
	 */
	private void handleJavascript() {
		final ASTElement jsElement = getCurrentElement();
		if (jsElement != null) {
			Filter filter = null;//accept all
			final ResolutionContext jsContext = semantics.resolveJavascript(jsElement);
			final ASTElement parent = jsElement.getParent();
			final ASTMethodInvocation invocation;
			// Call arguments are detected both when the current element is the argument list
			// itself and when it is an element inside one.
			if (jsElement instanceof ASTList && parent instanceof ASTMethodInvocation) {
				invocation = (ASTMethodInvocation) parent; 
			} else if (parent instanceof ASTList && parent.getParent() instanceof ASTMethodInvocation) {
				invocation = (ASTMethodInvocation) parent.getParent();
			} else {
				invocation = null;
			}
			//get required type if parameter type is known, var decl or condition clue
			condClue = 0;//any proposals are allowed
			final ASTVarDeclarationFragment vdf = getVarDeclFrag(jsElement);
			ASTStatement stmt;
			ASTStatement parentStatement;
			if (invocation != null || vdf != null || ((stmt=ASTElement.getStatementOrParent(jsElement)) != null && condClueNeedVal(stmt) > 0)
					|| (parentStatement = ASTElement.getStatementOrParent(parent)) != null && condClueNeedVal(parentStatement) > 0) {
				if (invocation != null) {
					inArgsList = true;
					//search for parameters js & java
					final ASTName an = ASTElement.getSymbolName(invocation.getMethod());
					if (an != null) {
						final SemanticInfo si = semantics.getSemanticInfo(an);
						if (si != null) {
							IAtomInfo ai = si.getModelElementInfo();
							// When the name's semantics give no invokable, a simple name is looked
							// up among the context invokables by QML name.
							if (!(ai instanceof IInvokableInfo)) {
								if (an.isSimple()) {
									ai = findModelInvokableInfo(an.getID());
								}
							}
							if (ai instanceof IInvokableInfo) {
								final List<? extends IParameterInfo> params = ((IInvokableInfo)ai).getParameterInfoList();
								// A call with no parameters and no varargs gets no proposals from
								// this hint. noParams also suppresses the keywords of the
								// remaining hints.
								if (params == null || (params.isEmpty() && !((IInvokableInfo)ai).hasVarArgs())) {
									//next proposal
									noParams = true;
									return;
								}
								// Uses the argument position, or 0 when the current element is the
								// list itself. Positions past the parameter count leave reqType
								// unchanged.
								final int paramIndex = parent instanceof ASTList ? ((ASTList)parent).indexOf(jsElement) : 0;
								if (paramIndex < params.size()) {
									reqType = params.get(paramIndex).getTypeInfo();
								}
							}
						}
					}
				}
				final ASTSimpleName variableName = vdf != null ? vdf.getVariableName() : null;
				// accept(id) rejects the variable being declared. It matches the ID's value type
				// against the type of the enclosing assignment's left-hand side, and returns true
				// unless that match is NONE, including when no match was computed.
				filter = new Filter() {
					TypeMatch typeMatch = null;

					@Override
					public boolean accept(final String id) {
						typeMatch = null;
						if (variableName != null && variableName.getID().equals(id)) {//reject self for var
							return false;
						}
						//accept when propagates to var for type
						final ASTExpression lexp = getLeftExpr();
						if (lexp != null) {
							final ITypeInfo ti = semantics.getExpressionType(lexp);
							if (semantics instanceof QMLSemantics) {
								final Annotation an = semantics.getNameSemantics(id);
								if (an != null) {
									final SemanticInfo si = an.getLastPart();
									final ITypeInfo vti = si.getValueType();
									// When either type is unknown, the match counts as INDIRECT
									// rather than rejecting the name.
									typeMatch = ti != null && vti != null ?
											semantics.getTypeRepository().getTypeMatch(ti, vti, true, Scope.JAVASCRIPT) : TypeMatch.INDIRECT;
									//HACK: 'id' is not a type
									if (typeMatch == TypeMatch.DIRECT && "id".equals(id)) { //$NON-NLS-1$
										typeMatch = TypeMatch.INDIRECT;
									}
								} else if ("id".equals(id)) { //$NON-NLS-1$
									typeMatch = TypeMatch.INDIRECT;
								}
							}
						}
						if (typeMatch != TypeMatch.NONE) {
							return true;
						} else {
							return false;
						}
					}

					@Override
					public boolean accept(final IPropertyInfo pInfo, final IAtomInfo info, final ASTQMLObject qmlObj) {
						typeMatch = null;
						IPropertyInfo pi = pInfo;
						final ITypeInfoRepository types = modelInfo.getTypeRepository();
						ASTName lexp;
						if (pi == null && (lexp = getLeftExpr()) != null) {
							final ISemanticAnalyzes.IElementSemantics es = semantics.getElementSemantics(lexp);
							if (es != null && es.getModelElementInfo() instanceof IPropertyInfo) {
								pi = (IPropertyInfo) es.getModelElementInfo();
							}
						}
						if (pi == null && reqType != null) {
							final ITypeInfo ti = types.getTypeForAtomInfo(info);
							if (ti != null) {
								if ((typeMatch = types.getTypeMatch(reqType, ti, true, Scope.JAVASCRIPT)) != TypeMatch.NONE) {
									return true;
								} else {
									return false;
								}
							}
						}
						if (info instanceof IInvokableInfo) {
							final ITypeInfo retType = ((IInvokableInfo) info).getReturnTypeInfo();
							// The return type is dereferenced directly, so invokables must report
							// one.
							if (retType.isVoid() || retType.isError()) {
								return false;
							}
							if (condClue == 3) {
								if (retType.getSimpleValueKind() == null) {
									return true;
								} else {
									return false;
								}
							}
							if (parent.getType() == QMLParser.BINARY &&
									retType.getGroup() == ITypeInfo.Group.JAVASCRIPT_ERROR_OBJECT) {
								return false;
							}
							if (pi != null) {
								typeMatch = types.getTypeMatch(pi.getTypeInfo(), retType, true, Scope.JAVASCRIPT);
							}
							if (typeMatch != TypeMatch.NONE) {
								return true;
							}
						} else if (info instanceof IPropertyInfo) {
							if (condClue == 3 
									&& ((IPropertyInfo)info).getTypeInfo().getSimpleValueKind() != null) {
								return false;
							}
							if (pi != null) {
								// This overwrites the shared reqType with the target property's
								// type, which later keyword checks then see.
								reqType = pi.getTypeInfo();
								typeMatch = types.getTypeMatch(reqType, ((IPropertyInfo)info).getTypeInfo(), true, Scope.JAVASCRIPT);
							}
							if (typeMatch != TypeMatch.NONE) {
								return true;
							}
						} else if (info instanceof IEnumInfo) {
							if (pi != null) {
								final ITypeInfo pType = pi.getTypeInfo();
								final ITypeInfo eType = 
										types.getTypeForEnumInfo((IEnumInfo)info, pType.isArray());
								typeMatch = types.getTypeMatch(pType, eType, true, Scope.JAVASCRIPT);
							}
							if (typeMatch != TypeMatch.NONE) {
								return true;
							}
						} else if (reqType == null) {//else type unknown
								//accept in unknown condition / preceding is boolean
								return true;
						}
						return false;
					}

					@Override
					public boolean accept(final String gpPropertyID, final String gpQMLName, final IAtomInfo aInfo,
							final ASTQMLObject qmlObj) {
						return accept((IPropertyInfo)null, aInfo, qmlObj);
					}

					@Override
					public TypeMatch getLastTypeMatch() {
						return typeMatch;
					}
					
					// Finds the left-hand name of the assignment that is the parent, the parent
					// statement's expression, or the parent's parent. It returns null otherwise or
					// when the left side is not a simple name.
					private ASTName getLeftExpr() {
						ASTElement enclosing = null;
						if (parent instanceof ASTExpressionStatement) {
							enclosing = ((ASTExpressionStatement)parent).getExpression();
						} else if (parent instanceof ASTAssignment) {
							enclosing = parent;
						} else if (parent instanceof ASTExpression && parent.getParent() instanceof ASTAssignment) {
							enclosing = parent.getParent();
						}
						if (enclosing instanceof ASTAssignment) {
							final ASTExpression lexp = ((ASTAssignment)enclosing).getLeftHandSide();
							if (lexp instanceof ASTName) {
								return (ASTName)lexp;
							}
						}
						return null;
					}
					
				};
			}
			// With no filter built, the context proposes everything.
			jsContext.addProposals(semantics, this, filter, null, true);
		}
	}


	/**
	 * A linear scan returning the first context invokable whose QML name equals the given one.
	 * Arguments are not compared.
	 */
	private IInvokableInfo findModelInvokableInfo(final String qmlName) {
		//TODO: put here precise search for arguments match & lookup
		final List<? extends IInvokableInfo> invokableInfos = semantics.getModelInfo().getContextInvokableInfoList();
		for (final Iterator<? extends IInvokableInfo> iterator = invokableInfos.iterator(); iterator.hasNext();) {
			final IInvokableInfo invokableInfo = iterator.next();
			if (invokableInfo.getQMLName().equals(qmlName)) {
				return invokableInfo;
			}
		}
		return null;
	}


	/**
	 * Climbs through expression parents to a variable declaration fragment. An error node skips
	 * its expression parent. Any other element ends the search with null.
	 */
	private ASTVarDeclarationFragment getVarDeclFrag(ASTElement el) {
		ASTVarDeclarationFragment vdf = null;
		if (el instanceof ASTVarDeclarationFragment) {
			vdf = (ASTVarDeclarationFragment)el;
		} else if (el instanceof ASTExpression) {
			vdf = getVarDeclFrag(el.getParent());
		} else {
			ASTElement parent;
			if (el instanceof ASTError && (parent = el.getParent()) instanceof ASTExpression) {
				vdf = getVarDeclFrag(parent.getParent());
			}
		}
		return vdf;
	}

	/**
	 * Returns the indexes in name matched by the prefix, with leading whitespace removed, for
	 * bolding. It returns an empty array for an empty prefix and null for no match. The preference
	 * chooses camel-hump or plain matching, and prefix must be non-null.
	 */
	public static int[] startWith(final String prefix, final String name) {
		boolean isCamelHump = store.getBoolean("content_assist_camel_hump_match_logic"); //$NON-NLS-1$
		if (isCamelHump) {
			return camelHumpStartsWith(removeSpacesFromHead(prefix), name); 
		} else {
			return generalStartsWith(removeSpacesFromHead(prefix), name);
		}
	}
	
	/**
	 * Strips only leading spaces, tabs, CRs and LFs. An all-whitespace string becomes empty.
	 */
	private static String removeSpacesFromHead(final String string) {
		char[] charArray = string.toCharArray();
		int index = 0;
		while (index < charArray.length && (charArray[index] == ' ' ||
											charArray[index] == '\t' || 
											charArray[index] == '\n' || 
											charArray[index] == '\r')) {
			index++;	
		}
		return string.substring(index);
	}

	
	/**
	 * Matches prefix characters in order, ignoring case. After a match inside a word, a mismatch
	 * skips ahead to the next uppercase letter, while a mismatch before any match in the current
	 * word fails. Example: "moar" on "MouseArea" matches 0 and 1, skips to 'A', and returns
	 * [0,1,5,6].
	 */
	private static int[] camelHumpStartsWith(final String prefix, final String name) {
		int prefLen;
		if (prefix != null && (prefLen = prefix.length()) > 0) {
			int nameLen;
			if (name != null && (nameLen = name.length()) >= prefLen) {
				int nIndex = 0;
				int pIndex = 0;
				int[] matchIndexes = new int[prefLen];
				int matchedNumber = 0;
				int matchedNumberInTheWord = 0;
				while ((pIndex < prefLen) && (nIndex < nameLen)) {
					char pChar = prefix.charAt(pIndex);
					char nChar = name.charAt(nIndex);
					if (Character.toLowerCase(pChar) == Character.toLowerCase(nChar)) {//match
						matchIndexes[matchedNumber++] = nIndex;
						matchedNumberInTheWord++;
						pIndex++;
						nIndex++;
					} else {//non match
						if (matchedNumberInTheWord > 0) {//non match in the word
							//wait for new word
							boolean isNewWord = false;
							// The skip scan stops one short of the last name character, so a final
							// character is never taken as a word start.
							while (nIndex < nameLen - 1) {
								nChar = name.charAt(nIndex);
								if (Character.isUpperCase(nChar)) {
									isNewWord = true;
									break;	
								}
								nIndex++;
							}
							
							if (isNewWord) {
								matchedNumberInTheWord = 0;
							} else {
								return null;
							}
						} else {
							return null;
						}
					}
				}
				
				// Running out of name characters before the prefix is used up means no match.
				if (matchedNumber < prefLen) {
					return null;
				} else {
					return matchIndexes;
				}
			} else {
				return null;
			}
		} else {
			return new int[0];
		}
	}
	
	/**
	 * The first characters must match ignoring case. The leading run is compared contiguously, and
	 * after the first mismatch each remaining prefix character is searched forward in name.
	 * Uppercase letters compare ignoring case, other characters compare exactly. Example: "mar" on
	 * "MouseArea" gives [0,5,6].
	 */
	private static int[] generalStartsWith(final String prefix, final String name) {
		int prefLen;
		if (prefix != null && (prefLen = prefix.length()) > 0) {
			int nameLen;
			if (name != null && (nameLen = name.length()) >= prefLen) {
				if (Character.toLowerCase(prefix.charAt(0)) != Character.toLowerCase(name.charAt(0))) {
					return null;
				} else {
					// Equals prefLen here because the name is at least as long as the prefix.
					int len = Math.min(prefLen, nameLen);
					int[] matchIndexes = new int[len];
					int indexArrayIndex = 0;
					int i = 0;
					for (i = 0; i < len; i++) {
						if (Character.toLowerCase(prefix.charAt(i)) == Character.toLowerCase(name.charAt(i))) {
							matchIndexes[indexArrayIndex++] = i;
						} else {
							break;
						}
					}
					
					if (i == len) {
						return matchIndexes;
					} else {
						// Resumes scanning the name right after the mismatch. Reaching its end
						// returns null.
						int j = i;
						while (i < prefLen) {
							char pChar = Character.toLowerCase(prefix.charAt(i++));
							while(true) {
								if (j >= nameLen) {
									return null;
								}
								char nChar = name.charAt(j++);
								if (Character.isUpperCase(nChar)) {
									if (pChar == Character.toLowerCase(nChar)) {
										matchIndexes[indexArrayIndex++] = j-1;
										break;
									}
								} else {
									if (pChar == nChar) {
										matchIndexes[indexArrayIndex++] = j-1;
										break;
									} 
								}
							}
						}
						return matchIndexes;
					}
				}
			} else {
				return null;
			}
		} else {
			return new int[0];
		}
	}

	/**
	 * Skips abstract components and component IDs starting with "#js::". For each QML name that
	 * starts with an uppercase letter and matches the prefix, it inserts a bare name or a name
	 * with an object block.
	 */
	private void insertAsObject(final IComponentInfo componentInfo) {
		if (componentInfo.isAbstract() || componentInfo.getComponentID().startsWith("#js::")) { //$NON-NLS-1$
			return;
		}
		String elementName = null;
		final ASTElement current = getCurrentElement();
		if (current instanceof ASTName) {
			elementName = ((ASTName)current).getID();
		}
		int rlen = replacementLength/*item length*/;
		boolean inSharps = false;
		if (current instanceof ASTSimpleName || current instanceof ASTError) {
			// Inside a <...> list type the replacement stops at '>'. Otherwise getReplLength looks
			// for ':' and may set hasTerm.
			inSharps = isInSharps(current, replacementStart);
			rlen = getReplLength(current, inSharps ? '>' : 0);
		}
		final int replacementEnd = replacementStart + rlen;
		// The current element must not be null here. The element just after the replaced range decides block
		// handling.
		final ASTElement nextEl = ASTUtils.getElementAtIndex(current.getQML(), replacementEnd + 1);
		for (final String qmlName : modelInfo.getQMLNamesForComponentInfo(componentInfo)) {
			if (qmlName == null || qmlName.length() <= 0) {
				continue;
			}
			if (Character.isUpperCase(qmlName.charAt(0))) {
				final int[] matchIndexes = startWith(prefix.trim(), qmlName);
				if (matchIndexes == null) {
					continue;
				}

				// A bare name is used when names only are wanted, a terminator follows, or the
				// same name is already typed directly before its own object block.
				if (nameOnly || hasTerm || 
						(qmlName.equals(elementName) && nextEl.getType() == QMLParser.QML_OBJECT && current.getParent() == nextEl)) {
					final StringBuilder sb = new StringBuilder(qmlName);
					int caret = sb.length();
					//if next is '{' need separate from block
					boolean isSame = false;
					boolean hasSpace = false;
					final int docLength = document.getLength();
					try {
						// hasSpace is true when the character right after the replaced range is a
						// space.
						hasSpace = docLength >= replacementEnd + 1 && 
								" ".equals(document.get(replacementEnd, 1)); //$NON-NLS-1$
						// If neither a space follows nor the document already holds the name at
						// replacementStart, a space is appended and the caret moves past it.
						// Inside <...> only the caret moves. When the name is already there,
						// isSame makes an empty, zero-length replacement.
						if (!hasSpace && (docLength < replacementStart + caret || !(isSame = sb.toString().equals(document.get(replacementStart, caret))))) {
							if (!inSharps/*sharps don't need space before*/) {
								sb.append(" "); //$NON-NLS-1$
							}
							caret++;
						}
						// Example: a block starting 2 characters after replacementStart with the
						// 10-character "Rectangle " puts the caret at 13, just inside the brace.
						if (nextEl instanceof ASTBlock) {//keep block but put into valid position inside
							caret = nextEl.getStartCharIndex() - replacementStart + sb.length() + 1;
						}
					} catch (final BadLocationException e) {
						e.printStackTrace();
					}
					//chop replacement length if all the same
					final String displayString = nameOnly || hasTerm ? qmlName : qmlName + " {}"; //$NON-NLS-1$
					proposals.add(new QMLCompletionProposal(viewer, qmlName, isSame ? "" : sb.toString(), //$NON-NLS-1$
							replacementStart, isSame ? 0 : rlen, caret,
							objectImage, getStyleString(displayString, matchIndexes, -1), ProposalKind.OTHER, Relevance.OBJECT,
							QMLCompletionProposal.getInfoProvider(context, componentInfo), context, null));
				} else {
					insertAsObjBlock(qmlName, qmlName + " {}", Relevance.OBJECT, //$NON-NLS-1$
							QMLCompletionProposal.getInfoProvider(context, componentInfo),
							matchIndexes, rlen);
				}
			}
		}
	}


	/**
	 * Works out how much text to replace from the element's extent and the term character, or ':'
	 * when term is 0. It sets hasTerm when a terminator or an object ID makes the name complete.
	 */
	private int getReplLength(ASTElement current, char term) {
		int length = replacementLength;
		if (current != null && !(current instanceof ASTBlock)) {
			final ASTElement parent = current.getParent();
			if (current instanceof ASTSimpleName) {
				// A simple name that is an object's ID marks the name as terminated and is
				// replaced whole.
				if (parent != null && parent instanceof ASTQMLObject && ((ASTQMLObject) parent).getObjectID() == current) {
					hasTerm = true;
				}
				return current.getStopCharIndex() - current.getStartCharIndex();
			} else if ((current instanceof ASTName && parent instanceof ASTQMLObject) || 
						(current instanceof ASTExpression && parent instanceof ASTExpression)) {
				// Names under an object and expressions nested in expressions keep the default
				// length.
				return length;
			}
			final boolean isErr = current instanceof ASTError;
			int sidx = current.getStartCharIndex();
			final int eidx = isErr ? current.getStopCharIndex() : parent.getStopCharIndex();//main source fragment
			final String qtxt = ASTElement.getText(current.getQML());
			// eidx is the error's end, or the parent's end for other elements, which bounds the
			// search for the terminator.
			final int idx0 = qtxt.indexOf(term != 0 ? term : ':', sidx);//stop on ':'
			//special: if replacement of the whole could start from prompt position
			if (isErr && idx0 < 0 && replacementStart > sidx && replacementStart < eidx) {
				final String ntxt = qtxt.substring(replacementStart, eidx);
				if (ntxt.indexOf(ntxt.trim()) > 1) {
					return length;
				}
			}
			// Example: an error "col: 5" at 100 with the caret at 100 and ':' at 103 replaces 4
			// characters, including the colon, and sets hasTerm.
			if (idx0 >= sidx && idx0 < eidx && replacementStart <= idx0) {
				length = idx0 - Math.max(sidx, replacementStart);
				if (term == 0) {
					++length;
				}
				hasTerm = true;
			} else if (!nameOnly) {
				// With no terminator and full insertion, the whole fragment is replaced, or only
				// up to the first '}' after a '{' inside it.
				length = eidx - sidx;
				int idx1;
				if ((idx1 = qtxt.indexOf('{', sidx)) >= 0 && idx1 < eidx) {
					final int idx2;
					if ((idx2 = qtxt.indexOf('}', sidx)) > idx1 && idx2 < eidx) {
						length = idx2 - sidx + 1;
					}
				}
			}
		} //TODO:ASTBlock
		return length;
	}


	/**
	 * True when a '<' lies between the element's start and index, and a '>' at or after index lies
	 * within the element. An error uses its own extent unless it sits in a list type, otherwise
	 * the parent's extent is used.
	 */
	private boolean isInSharps(final ASTElement elem, final int index) {
		final ASTElement parent = elem.getParent();
		final ASTElement el = elem instanceof ASTError && !(parent instanceof ASTQMLListType) ? elem : parent;
		final String qtxt = ASTElement.getText(el.getQML());
		final int idx0;
		if ((idx0 = qtxt.indexOf('<', el.getStartCharIndex())) > 0 && idx0 < index) {
			final int idx1;
			if ((idx1 = qtxt.indexOf('>', index)) > 0 && idx1 <= el.getStopCharIndex()) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Offers each QML name of the component as a plain word with the object icon.
	 */
	public void insertAsObjectName(final IComponentInfo ci) {
		for (final String qmlName : context.getModelInfo().getQMLNamesForComponentInfo(ci)) {
			insertAsWord(qmlName, null, null, objectImage, Relevance.OBJECT,
					QMLCompletionProposal.getInfoProvider(context, ci));
		}
	}


	/**
	 * Three modes. Name-only inserts the name, adding "." when a concrete type is required, the
	 * match is indirect and the property type is not an open variant. In code or grouped, it
	 * inserts the name, with "." for groups. Otherwise it inserts "name: ".
	 */
	public void insertAsProperty(final String qmlName, final String groupPrefix, final boolean isGrouped, final boolean inCode,
								final ITypeInfoRepository.TypeMatch tm, final Relevance relevance, final InfoProvider info,
								final boolean isRO, final String requiredImport) {
		final Image propImage = isRO ? roPropertyImage : propertyImage;
		if (nameOnly) {
			String sfx = null;
			if (reqType != null && !isWildVariantType(reqType) &&
					(tm == TypeMatch.INDIRECT || tm == TypeMatch.FIRST_INDIRECT) &&
					!hasWildVariantType(info)) {//object has only property
				sfx = ".";//$NON-NLS-1$
			}
			insertAsWord(qmlName/*add group name by hands*/, sfx, null, sfx, propImage, tm, relevance,
					info, null/*template*/, requiredImport);
		} else if (inCode || isGrouped) {
			//keep safe for group names
			insertAsWord(qmlName, isGrouped ? "." : null, null, null, propImage, tm, relevance, //$NON-NLS-1$
					info, null/*template*/, requiredImport);
		} else {
			//need to check if exists
    		final ASTQMLObject pObj = (ASTQMLObject) ASTElement.getParent(getCurrentElement(), QMLParser.QML_OBJECT);
    		// The group prefix is prepended so that the existence check matches the full
    		// named-value name.
    		String fullName = ""; //$NON-NLS-1$
    		if (groupPrefix != null && !groupPrefix.isEmpty()) {
    			fullName = groupPrefix + qmlName;
    		} else {
    			fullName = qmlName;
    		}
    		final ASTQMLNamedValue nv;
			// "name: " is offered only when the enclosing object lacks this named value or has it
			// without a colon. Without an enclosing object nothing is added.
			if (pObj != null && ((nv = pObj.getNamedValue(fullName)) == null ||
					nv.getColonTokenIndex() <= 0)) {
				insertAsWord(qmlName, ": ", null, ":", propImage,  //$NON-NLS-1$ $NON-NLS-2$
						tm, relevance, info, null/*template*/, requiredImport);
			}
		}
	}


	/**
	 * True when the info provider's atom has a type that is a variant with no listed variant
	 * types.
	 */
	private boolean hasWildVariantType(final InfoProvider info) {
		if (info != null) {
			final IAtomInfo ai = info.getAtomInfo();
			if (ai != null) {
				final ITypeInfo ti = semantics.getTypeRepository().getTypeForAtomInfo(ai);
				return isWildVariantType(ti);
			}
		}
		return false;
	}


	/**
	 * A variant counts as open when its variant type list is null or empty.
	 */
	private boolean isWildVariantType(final ITypeInfo ti) {
		final List<ITypeInfo> vl;
		if (ti != null && ti.isVariant() && ((vl = ti.getVariantTypeInfoList()) == null || vl.isEmpty())) {
			return true;
		}
		return false;
	}


	/**
	 * Name-only inserts the function name in code, otherwise the signal name. In code it becomes a
	 * call template without varargs. Otherwise it builds a handler "name: {" block with the caret
	 * on an indented inner line, unless a terminator already follows.
	 */
	public void insertAsSignal(final String qmlName, final String qmlFunctionName, final List<? extends IParameterInfo> parameters,
	        final boolean inCode, final Relevance relevance, final InfoProvider info, String requiredImport) {
		if (nameOnly) {
			insertAsWord(inCode ? qmlFunctionName/*add '()' by hands*/ : qmlName, null, null,
					functionImage, relevance, info);
		} else if (inCode) {
			insertAsFunction(qmlFunctionName, parameters, false/*hasVarArgs*/,
					inCode, TypeMatch.INDIRECT, relevance, info, requiredImport);
		} else {
    		// This branch matches the signal name itself, so non-matching signals add nothing.
    		int[] matchIndexes = startWith(prefix, qmlName);
    		if (matchIndexes == null) {
    			return;
			}
    		int length = 0;
    		final ASTElement current = getCurrentElement();
    		int indentFrom = replacementStart;
    		// Error and simple-name elements measure their replacement up to ':'. A qualified name
    		// indents from its own start rather than from the caret.
    		if (current instanceof ASTSimpleName || current instanceof ASTError) {
    			length = getReplLength(current, ':');
    		} else if (current instanceof ASTQualifiedName) {
    			indentFrom = current.getStartCharIndex();
    		}
    		final StringBuilder sb = new StringBuilder(qmlName);
    		int caret = sb.length();
			if (!nameOnly && !hasTerm) {
    			final String indent = createIndentFrom(indentFrom);
    			sb.append(": {\n").append(indent).append(QMLFormatterPreferences.getIndentString());
    			caret = sb.length();
    			sb.append("\n").append(indent).append("}"); //$NON-NLS-1$ $NON-NLS-2$
    		}
			String displayString = nameOnly || hasTerm ? qmlName : qmlName + ": {}"; //$NON-NLS-1$
			int requiredImportLength = 0;
			if (requiredImport != null) {
				// The import note is appended to the display only, and its length is passed so
				// that getStyleString styles that tail.
				requiredImport = " (" + requiredImport + ")";
				displayString += requiredImport;
				requiredImportLength = requiredImport.length();
			}
			// A measured length of 0 falls back to the prefix length.
			addIfNotAlready(new QMLCompletionProposal(viewer, qmlName, sb.toString(), replacementStart, length > 0 ? length :
					replacementLength, caret, objectImage,
					getStyleString(displayString, matchIndexes, requiredImportLength), ProposalKind.OTHER, relevance, info, context, null));
		}
	}

	
	/**
	 * Builds a call template. The local prefix, which shadows the field, is inserted before the
	 * caret, and the parameter names and ")" after it, each name registered as a template
	 * variable. Example: foo(int a, string b) inserts "foo(" plus "a, b)", with variables at 4 and
	 * 7 and the display "foo(int a, string b)". No parameters gives "foo()" with the caret after
	 * ")".
	 */
	public void insertAsFunction(final String qmlFunctionName, final List<? extends IParameterInfo> parameters,
	        final boolean hasVarArgs, final boolean inCode, final TypeMatch typeMatch, final Relevance relevance, 
	        final InfoProvider info, final String requiredImport) {
		String prefix = LPAREN;
		String suffix = ""; //$NON-NLS-1$
		String dispSfx = LPAREN;
		final int paramCount = parameters != null ? parameters.size() : 0;
		final TemplateVariable[] variables = new TemplateVariable[paramCount];
		if (paramCount > 0 || hasVarArgs) {
			for (int i = 0; i < parameters.size(); i++) {
				final IParameterInfo pi = parameters.get(i);
				final ITypeInfo ti = pi.getTypeInfo();
				final String parType = ti != null ? ti.getDisplayName(modelInfo) : ""; //$NON-NLS-1$
				final String parName = pi.getParameterName();
				if (parType.length() > 0) {
					dispSfx += parType + " "; //$NON-NLS-1$
				}
				variables[i] = new TemplateVariable(parName, qmlFunctionName.length() + suffix.length() + 1);
				dispSfx += parName;
				suffix += parName;
				if (i < parameters.size() - 1) {
					suffix += DELIM;
					dispSfx += DELIM;
				}
			}
			if (hasVarArgs) {
				if (paramCount > 0) {
					dispSfx += DELIM;
				}
				dispSfx += VAR_ARGS;
			}
			if (paramCount > 0) {
				suffix += RPAREN;
			} else {
				prefix += RPAREN;
			}
		} else {//() - no params
			prefix += RPAREN;
		}
		dispSfx += RPAREN;
		insertAsWord(qmlFunctionName, prefix, suffix, dispSfx, functionImage, typeMatch, relevance, info,
				variables, requiredImport);
	}


	/**
	 * Inserts the enum's QML name followed by "." with the caret after the dot, ready for a
	 * member.
	 */
	public void insertAsEnum(final IEnumInfo enumInfo, final TypeMatch tm) {
		final String enumID = enumInfo.getQMLName(modelInfo);
		insertAsWord(enumID, ".", null, ".", enumImage, tm, Relevance.ENUM, //$NON-NLS-1$ $NON-NLS-2$
				QMLCompletionProposal.getInfoProvider(context, enumInfo), null, null);
	}


	/**
	 * Marks the keyword DIRECT, which becomes a SMART proposal.
	 */
	public void insertAsDirectKeyword(final String kw) {
		insertAsWord(kw, null, null , null, keywordImage, TypeMatch.DIRECT, Relevance.KEYWORD, null, null, null);
	}


	/**
	 * "{}" becomes an indented empty block unless only names are wanted. Other keywords get a
	 * trailing space unless nameOnly is set.
	 */
	private void insertAsKeyword(final String keyword) {
		final Relevance relevance = Relevance.KEYWORD;
		if ("{}".equals(keyword) && !nameOnly) { //$NON-NLS-1$
			insertAsObjBlock("", keyword, relevance, null, null, replacementLength); //$NON-NLS-1$
		} else {
			insertAsWord(keyword, nameOnly ? null : " ", null, keywordImage, relevance, null);//obj name must be typed //$NON-NLS-1$
		}
	}


	/**
	 * Builds "Name {", an indented blank line and a closing "}", with the caret on the inner line.
	 * After a named value's colon it replaces from just after the colon, including a simple-name
	 * value, and adds a leading space. After an error, when the prefix ends in a space, it
	 * replaces from the error's start.
	 */
	private void insertAsObjBlock(final String qmlName, final String dispName, final Relevance relevance,
								final InfoProvider info, final int[] matchIndexes, int rlen) {
		int replaceOffset = replacementStart;
		int indentFrom = replaceOffset;
		final ASTElement previous = getPrevElement();
		String leadingSpace = "";
		if (previous instanceof ASTQMLNamedValue) {
			final int colonIndex = ((ASTQMLNamedValue)previous).getColonTokenIndex();
			indentFrom = previous.getStartCharIndex();
			// Example: colon at 50, replacementStart 52 and a simple-name value of 3 characters
			// give replaceOffset 51 and rlen 4.
			if (colonIndex < replaceOffset) {
				replaceOffset = colonIndex + 1;
				if (replacementStart - replaceOffset >= 0) {
					rlen = replacementStart - replaceOffset;
					final ASTElement value = ((ASTQMLNamedValue)previous).getValue();
					if (value instanceof ASTSimpleName) {
						rlen += value.getStopCharIndex() - value.getStartCharIndex();
					}
				}
			}
			leadingSpace = " ";
		} else if (previous instanceof ASTError && prefix.endsWith(" ")) { // insert block here  
			replaceOffset = previous.getStartCharIndex();
			rlen = prefix.length(); 
			indentFrom = replaceOffset;
		}
		final String indent = createIndentFrom(indentFrom);
		final StringBuilder sb = new StringBuilder(leadingSpace);
		if (!qmlName.isEmpty()) {
			sb.append(qmlName).append(" ");
		}
		sb.append("{\n").append(indent).append(QMLFormatterPreferences.getIndentString());
		final int caret = sb.length();
		sb.append("\n").append(indent).append("}");//looks strange but who knows the minimal indent? //$NON-NLS-1$ $NON-NLS-2$
		// Without a required type or component info the match stays FIRST_INDIRECT. Only a DIRECT
		// match makes the block SMART.
		TypeMatch tm = TypeMatch.FIRST_INDIRECT;
		if (reqType != null && info != null) {
			final IAtomInfo ai = info.getAtomInfo();
			if (ai instanceof IComponentInfo) {
				final TypeInfoRepository tir = semantics.getTypeRepository();
				tm = tir.getTypeMatch(reqType, tir.getTypeForComponentInfo((IComponentInfo)ai, false), true, Scope.QML);
			}
		}
		final ProposalKind kind = tm == TypeMatch.DIRECT ? ProposalKind.SMART : ProposalKind.OTHER; 
		proposals.add(new QMLCompletionProposal(viewer, qmlName, sb.toString(), replaceOffset, rlen,
								caret, objectImage, getStyleString(dispName, matchIndexes, -1), kind, relevance, info, context, null));
	}


	/**
	 * Quotes the path and replaces the text of the current expression, or of a named value's
	 * expression value. Otherwise it replaces nothing, with the caret after the closing quote.
	 */
	public void insertAsString(final String path) {
		final String qpath = "\"" + path + "\""; //$NON-NLS-1$ $NON-NLS-2$
		int rlen = 0;
		ASTElement el = getCurrentElement();
		if (el instanceof ASTExpression || (el instanceof ASTQMLNamedValue &&
				(el = ((ASTQMLNamedValue)el).getValue()) instanceof ASTExpression)) {
			rlen = ASTElement.getText(el).length();
		}
		final int caret = qpath.length();//cursor after closing quote
		proposals.add(new QMLCompletionProposal(viewer, qpath, qpath, replacementStart, rlen, caret,
				 keywordImage, getStyleString(qpath, null, -1), ProposalKind.SMART, Relevance.JS_VAR, null, context, null));
	}


	/**
	 * The suffix goes before the caret, with INDIRECT match and no template variables or required
	 * import.
	 */
	public void insertAsWord(final String word, final String suffix, final String displaySuffix,
			final Image image, final Relevance relevance, final InfoProvider info) {
		insertAsWord(word, suffix, null, displaySuffix, image, TypeMatch.INDIRECT, relevance, info, null, null);
	}


	/**
	 * Common insertion path. It drops words the prefix does not match and builds word plus
	 * pre-caret suffix, caret, post-caret suffix. It picks the replacement length from the AST
	 * around the caret, then deduplicates through addIfNotAlready.
	 */
	public void insertAsWord(final String word, final String preCaretSuffix, final String postCaretSuffix,
				final String displaySuffix, final Image image, final TypeMatch typeMatch, final Relevance relevance,
				final InfoProvider info, final TemplateVariable[] variables, final String requiredImport) {
		// Example: requiredImport "import A 1.2" gives the display "word (import A 1.2)", and only
		// the last 14 characters are styled.
		String displayName = displaySuffix != null ? word + displaySuffix : word;
		int requiredImportLength = 0;
		if (requiredImport != null) {
			final String requiredImportPart = "(" + requiredImport + ")";
			requiredImportLength = requiredImportPart.length();
			displayName += " " + requiredImportPart;
		}
		final int[] matchIndexes = startWith(prefix, word);
		if (matchIndexes != null) {
			final StringBuffer sb = new StringBuffer(word);
			if (preCaretSuffix != null) {
				sb.append(preCaretSuffix);
			}
			final int caret = sb.length();//cursor after suffix
			if (postCaretSuffix != null) {
				sb.append(postCaretSuffix);
			}
			int rlen = replacementLength;
			final ASTElement current = getCurrentElement();
			// The current element is dereferenced directly, so one must exist at the caret.
			ASTElement parent = current.getParent();
			boolean beforeText = false;
			// Checks for non-whitespace right at the replacement start. A BadLocationException
			// leaves it false.
			try {
				beforeText = document.getLength() > replacementStart &&
									document.getChar(replacementStart) > ' ';//non-whitespace at replacement start
			} catch (BadLocationException e) {
			}
			// Text after the caret inside a method name, not its arguments, is replaced up to the
			// end of the invocation.
			if (parent instanceof ASTMethodInvocation
					&& current != ((ASTMethodInvocation)parent).getArgs() && beforeText) {
				//replace method name only
				rlen = parent.getStopCharIndex() - replacementStart;
			} else if (current instanceof ASTSimpleName) {
				// A simple name is replaced in full, whatever the prefix length.
				rlen = current.getStopCharIndex() - current.getStartCharIndex();
			} else if (current instanceof ASTQualifiedName && beforeText) {
				// Replaces from the part holding the caret, or the previous part when that part
				// has no start, to the end of the qualified name.
				final ASTQualifiedName aqn = (ASTQualifiedName)current;
				int partIndex = aqn.getPartIndex(context.getCaretPosition());
				if (partIndex >= 0 && aqn.getPartNum() > partIndex) {
					int partStart = aqn.getPart(partIndex).getStartCharIndex();
					if (partStart < 0 && partIndex > 0) {
						partStart = aqn.getPart(partIndex - 1).getStartCharIndex();
					}
					if (partStart >= 0) {
						rlen = aqn.getStopCharIndex() - partStart;
					}
				}
			} else if (current instanceof ASTVarDeclaration) {
				//replace var decl if not in initializer
				for (final ASTVarDeclarationFragment vdf : ((ASTVarDeclaration)current).getVariables()) {
					// The first fragment whose '=' comes after the caret is replaced from the
					// declaration's start through the end of its variable name.
					if (replacementStart < vdf.getAssignTokenIndex()) {
						rlen = vdf.getVariableName().getStopCharIndex() - current.getStartCharIndex();
						break;
					}
				}
			} else if (!nameOnly && rlen == 0 && current instanceof ASTError &&
					(!(parent instanceof ASTQMLNamedValue) || ((ASTQMLNamedValue)parent).getValue() != null)) {
				// Applies to error nodes with nothing typed, except a value-less named value. A
				// ':' display suffix without a terminator measures up to ':'.
				rlen = getReplLength(current, ":".equals(displaySuffix) && !hasTerm ? ':' : 0); //HACK: case js var in object
			}
			final ProposalKind kind = typeMatch == TypeMatch.DIRECT ? ProposalKind.SMART : ProposalKind.OTHER; 
			addIfNotAlready(new QMLCompletionProposal(viewer, word, sb.toString(), replacementStart, rlen, caret,
					image, getStyleString(displayName, matchIndexes, requiredImportLength), kind, relevance, info, context, variables));
		}
	}

	/**
	 * Each match index bolds one character. A positive requiredImportLength styles that many
	 * trailing characters; -1 or 0 styles none.
	 */
	static StyledString getStyleString(String displayName, int[] matchIndexes, int requiredImportLength) {
		// Indexes must fall within displayName. The import styling counts back from the end of the
		// display string.
		StyledString styledString = new StyledString(displayName);
		if (matchIndexes != null) {
			for (int i=0; i<matchIndexes.length; i++) {
				styledString.setStyle(matchIndexes[i], 1, matchStyler);
			} 
		}
		if (requiredImportLength > 0) {
			styledString.setStyle(displayName.length() - requiredImportLength, requiredImportLength, requiredImportStyler); 
		}
		return styledString;
	}

	
	/**
	 * Proposals judged the same are kept once. The new one replaces the old only when the
	 * comparator ranks the old one after it.
	 */
	private void addIfNotAlready(final QMLCompletionProposal qprop) {
		for (int i = 0; i < proposals.size(); i++) {
			final QMLCompletionProposal cp = proposals.get(i);
			if (cp.isSameProposal(qprop)) {//filter
				if (QMLCompletionProposal.COMPARATOR.compare(cp, qprop) > 0) {
					proposals.set(i, qprop);//keep the better ordered one
				}
				return;
			}
		}
		proposals.add(qprop);
	}
	
	
	/**
	 * Uses the hint's element unless it is missing or a named value. Otherwise it looks up the
	 * whole model's AST at replacementStart once and caches the result in curEl. A comment
	 * starting at or after the caret yields the hint's element instead.
	 */
	public ASTElement getCurrentElement() {
		final ASTElement proposalElement = astProposal != null ? astProposal.getElement() : null;
		if (proposalElement != null && !(proposalElement instanceof ASTQMLNamedValue)) {
			return proposalElement;//from proposal
		}
		if (curEl == null) {
			curEl = ASTUtils.getElementAtIndex2(
									 context.getASTElementFor(context.getModel()),
										replacementStart);
		}
		if (proposalElement != null && curEl instanceof ASTComment && replacementStart <= curEl.getStartCharIndex()) {
			return proposalElement;//inner value of comment
		}
		return curEl;
	}
	
	/**
	 * Recomputed on every call from the whole model's AST, skipping whitespace before
	 * replacementStart.
	 */
	public ASTElement getPrevElement() {
		return ASTUtils.getElementBeforeIndexIgnoreSpace(
				 context.getASTElementFor(context.getModel()),
				replacementStart);
	}
	
	/**
	 * Returns the leading whitespace of the line holding offset, taken from the line start up to
	 * offset. Example: a line "    Rectangle {" gives four spaces. Bad offsets print a stack trace
	 * and give "".
	 */
	private String createIndentFrom(final int offset) {
		IRegion info;
		try {
			info = document.getLineInformationOfOffset(offset);
		} catch (final BadLocationException e) {
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
		final int lineStart = info.getOffset();
		try {
			final String line = document.get(lineStart, offset - lineStart);
			final int firstNonWS = ASTUtils.findFirstNonWS(line, 0, line.length());
			return line.substring(0, firstNonWS);
		} catch (BadLocationException e) {
			e.printStackTrace();
			return ""; //$NON-NLS-1$
		}
	}


	public Image getKeywordImage() {
		return keywordImage;
	}
	
	
	public Image getVarImage() {
		return varImage;
	}


	/**
	 * Returns bit flags: 1 when the given property element is a sibling in the current list, and 2
	 * when a named value there carries sigName. Example: both present gives 3. Outside a list it
	 * returns 0.
	 */
	public int hasPropOrSigName(final ASTQMLProperty propElem, final String sigName) {
		int hasPSN = 0;
		ASTElement current = getCurrentElement();
		if (current instanceof ASTError && current.getParent() instanceof ASTList) {
			current = current.getParent();
		}
		if (current instanceof ASTList
				|| current instanceof ASTSimpleName && current.getParent() instanceof ASTQMLNamedValue
										&& (current = current.getParent().getParent()) instanceof ASTList) {
			for (final Iterator<ASTElement> iterator = ((ASTList)current).iterator(); iterator.hasNext();) {
				final ASTElement el = iterator.next(); 
				if (propElem.equals(el)) {
					hasPSN |= 1;
				} else if (el instanceof ASTQMLNamedValue) {
					final ASTName ne = ((ASTQMLNamedValue)el).getName();
					if (ne != null && sigName.equals(ne.getID())) {
						hasPSN |= 2;//found signal name
					}
				}
			}
			return hasPSN;
		}
		return hasPSN;
	}
	
	
	/**
	 * Tells whether the caret sits in the value of a named value or property. For lists, where a
	 * string may parse as a list, it first retargets to the preceding element or the error's
	 * parent. It then checks the element, its parent, and the parent's parent property.
	 */
	public boolean isCurrPropValue() {
		ASTElement current = getCurrentElement();
		// A preceding named value with no value, ending before this list, means the caret is its
		// pending value.
		if (current instanceof ASTList) {//URL value inside string literal may have itself prompter
			final ASTElement previous = getPrevElement();
			if (previous instanceof ASTQMLNamedValue && ((ASTQMLNamedValue)previous).getValue() == null &&
					previous.getStopCharIndex() < current.getStopCharIndex()) {
				return true;
			}
			ASTElement parent;
			// An error inside a qualified name that is a named value's value also counts.
			if (previous instanceof ASTError && (current = previous.getParent()) instanceof ASTQualifiedName
						&& isNamedValueVal((parent = previous.getParent().getParent()), current)) {
				return true;
			}
			// After the checks above, the element before the caret, or an error's parent, stands
			// in for the list.
			current = previous instanceof ASTError ? previous.getParent() : previous;//string parsed as list
		}
		ASTElement parent;
		// The parent is dereferenced without a check, so the element must have one.
		if (isNamedValueVal(parent = current.getParent(), current)) {
			return true;
		}
		if (isPropValue(parent, current)) {
			return true;
		}
		if (isPropValue(parent.getParent(), parent)) {
			return true;
		}
		return false;
	}


	private boolean isNamedValueVal(final ASTElement prop, final ASTElement elem) {
		if (prop instanceof ASTQMLNamedValue && elem.equals(((ASTQMLNamedValue)prop).getValue()) &&
															((ASTQMLNamedValue)prop).getName() != null) {
			return true;
		}
		return false;
	}


	private boolean isPropValue(final ASTElement prop, final ASTElement elem) {
		if (prop instanceof ASTQMLProperty && elem.equals(((ASTQMLProperty)prop).getPropertyValue())) {
			return true;
		}
		return false;
	}


	public int getCurrentIndex() {
		return replacementStart;
	}


	/**
	 * Decides whether the caret is where new object members, blocks or signal-handler code may
	 * start. Blocks, lists and a comment at the caret defer to the preceding element when only
	 * whitespace separates it from the caret.
	 */
	public boolean isInBlockObjListOrSigH() {
		ASTElement current = getCurrentElement();
		if (current instanceof ASTBlock || current instanceof ASTList
				||  current instanceof ASTComment && current.getStartCharIndex() == replacementStart)
		{
			ASTElement previous = getPrevElement();
			// The preceding element is dereferenced directly, so one must exist.
			final int stpidx = previous.getStopCharIndex();
			//use as current expr. element if no other before
			if (stpidx == replacementStart ||
					stpidx < replacementStart && ASTUtils.onlyWhiteSpaces(
					context.getText().substring(stpidx, replacementStart))) {
				current = previous instanceof ASTError ? previous.getParent() : previous;
			}
		}
		ASTElement parent = current.getParent();
		// A qualified name leading a parent that spans a line break starts a new line, so the
		// grandparent decides.
		if (current instanceof ASTQualifiedName && current.getStartCharIndex() == parent.getStartCharIndex()) {
			final String txt = context.getText().substring(parent.getStartCharIndex(),
															parent.getStopCharIndex());
			if (txt.indexOf('\r') > 0 || txt.indexOf('\n') > 0) {
				parent = parent.getParent();//first token in new line, can add
			}
		}
		int cidx = 0;
		// Accepts blocks, lists or qualified names directly in an object, and names before a colon
		// or in signal handlers. It also accepts top-level qualified calls, list members of
		// objects that are not property declarations, and names in statements within blocks.
		if (current instanceof ASTBlock ||
				(parent instanceof ASTQMLObject &&
						((current instanceof ASTList && !isPropValErr()) ||
							current instanceof ASTQualifiedName)) ||
					(current instanceof ASTName &&
							((parent instanceof ASTQMLNamedValue &&
								((cidx = ((ASTQMLNamedValue)parent).getColonTokenIndex()) < 0 ||
								getSignal((ASTQMLNamedValue)parent) != null)) ||
							isExprStmtInBlock(parent) || replacementStart < cidx)) ||
					(current instanceof ASTQualifiedName /*interfering with property*/
									&& parent instanceof ASTMethodInvocation &&
											!(parent.getParent() instanceof ASTExpression)) ||
					(parent instanceof ASTList &&
						parent.getParent() instanceof ASTQMLObject &&
							!(current instanceof ASTQMLProperty) &&//unnamed in props
							(!(current instanceof ASTQMLNamedValue) ||
								((cidx = ((ASTQMLNamedValue)current).getColonTokenIndex()) > 0 && replacementStart < cidx) ||
								 (cidx < 0 && ((ASTQMLNamedValue)current).getName() != null)))/*in signal handler*/ ||
					(parent instanceof ASTQualifiedName && isExprStmtInBlock(parent.getParent())))//blockless
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Returns the signal info resolved for the named value's name, or null when the name is not a
	 * signal.
	 */
	public ISignalInfo getSignal(final ASTQMLNamedValue nv) {
		final ASTName name = nv.getName();
		final ISemanticAnalyzes.IElementSemantics esem = semantics.getElementSemantics(name);
		IAtomInfo ai;
		if (esem != null && (ai = esem.getModelElementInfo()) instanceof ISignalInfo) {
			return (ISignalInfo) ai;
		}
		return null;
	}
	
	
	/**
	 * True when the element before the caret is an error inside a qualified name that is a
	 * property declaration's value.
	 */
	private boolean isPropValErr() {
		ASTElement parent;
		final ASTElement previous;
		if ((previous = getPrevElement()) instanceof ASTError &&
				(parent = previous.getParent()) instanceof ASTQualifiedName
					&& parent.getParent() instanceof ASTQMLProperty) {
			return true;
		}
		return false;
	}


	/**
	 * True only for an expression statement whose parent is a block.
	 */
	private boolean isExprStmtInBlock(final ASTElement el) {
		if (el instanceof ASTExpressionStatement && el.getParent() instanceof ASTBlock) {
			return true;
		}
		return false;
	}


	/**
	 * Completes a URL inside a string literal. Fixed schemes are offered while the typed text is a
	 * prefix of them. Resolver schemes are offered the same way, and once the typed text starts
	 * with a resolver scheme plus ":///", the assets in that folder are listed.
	 */
	private void handleURLValue(final ASTString elem) {
		final int caretPos = context.getCaretPosition();
		final int elemStart = elem.getStartCharIndex() + 1;//after opening quote
		// The caret is clamped to just after the opening quote, so the typed text is never
		// negative in length.
		final int caret = caretPos < elemStart ? elemStart : caretPos;
		final String strOrig = elem.getValue().substring(0, caret - elemStart);
		final String uriString = ASTString.decode(strOrig);
		final int segmentStart = getSegmentStart(elemStart, strOrig, caret, assetResolver);
		if ("file://".startsWith(uriString)) {
			insertAsURL("", "file://", segmentStart, caret, keywordImage);
		}
		if ("http://".startsWith(uriString)) {
			insertAsURL("", "http://", segmentStart, caret, keywordImage);
		}
		if ("https://".startsWith(uriString)) {
			insertAsURL("", "https://", segmentStart, caret, keywordImage);
		}
		if ("ftp://".startsWith(uriString)) {
			insertAsURL("", "ftp://", segmentStart, caret, keywordImage);
		}
		if ("qrc://".startsWith(uriString)) {
			insertAsURL("", "qrc://", segmentStart, caret, keywordImage);
		}
		
		if (assetResolver != null) {
			List<UIAResolver.SchemeType> schemes = assetResolver.getAvailableSchemes();
			
			for (UIAResolver.SchemeType schemeType : schemes) {
				if (assetResolver.isRecognizableScheme(schemeType.getScheme())) {
					
					String schemeStr = schemeType.getScheme();
					String scheme = schemeStr + URI_MIDDLE_PART;
					String schemeTest = schemeStr + "://";
					
					// The test uses "://", while the inserted text ends in ":///".
					if (schemeTest.startsWith(uriString)) {
						insertAsURL("", scheme, segmentStart, caret, keywordImage);
					}
					
					if (uriString.startsWith(scheme)) {
					
						List<Selector> selectors = assetResolver.findSelectors(inputFile.getLocation());
						
						IPath path = Path.fromPortableString(uriString.substring(scheme.length() - 1));
						if (path.hasTrailingSeparator()) {
							path = path.removeTrailingSeparator();
						} else {
							path = path.removeLastSegments(1);
						}
						
						List<IAsset> assets = new ArrayList<IAsset>(0);
						try {
							URI uri = new URI(scheme + path.toPortableString());
							assets = assetResolver.getAssetsForFolderURI(uri, true, selectors);
						} catch (Exception e) {
							// A bad URI or a lookup failure ends the whole method, skipping any
							// remaining schemes.
							return;
						}
											
						// Collects asset URLs already proposed so that each appears once.
						List<String> existingFiles = new ArrayList<String>();
												
						String name = null;
						if (elem.getParent() instanceof ASTQMLNamedValue) {
							// The named value's name is dereferenced directly, so it must exist.
							name = ((ASTQMLNamedValue)elem.getParent()).getName().getID();
						}
						
						String prefix = getLastPart(uriString);
						
						for (IAsset asset : assets) {
							String assetURL = assetResolver.getURIfromAsset(asset).toString();					
							if (!existingFiles.contains(assetURL) && assetURL.startsWith(uriString)) {
								existingFiles.add(assetURL);
								
								if (asset.isFile()) {									
									IPath iPath = asset.getFullPath();
									
									// Properties recognised as image sources list only image
									// files.
									boolean containsIS = 
											name != null && HardCodedModelData.isImageSourceProperty(name);
									if (containsIS && !FileIndexerUtil.isImageFile(iPath)) {
										continue;
									}
									Image image = getImage(iPath);
									// A file replaces from the segment start to the last character
									// inside the quotes, so the remaining text in the string is
									// overwritten.
									insertAsURL(false, prefix, getLastPart(assetURL), 
											segmentStart, elem.getLastCharInQuotesIndex(), image);
									
								} else {
									List<Selector> selectorList = 
											assetResolver.findSelectors(new String[] {asset.getName()});
									
									// A folder is offered with a trailing "/" only when its name
									// is not a selector name, and it replaces only up to the
									// caret.
									if (selectorList.isEmpty()) {
										insertAsURL(true, prefix, getLastPart(assetURL) + "/", 
												segmentStart, caret, assetFolder);
									}
								}
							}						
						}
					}
				}
			}			
		}
	}	
	
	/**
	 * Picks the icon by file type: image, QML component, or the generic file image.
	 */
	private Image getImage(IPath filename) {
		if (FileIndexerUtil.isImageFile(filename)) {
			return assetImage;
		} else if (FileIndexerUtil.isQMLComponentFile(filename)) {
			return assetQML;
		} else {
			return assetFile;
		}
	}
	
	
	/**
	 * The current element must be an ASTString. Its name comes from the enclosing property, named
	 * value or assignment, and URL completion runs only when that name's value type is equivalent
	 * to the QML URL type.
	 */
	private void handleURLProperty() {
		final ASTString elem = (ASTString)getCurrentElement();
		ASTName name = null;
		final ASTElement parent = elem.getParent();
		if (parent instanceof ASTQMLProperty) {
			name = ((ASTQMLProperty)parent).getPropertyName();
		} else if (parent instanceof ASTQMLNamedValue) {
			name = ((ASTQMLNamedValue)parent).getName();
		} else if (parent instanceof ASTAssignment) { 
			final ASTExpression le = ((ASTAssignment)parent).getLeftHandSide();
			if (le instanceof ASTName) {
				name = (ASTName) le;
			}
		}
		if (name != null && semantics != null) {
			final Annotation an = semantics.getNameSemantics(name);
			if (an != null) {
				final SemanticInfo info = an.getLastPart();
				if (info != null && ITypeInfoRepository.QML_URL.isEquivalentTo(info.getValueType())) {
					handleURLValue(elem);
				}
			}
		}
	} 
	
	
	/**
	 * Inserts a file entry rather than a folder one.
	 */
	public void insertAsURL(final String prefix, final String replaceStr, final int repStart,
							final int repStop, final Image image) {
		insertAsURL(false, prefix, replaceStr, repStart, repStop, image);
	}


	/**
	 * Proposes only when the current element, or a property's value, is a string. It bolds the
	 * first prefix-length characters and puts the caret at the end of the inserted text.
	 */
	public void insertAsURL(final boolean isFolder, final String prefix, final String replaceStr, final int repStart,
							final int repStop, final Image image) {
		int rlen = 0;
		ASTElement elem = getCurrentElement();
		if (elem instanceof ASTQMLProperty) {
			elem = ((ASTQMLProperty)elem).getPropertyValue();
		}
		if (elem instanceof ASTString) {
			rlen = repStop - repStart;
			int caret = replaceStr.length();
			int[] matchIndexes = new int[prefix.length()];
			for (int i = 0; i < matchIndexes.length; i++) {
				matchIndexes[i] = i;
			}
			final Relevance rel = isFolder ? Relevance.ASSET_FOLDER : Relevance.ASSET_FILE;
			proposals.add(new QMLCompletionProposal(viewer, replaceStr, replaceStr, repStart, rlen, caret, image,
					getStyleString(replaceStr, matchIndexes, -1), ProposalKind.SMART, rel, null, context, null));
		}
	}
	
	
	/**
	 * Returns the text after the last '/'. Example: "a/b/c.png" gives "c.png", and a trailing
	 * slash gives "".
	 */
	private static String getLastPart(String url) {
		int index = url.lastIndexOf('/');
		if (index != -1) {
			url = url.substring(index + 1);
		}
		return url;
	}
	
	
	/**
	 * Returns the document offset of the segment being typed, just after the last '/' before the
	 * caret. Offsets inside a recognised scheme prefix return elemStart. Example: elemStart 10 and
	 * typed "img/ab" give 14.
	 */
	private static int getSegmentStart(int elemStart, String uriString, int caret, UIAResolver resolver) {
		String scheme = null;
		if (resolver != null) {
			for (UIAResolver.SchemeType schemeType : resolver.getAvailableSchemes()) {
				String schemeStr = schemeType.getScheme();
				if (resolver.isRecognizableScheme(schemeStr)) {
					if (uriString.startsWith(schemeStr + URI_MIDDLE_PART)) {
						scheme =  schemeStr + URI_MIDDLE_PART;
						break;
					}
				}
			}
		}
					
		// Scans back from the last typed character to the nearest '/'.
		int idx = caret - elemStart - 1;
		while (idx > 0 && uriString.charAt(idx) != '/') {
			--idx;
		}
		if (idx > 0) {
			++idx;
		} else {
			idx = 0;
		}
		int start;
		// A segment that begins inside the scheme text restarts at the opening quote, so the whole
		// scheme is replaced.
		if (scheme != null && idx < scheme.length()) {
			start = elemStart;
		} else {
			start = elemStart + idx;
		}
		
		return start;
	}

	
	public int getCondClue() {
		return condClue;
	}
	
	
	/**
	 * Stores the statement's clue at the replacement start in condClue and returns its lowest bit.
	 */
	public int condClueNeedVal(final ASTStatement stmt) {
		return (condClue = stmt.getCondClue(replacementStart)) & 1;
	}

	
	/**
	 * Assumes the current element lies inside a QML object that has an ID, since both are
	 * dereferenced.
	 */
	@Override
	public String getParentQMLObjectName() {
		final ASTQMLObject obj = (ASTQMLObject) ASTElement.getParent(getCurrentElement(), QMLParser.QML_OBJECT);
		return obj.getObjectID().getID();
	}


	public Set<IFile> getIndexedImageFiles() {
		return snapshot.getImageFiles();
	}

	/**
	 * The type is computed only while no cached type exists. A null type is retried on later
	 * calls.
	 */
	public ITypeInfo getPrevExprType(final ASTElement el) {
		if (prevExprType == null) {
			ASTElement previous = el != null ? el : getPrevElement();
			if (previous instanceof ASTExpression) {
				prevExprType = semantics.getExpressionType((ASTExpression)previous);
			}
		}
		return prevExprType;
	}

	public ITypeInfo getReqType() {
		return reqType;
	}
	
	/**
	 * Rejects only invokables with void return types and accepts all other members and IDs,
	 * without recording a type match.
	 */
	private class InvokableFilter implements Filter {

		@Override
		public boolean accept(final IPropertyInfo pInfo, final IAtomInfo info, final ASTQMLObject qmlObj) {
			if (info instanceof IInvokableInfo) {
				final ITypeInfo retType = ((IInvokableInfo)info).getReturnTypeInfo();
				return !retType.isVoid();
			}
			return true;
		}

		@Override
		public boolean accept(final String id) {
			return true;
		}

		@Override
		public TypeMatch getLastTypeMatch() {
			return null;
		}

		@Override
		public boolean accept(final String gpPropertyID, final String gpQMLName, final IAtomInfo aInfo, final ASTQMLObject qmlObj) {
			return accept((IPropertyInfo)null, aInfo, qmlObj);
		}
		
	}


	/**
	 * The overloads below wrap an atom info in an info provider when present, and some look up the
	 * required import from the model.
	 */
	public void insertAsWordWithKeywordImage(final String word, final Relevance relevance) {
		insertAsWord(word, null, null, keywordImage, relevance, null);
	}


	public void insertAsWordWithKeywordImage(String word, Relevance relevance, IAtomInfo atomInfo) {
		insertAsWord(word, null, null, keywordImage, relevance,
				atomInfo != null ? QMLCompletionProposal.getInfoProvider(context, atomInfo) : null);
	}


	public void insertAsWordWithKeywordImage(String word, TypeMatch typeMatch, Relevance relevance, IAtomInfo atomInfo) {
		insertAsWord(word, null, null, null, keywordImage, typeMatch, relevance,
				atomInfo != null ? QMLCompletionProposal.getInfoProvider(context, atomInfo) : null,
						null/*variables*/, null/*requiredImport*/);
	}


	public void insertAsWordWithVarImage(String word, final TypeMatch typeMatch, Relevance relevance) {
		insertAsWord(word, null, null, null, varImage, typeMatch, relevance, null, null,
				null/*requiredImport*/);
	}


	public void insertAsFunction(String qmlFunctionName, List<? extends IParameterInfo> parameters,
			boolean hasVarArgs, boolean inCode, TypeMatch typeMatch, Relevance relevance, 
			IInvokableInfo iInfo) {
		// The required import is looked up from the model even when iInfo is null.
		insertAsFunction(qmlFunctionName, parameters, hasVarArgs, inCode, typeMatch, relevance,
				iInfo != null ? QMLCompletionProposal.getInfoProvider(context, iInfo) : null,
				semantics.getModelInfo().getRequiredImportForInvokable(iInfo));
	}


	public void insertAsWordWithFunctionImage(String word, TypeMatch typeMatch,
			Relevance relevance, IAtomInfo info) {
		insertAsWord(word, null, null, null, functionImage, typeMatch, relevance,
				info != null ? QMLCompletionProposal.getInfoProvider(context, info) : null,
						null/*variables*/, null/*requiredImport*/);
	}


	public void insertAsProperty(String qmlName, String groupPrefix, boolean isGrouped, boolean inCode,
			TypeMatch tm, Relevance relevance, IPropertyInfo pInfo, boolean isRO) {
		insertAsProperty(qmlName, groupPrefix, isGrouped, inCode, tm, relevance,
				pInfo != null ? QMLCompletionProposal.getInfoProvider(context, pInfo) : null,
						isRO, semantics.getModelInfo().getRequiredImportForProperty(pInfo));
	}


	public void insertAsWordWithKeywordImage(String word, String preCaretSuffix,
			String postCaretSuffix, String displaySuffix, TypeMatch typeMatch, Relevance relevance,
			IAtomInfo atomInfo) {
		insertAsWord(word, preCaretSuffix, postCaretSuffix, displaySuffix, keywordImage, typeMatch, relevance,
				atomInfo != null ? QMLCompletionProposal.getInfoProvider(context, atomInfo) : null,
						null/*variables*/, null/*requiredImport*/);
	}


	public void insertAsSignal(String qmlName, String qmlFunctionName,
			List<? extends IParameterInfo> parameters, boolean inCode, Relevance relevance, ISignalInfo sInfo) {
		insertAsSignal(qmlName, qmlFunctionName, parameters, inCode, relevance,
				sInfo != null ? QMLCompletionProposal.getInfoProvider(context, sInfo) : null,
						semantics.getModelInfo().getRequiredImportForInvokable(sInfo));
	}


	public void insertAsPropertyWithIDInfo(String qmlName, String groupPrefix,
			boolean isGrouped, boolean inCode, TypeMatch tm, Relevance relevance, boolean isRO) {
		// Uses the shared ID info provider and passes no required import.
		insertAsProperty(qmlName, groupPrefix, isGrouped, inCode, tm, relevance, QMLCompletionProposal.ID_INFO_PROVIDER,
				isRO, null/*requiredImport*/);
	}
}
