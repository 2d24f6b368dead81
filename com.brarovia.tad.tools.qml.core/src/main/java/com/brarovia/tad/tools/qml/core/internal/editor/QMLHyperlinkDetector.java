/*
 * Finds hyperlinks for the text at a given offset in a QML editor. Under the model context's read
 * access it looks up the AST element at that offset. A string literal that qualifies as a URL is
 * resolved to asset files. A simple name is resolved through semantic info to the declaration of a
 * function, signal, property, invokable, id or component. generateLink turns model atom info into
 * a target location and range, and addHyperlinks expands an asset URI into one link per matching
 * asset, with the best selector match first.
 */
package com.brarovia.tad.tools.qml.core.internal.editor;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.Utils;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation.AssetType;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;

public class QMLHyperlinkDetector extends AbstractHyperlinkDetector {
	public QMLHyperlinkDetector() {
	}

	@Override
	public IHyperlink[] detectHyperlinks(final ITextViewer textViewer, final IRegion region, final boolean canShowMultipleHyperlinks) {
		IQMLModelContext context = 
			getAdapter(IQMLModelContext.class);
		final int offset = region.getOffset();
		final List<IHyperlink> hyperlinks = new ArrayList<IHyperlink>();
		// Without a workspace file there is no location to link from and no selectors to resolve
		// assets with, so no hyperlinks are offered.
		final IFile qmlFile = context.getInputFile().getWorkspaceFile();
		if (qmlFile == null) {
			return null;
		}
		
		// The AST, snapshot and semantics are only read inside this runnable, which fills the
		// hyperlinks list that is turned into the result at the end.
		context.readInSyncAccess(new Runnable() { 
			
			public void run() {
		    	// If no element or an element of another type is found, neither branch applies and
		    	// the list stays empty.
		    	ASTElement element = ASTUtils.getElementAtIndex(context.getCompilationUnit(), offset);
		    	UIAResolver resolver = context.getSnapshot().getUIAResolver();
				if (element instanceof ASTString) {
					ASTString astString = (ASTString)element;
					String urlString = ASTString.decode(astString.getValue());
					// Only strings whose parent context qualifies them as URLs become links; the
					// clickable range covers the characters inside the quotes, not the quotes
					// themselves.
					if (HyperlinkUtil.isURLLink(context, element.getParent(), urlString)) {
						try {
							URI uri = HyperlinkUtil.getURI(urlString);
							final int start = astString.getFirstCharInQuotesIndex();
							final int end= astString.getLastCharInQuotesIndex();
							// The URI is resolved relative to the QML file; a null result makes
							// addHyperlinks add nothing.
							URI resolvedURI = resolver.resolveURI(qmlFile, uri);
							addHyperlinks(hyperlinks, qmlFile, start, end, resolver,
									resolvedURI, null);
						} catch (URISyntaxException urix) {
							// A malformed URL string is only logged as a warning and yields no
							// link.
							QMLCorePlugin.warning(urix);
						} 
					}
				} else if (element instanceof ASTSimpleName) {
		    		ASTSimpleName sName = (ASTSimpleName)element;
		    		final int start = sName.getStartCharIndex();
		    		final int end = sName.getStopCharIndex(); 
					// A name that is the id property or its value is not linked.
					if (!HyperlinkUtil.isNamedPropertyOrValue(sName, "id")) {
						try {
				    		ISemanticAnalyzes semanticAnalyzes = context.getSemanticAnalyzes();
				    		// The cast requires the context's semantic analyzes to be a
				    		// QMLSemantics instance.
				    		QMLSemantics qmlSemantics = (QMLSemantics)semanticAnalyzes;
				    		SemanticInfo si = qmlSemantics.getSemanticInfo(sName);
				    		if (si != null) {
				    			
				    			// Each of these four kinds produces at most one link and then
				    			// returns, so the element-semantics fallback below is not tried
				    			// even when generateLink yields null.
				    			switch(si.getKind()) {
				    			case FUNCTION:
				    			case SIGNAL_EMIT:
				    			case REF_PROPERTY: 
				    			case INVOKABLE:
				    				try {
					    				HyperlinkInfo hyperlinkInfo =
											generateLink(qmlSemantics.getModelInfo(), si.getModelElementInfo());
										if (hyperlinkInfo != null) {
											TextRange range = TextRange.forOffsetLength(start, end - start);
											// A null asset location comes from a member of an
											// anonymous component, whose declaration lies in the
											// same QML file.
											IPath location = (hyperlinkInfo.getAssetLocation() == null) ? 
													qmlFile.getLocation() : 
													hyperlinkInfo.getAssetLocation().getFile().getLocation();
											hyperlinks.add(new QMLResourceHyperlink(location, 
													range, ASTElement.getText(element), 
													hyperlinkInfo.getTargetRange()));
										}
				    				} catch (URISyntaxException urix) {
				    					QMLCorePlugin.error(urix);
				    				}
				    				return;
				    			// An id reference links to the expression the semantic info holds
				    			// in this same file; a name spanning 10 to 15 selects offset 10
				    			// with length 5.
				    			case REF_ID: {
			    					ASTExpression exp = si.getASTElement();
									TextRange selectionRange = TextRange.forOffsetLength(start, end - start);
									final int targetStart = exp.getStartCharIndex();
									final int targetEnd = exp.getStopCharIndex();
									TextRange targetRange = TextRange.forOffsetLength(targetStart,
											targetEnd - targetStart);
			    					hyperlinks.add(new QMLResourceHyperlink(qmlFile.getLocation(),
			    							selectionRange,
											sName.getID(),
											targetRange));
				    				return;
				    			}
				    			}
				    		}
				    		
				    		// Names with no semantic info, or with a kind the switch does not
				    		// handle, fall back to the element's semantics.
				    		ISemanticAnalyzes.IElementSemantics semantics = 
				    			semanticAnalyzes.getElementSemantics(element);
							if (semantics != null) {
								IAtomInfo atomInfo = semantics.getModelElementInfo();
								if (atomInfo != null) {
									HyperlinkInfo hyperlinkInfo =
										generateLink(((QMLSemantics)semanticAnalyzes).getModelInfo(), atomInfo);
									if (hyperlinkInfo != null) {
										if (hyperlinkInfo.getAssetLocation() != null) {
											// With an asset URI the target may exist in several
											// selector variants, so all of them are offered;
											// otherwise the declaring file is linked directly.
											if (hyperlinkInfo.getAssetLocation().getAssetURI() != null) {
												URI resolvedURI = 
													hyperlinkInfo.getAssetLocation().getAssetURI();
												addHyperlinks(hyperlinks, qmlFile, start, end, resolver,
														resolvedURI, hyperlinkInfo.getTargetRange());
											} else {
												TextRange selectionRange = TextRange.forOffsetLength(start, end - start);
												hyperlinks.add(new QMLResourceHyperlink(hyperlinkInfo.getAssetLocation().getFile().getLocation(), selectionRange, 
														ASTElement.getText(element), hyperlinkInfo.getTargetRange()));
											}
										} else {
											TextRange selectionRange = TextRange.forOffsetLength(start, end - start);
											hyperlinks.add(new QMLResourceHyperlink(qmlFile.getLocation(), selectionRange, 
													ASTElement.getText(element), hyperlinkInfo.getTargetRange()));
										}
									}
									// This return also applies when generateLink yields null, so
									// the QML object case below is reached only when there is no
									// atom info at all.
									return;
								} else if (ASTElement.isQMLObject(sName.getParent())) {
									String name = sName.getID() + ".qml";
									URI uri = new URI(null, "", "/" + name, null);
									addHyperlinks(hyperlinks, qmlFile, start, end, resolver,
												uri, null);
								}
							}
						} catch (URISyntaxException urix) {
							// Unlike the string branch, a URI error here is rethrown wrapped by
							// the plugin rather than only logged.
							throw QMLCorePlugin.error(urix);
						}
					}
				}
			}
		
			// Adds nothing for a null URI. The selectors found for the QML file's location choose
			// the best matching asset, which gets the target range. Every other asset for the URI
			// is added after it with no target range, and the equals check keeps the best asset
			// from appearing twice.
			private void addHyperlinks(final List<IHyperlink> hyperlinks, final IFile qmlFile,
					final int start, final int end, UIAResolver resolver, URI resolvedURI,
					TextRange targetRange) {
				if (resolvedURI != null) {
					List<Selector> selectors = resolver.findSelectors(qmlFile.getLocation());
					Selector[] selectorArray = selectors.toArray(new Selector[0]);
					IAsset bestAssetFile = resolver.getAsset(resolvedURI, selectorArray);
					TextRange range = TextRange.forOffsetLength(start, end - start);
					if (bestAssetFile != null) {
						hyperlinks.add(new QMLResourceHyperlink(bestAssetFile.getLocation(), 
								range, bestAssetFile.getFullPath().makeRelative().toOSString(),
								targetRange));
					}
					
					List<IAsset> fileList =	resolver.getAssetsForContextFile(qmlFile, resolvedURI);
					for (IAsset asset: fileList) {
						if (!asset.equals(bestAssetFile)) {
							hyperlinks.add(new QMLResourceHyperlink(asset.getLocation(), 
									range, asset.getFullPath().makeRelative().toOSString(),
									null));
						}
					}
				}
			}
		});
			
	    // An empty list is returned as null, the detector convention for finding no hyperlinks.
	    return hyperlinks.isEmpty() ? null : hyperlinks.toArray(new IHyperlink[0]);
	}
	
	/**
	 * Result of generateLink. A null location means the target is in the current QML file, and a
	 * null target range means the file is opened without selecting a declaration.
	 */
	static private class HyperlinkInfo {
		private IAtomLocation location;
		private URI fileLocation;
		private TextRange targetRange;
		
		public HyperlinkInfo(IAtomLocation location, URI fileLocation, TextRange range) {
			this.location = location;
			this.fileLocation = fileLocation;
			this.targetRange = range;
		}
		
		public IAtomLocation getAssetLocation() {
			return location;
		}
		
		public URI getURI() {
			return fileLocation;
		}
		
		public TextRange getTargetRange() {
			return targetRange;
		}
	}
	
	/**
	 * Maps a model atom to where it is declared, or returns null when it cannot be linked. Custom
	 * components and members declared in QML files or anonymous components are linked; other atoms
	 * yield null.
	 */
	private static HyperlinkInfo generateLink(IModelInfo modelInfo, IAtomInfo atomInfo) throws URISyntaxException {
		Kind kind = atomInfo.getKind();
		// A range is taken from the declaration only when the location has no asset URI. The file
		// URI is built from the file's location with a leading slash added.
		if (kind == Kind.COMPONENT_INFO) {
			IBaseComponentInfo compInfo = (IBaseComponentInfo)atomInfo;
			if (compInfo instanceof ICustomComponentInfo) {
				IAtomLocation location = compInfo.getLocation();
				TextRange range = null;
				if (location.getAssetURI() == null) {
					IAtomInfo.ILink link = compInfo.getDeclaration();
					range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
				}
				URI uri = new URI("file", "", "/" + location.getFile().getLocation().toString(), null);
				return new HyperlinkInfo(location, uri, range);
			}
		} else if (kind == Kind.ANONYMOUS_COMP_INFO) {
			IBaseComponentInfo compInfo = (IBaseComponentInfo)atomInfo;
			List<? extends IComponentInfo> superComps = compInfo.getSuperComponentInfoList();
			// An anonymous component links to its single super component by recursion; with no
			// super components or several, nothing is linked.
			if (superComps != null && superComps.size() == 1) {
				return generateLink(modelInfo, superComps.get(0));
			}
		} else if (kind == Kind.PROPERTY_INFO || 
				kind == Kind.INVOKABLE_INFO || kind == Kind.SIGNAL_INFO) {
			IBaseComponentInfo compInfo = getDeclaringComponentFor(atomInfo);
			if (compInfo instanceof ICustomComponentInfo) {
				IAtomLocation location = compInfo.getLocation();
				// Members of custom components are linked only when the component comes from a QML
				// file; any other asset type yields null.
				if (location.getAssetType() == AssetType.QML_FILE) {
					IAtomInfo.ILink link = getLinkFor(atomInfo);
					TextRange range = null;
					IFile srcFile;
					// With a declaration link, the target is that link's file and span; without
					// one, the component's own file is opened with no range.
					if (link != null) { 
						srcFile = link.getFile();
						range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
					} else {
						srcFile = location.getFile();
					}
					URI uri = new URI("file", "", "/" + srcFile.getLocation().toString(), null);
					return new HyperlinkInfo(location, uri, range);
				}
				return null;
			}
			
			// A member of an anonymous component is linked within the current file, with a null
			// range when it has no declaration.
			if (compInfo != null && compInfo.getKind() == Kind.ANONYMOUS_COMP_INFO) {
				IAtomInfo.ILink link = atomInfo.getDeclaration();
				TextRange range = null;
				if (link != null) {
					range = TextRange.forOffsetLength(link.getOffset(), link.getLength());
				}
				return new HyperlinkInfo(null, null, range);
			}
		}
		
		return null;
	}

	/**
	 * Returns the declaring component of a property, signal or invokable, and null for any other
	 * kind.
	 */
	private static IBaseComponentInfo getDeclaringComponentFor(IAtomInfo atomInfo) {
		switch (atomInfo.getKind()) {
		case PROPERTY_INFO:
			return ((IPropertyInfo)atomInfo).getDeclaringComponent();
		case SIGNAL_INFO:
			return ((ISignalInfo)atomInfo).getDeclaringComponent();
		case INVOKABLE_INFO:
			return ((IInvokableInfo)atomInfo).getDeclaringComponent();
		default:
			return null;
		}
	}
	
	/**
	 * Finds the declaration span for a member atom; only signals get special handling, and other
	 * kinds return their own declaration, which may be null.
	 */
	private static IAtomInfo.ILink getLinkFor(IAtomInfo atomInfo) {
		switch (atomInfo.getKind()) {
		case SIGNAL_INFO: {
			ISignalInfo si = (ISignalInfo)atomInfo;
			IBaseComponentInfo compInfo = si.getDeclaringComponent();
			IAtomInfo.ILink link = atomInfo.getDeclaration();
			// without its own declaration, fall back to the declaration of the property the signal belongs to
			if (link == null) {
				// Falls through with a null link when the signal's QML name yields no property ID
				// or the component has no property with that ID.
				String propertyID = Utils.getPropertyID(si.getQMLName());
				if (propertyID != null) {
					IPropertyInfo pi = compInfo.getPropertyInfoOrNullFor(propertyID);
					if (pi != null) {
						link = pi.getDeclaration();
					}
				}
			}
			return link;
		}
		default:
			return atomInfo.getDeclaration();
		}
	}
}
