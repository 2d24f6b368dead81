/*
 * Checks a parsed QML file and records in a QMLSemantics object what each name refers to and which
 * problems were found. analyze runs three passes in a fixed order. First, imports register their
 * aliases and are checked against the libraries of the model. Second, a visitor over the objects
 * records each object's component, its declared properties, signals and functions, and its ids.
 * Third, the root object is walked to resolve type names, bindings and JavaScript names. The
 * second pass must finish before the third, because resolution looks up ids and declared members
 * by name. Every problem goes through report, which applies the preference severity and the
 * project whitelist and computes line and column.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.QMLPreferenceManager;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ParameterInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PropertyInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics.Annotation;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo.Kind;
import com.brarovia.tad.tools.qml.core.internal.preferences.ProblemSeveritiesConfigurationBlock;
import com.brarovia.tad.tools.qml.core.internal.preferences.QMLSemanticValidatorConstants;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.model.HardCodedModelData;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTBlock;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTExtra;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTOperation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLHeaderItem;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Resolves the names of a QML file against its model info and reports the problems found, with
 * the severity the preferences give each kind of problem. Names whitelisted for the project are
 * not reported as unknown.
 */
public class SemanticAnalyzer {

	/**
	 * Restricts proposals. Candidates without model info (ids and variables) come by name, members
	 * of a grouped property with that property, members of an attached property by its names.
	 */
	public interface Filter {

		/**
		 * Receives candidates that carry no model info, such as ids and variables; returning true
		 * keeps the candidate.
		 */
		boolean accept(String id);

		/**
		 * @param gpInfo the grouped property of the member, or null
		 */
		boolean accept(IPropertyInfo gpInfo, IAtomInfo info, ASTQMLObject qmlObj);

		/**
		 * Receives a member of an attached property, identified by that property's id and QML name
		 * instead of its info.
		 */
		boolean accept(String gpPropertyID, String gpQMLName, IAtomInfo aInfo, ASTQMLObject qmlObj);

		/**
		 * How well the last accepted candidate fits, or null when not known.
		 */
		TypeMatch getLastTypeMatch();
	}

	/**
	 * Leaves out the binding names an object has already, including dotted ones such as
	 * "anchors.fill"; signals count by their handler name.
	 */
	public static class PropertyFilter implements Filter {
		/**
		 * Names already bound on the object, compared as exact strings, so a grouped member must
		 * be listed with its group prefix.
		 */
		private final List<String> existingNames;

		/**
		 * @param existingNames may be null
		 */
		public PropertyFilter(List<String> existingNames) {
			// A null list is replaced so that accept never needs a null check; every name then
			// passes.
			this.existingNames = existingNames != null ? existingNames : Collections.<String> emptyList();
		}

		public boolean accept(String id) {
			// List.contains is a linear scan, so each check costs the number of names already
			// bound.
			return !existingNames.contains(id);
		}

		public boolean accept(IPropertyInfo gpInfo, IAtomInfo info, ASTQMLObject qmlObj) {
			// The grouped property supplies its QML name as the prefix; without one the member is
			// checked under its bare name.
			return accept(gpInfo != null ? gpInfo.getQMLName() : null, info);
		}

		public boolean accept(String gpPropertyID, String gpQMLName, IAtomInfo aInfo, ASTQMLObject qmlObj) {
			// This filter uses only the QML name of the attached property; the id and the object
			// are ignored.
			return accept(gpQMLName, aInfo);
		}

		public TypeMatch getLastTypeMatch() {
			// This filter only accepts or rejects and never rates a match.
			return null;
		}

		private boolean accept(String group, IAtomInfo info) {
			// A signal is bound on an object through its handler function name, so that name is
			// compared with the existing bindings.
			String name = info instanceof ISignalInfo ? ((ISignalInfo) info).getQMLFunctionName() : Utils.getName(info);
			// For example, group "anchors" and property "fill" give "anchors.fill", which is
			// rejected when that binding already exists.
			return accept(group != null ? group + '.' + name : name);
		}
	}

	/**
	 * Prefix of every preference key; each problem kind reads its severity from this prefix plus
	 * its own suffix.
	 */
	private static final String KEY = "com.brarovia.tad.tools.qml.core.semantic.problem."; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_IDENTIFIER = KEY + "common.unknown.identifier"; //$NON-NLS-1$
	private static final String KEY_INCORRECT_IDENTIFIER = KEY + "common.incorrect.identifier"; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_MEMBER = KEY + "common.unknown.member"; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_COMPONENT = KEY + "qmlobject.unkonw.component.type"; //$NON-NLS-1$
	private static final String KEY_ID_QUOTES = KEY + "qmlobject.unkonw.unnecessary.id.quotes"; //$NON-NLS-1$
	private static final String KEY_ASSET_NOT_FOUND = KEY + "asset.not.found"; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_SCHEME = KEY + "asset.unkonwn.scheme"; //$NON-NLS-1$
	private static final String KEY_ASSET_EXPRESSION = KEY + "asset.unkonwn.asset.expression"; //$NON-NLS-1$
	private static final String KEY_NOT_SUPPORTED_FILE = KEY + "asset.not.supported.file"; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_LIBRARY = KEY + "import.unkonwn.library"; //$NON-NLS-1$
	private static final String KEY_UNKNOWN_VERSION = KEY + "import.unkonwn.version.library"; //$NON-NLS-1$
	private static final String KEY_FOLDER_NOT_EXIST = KEY + "import.folder.not.exist"; //$NON-NLS-1$
	private static final String KEY_JS_AS_CLAUSE = KEY + "import.js.require.as.clause"; //$NON-NLS-1$
	private static final String KEY_NO_RETURN = KEY + "invalid.invoke.no.return.function"; //$NON-NLS-1$
	private static final String KEY_DEPRECATED = KEY + "deprecated.element"; //$NON-NLS-1$
	private static final String KEY_NO_ACCESSIBILITY = KEY + "no.accessibility"; //$NON-NLS-1$

	/**
	 * Problem ids, as the quick fixes know them.
	 */
	private static final int UNKNOWN_COMPONENT = 1;
	private static final int UNKNOWN_IDENTIFIER = 2;
	/**
	 * Raised by resolveType for a capitalised type name in a property or signal parameter
	 * declaration; its severity comes from the unknown-component key.
	 */
	private static final int UNKNOWN_TYPE = 3;
	private static final int ID_QUOTES = 4;
	private static final int UNKNOWN_LIBRARY = 5;
	private static final int UNKNOWN_MEMBER = 6;
	private static final int UNKNOWN_VERSION = 7;
	private static final int FOLDER_NOT_EXIST = 8;
	private static final int INCORRECT_IDENTIFIER = 9;
	private static final int JS_AS_CLAUSE = 10;
	private static final int NO_ACCESSIBILITY = 11;
	private static final int ASSET_NOT_FOUND = 12;
	private static final int UNKNOWN_SCHEME = 13;
	private static final int NO_RETURN = 14;
	private static final int DEPRECATED = 15;
	private static final int ASSET_EXPRESSION = 16;
	private static final int NOT_SUPPORTED_FILE = 17;

	/**
	 * Problems of these ids are about an identifier that the project may whitelist.
	 */
	private static final Set<Integer> WHITELISTABLE = new HashSet<Integer>(Arrays.asList(UNKNOWN_COMPONENT,
			UNKNOWN_IDENTIFIER, UNKNOWN_TYPE, UNKNOWN_MEMBER, INCORRECT_IDENTIFIER));

	/**
	 * Qualifier under which the project preferences keep the whitelisted names.
	 */
	private static final String WHITE_LIST = "white-list"; //$NON-NLS-1$

	/**
	 * URL schemes that are not assets but are not unknown either.
	 */
	private static final Set<String> OTHER_SCHEMES = new HashSet<String>(Arrays.asList("file", "http", "https", "ftp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"qrc", "data")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Collects the result: resolved infos, annotations, the id context, per-object components and
	 * problems are written into it, and analyze returns it.
	 */
	private final QMLSemantics semantics;
	private final IModelInfo modelInfo;
	private final ASTQML ast;
	private final IFile file;
	/**
	 * May be null; asset checks are then skipped.
	 */
	private final UIAResolver resolver;
	/**
	 * Caches the severity per preference key, filled on first use. A null value stands for ignore,
	 * so containsKey, not get, tells whether a key was already read.
	 */
	private final Map<String, ISemanticAnnotation.Kind> severities = new HashMap<String, ISemanticAnnotation.Kind>();
	/**
	 * Loaded by getWhiteList on the first whitelistable problem and kept for the rest of the run.
	 */
	private Set<String> whiteList;
	/**
	 * Start offset of each line, built once by getLine: index 0 holds 0, and index i holds the
	 * offset just after the i-th newline.
	 */
	private int[] lineStarts;

	/**
	 * Private, so each analyzer serves exactly one run of analyze and its caches are never shared
	 * between files.
	 */
	private SemanticAnalyzer(ASTQML ast, IModelInfo modelInfo, IFile file, UIAResolver resolver) {
		this.semantics = new QMLSemantics(ast, modelInfo);
		this.modelInfo = modelInfo;
		this.ast = ast;
		this.file = file;
		this.resolver = resolver;
	}

	/**
	 * Analyses a parsed file. Reads the AST only, so it runs under the read access of its model.
	 * 
	 * @param file the workspace file of the text, or null; needed for asset and folder checks
	 * @param resolver the asset resolver of the project, or null
	 */
	public static QMLSemantics analyze(ASTQML ast, IModelInfo modelInfo, IFile file, UIAResolver resolver) {
		// A fresh analyzer per call, so severities, the whitelist and line starts are read once
		// per analysis.
		SemanticAnalyzer analyzer = new SemanticAnalyzer(ast, modelInfo, file, resolver);
		// Imports go first so their 'as' aliases are registered before any qualified name in the
		// body is resolved.
		for (ASTQMLHeaderItem item : ast.getHeaderItems()) {
			if (item instanceof ASTQMLImport) {
				analyzer.analyzeImport((ASTQMLImport) item);
			}
		}
		// Preparation pass over the objects, nested ones included, so ids and declared members are
		// known before any name that uses them is resolved.
		ast.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLObject element) {
				analyzer.prepareObject(element);
				return State.CONTINUE;
			}
		});
		// A file with only imports has no root object, so only import problems are recorded.
		if (ast.getRootObject() != null) {
			analyzer.analyzeObject(ast.getRootObject(), null);
		}
		return analyzer.semantics;
	}

	private void analyzeImport(ASTQMLImport element) {
		ASTElement path = element.getPath();
		String name = element.getPathAsString();
		ASTSimpleName as = element.getAs();
		// An import whose path cannot be read as a string is skipped entirely, alias included.
		if (name == null) {
			return;
		}
		// Only a quoted path ending in ".js" is a script; a dotted library name never is.
		boolean script = path instanceof ASTString && name.endsWith(".js"); //$NON-NLS-1$
		if (as != null) {
			// The alias is registered before the checks, so names using it still resolve when the
			// import itself is reported.
			semantics.addAlias(as.getID(), script);
		}
		if (script) {
			if (as == null) {
				report(JS_AS_CLAUSE, KEY_JS_AS_CLAUSE, "A JavaScript import needs an 'as' clause", name, element); //$NON-NLS-1$
			}
		} else if (path instanceof ASTString) {
			// A path containing a colon, such as one with a URL scheme, is not checked as a
			// folder. Relative paths are taken from the folder holding the file.
			IPath location = file != null && name.indexOf(':') < 0 ? file.getParent().getLocation() : null;
			// For example, "controls" imported from a file in /p/qml is checked as
			// /p/qml/controls; a missing location or one that is not a directory is reported.
			if (location != null && !location.append(name).toFile().isDirectory()) {
				report(FOLDER_NOT_EXIST, KEY_FOLDER_NOT_EXIST, "Imported folder does not exist: " + name, name, path); //$NON-NLS-1$
			}
		} else {
			ASTQMLVersion version = element.getVersion();
			boolean known = false;
			// With no version written, any version is accepted.
			boolean knownVersion = version == null;
			for (ILibraryInfo library : modelInfo.getLibraryInfoSet()) {
				// Several library infos may share a plugin name with different versions; the
				// import counts as known if any one of them matches.
				if (name.equals(library.getPluginName())) {
					known = true;
					// The written version must equal major.minor exactly: "1.0" matches major 1,
					// minor 0, but "1" does not.
					knownVersion = knownVersion || version.getAsString().equals(library.getVersionMajor() + "." //$NON-NLS-1$
							+ library.getVersionMinor());
				}
			}
			// An unknown library is reported on its path; a version problem is only reported when
			// the library itself exists.
			if (!known) {
				report(UNKNOWN_LIBRARY, KEY_UNKNOWN_LIBRARY, "Unknown library: " + name, name, path); //$NON-NLS-1$
			} else if (!knownVersion) {
				report(UNKNOWN_VERSION, KEY_UNKNOWN_VERSION, "Unknown version " + version.getAsString() + " of library " //$NON-NLS-1$ //$NON-NLS-2$
						+ name, version.getAsString(), version);
			}
		}
	}

	/**
	 * Finds the component whose members an object has and the ids, before any name is resolved.
	 * Called for outer objects first.
	 */
	private void prepareObject(ASTQMLObject object) {
		// An object without a type name uses the empty string and gets no component from the
		// model.
		String name = object.getObjectID() != null ? object.getObjectID().getID() : ""; //$NON-NLS-1$
		IBaseComponentInfo info = null;
		// A grouped property block such as "font { ... }" takes its members from that property's
		// type in the enclosing object's component. The enclosing component is already stored,
		// because the visitor reaches outer objects first.
		if (isGroupBlock(object)) {
			IBaseComponentInfo outer = semantics.getObjectComponent(ASTElement.getParentQMLObject(object));
			IPropertyInfo group = outer != null ? Utils.find(outer.getPropertyInfoList(), name, false) : null;
			// A lowercase name that is not a grouped property of the outer component leaves info
			// null and records no group block.
			if (group != null && group.isGroupedProperty()) {
				semantics.groupBlocks.put(object, group);
				info = group.getTypeInfo().getComponentInfoOrNull();
			}
		} else if (!name.isEmpty()) {
			info = modelInfo.getComponentInfoOrNullForQMLName(name);
		}
		ObjectComponentInfo own = null;
		// Named values only contribute ids. Any other member means the object declares something
		// of its own, and then a wrapper component extending info is created once.
		for (ASTQMLMember member : object.getMembers()) {
			if (member instanceof ASTQMLNamedValue) {
				ASTQMLNamedValue namedValue = (ASTQMLNamedValue) member;
				String id = getID(namedValue);
				if (id != null) {
					// The id is recorded with its object and value expression, so lookups can find
					// the object and checkID can tell duplicates apart.
					semantics.idContext.add(id, object, namedValue.getValue());
				}
				continue;
			}
			if (own == null) {
				// Created lazily, so objects without declarations keep the shared model component
				// instead of a per-object wrapper.
				own = new ObjectComponentInfo(info, name, object, file);
			}
			// A member whose name did not parse adds nothing, but it has still caused the wrapper
			// to be created.
			if (member instanceof ASTQMLProperty && ((ASTQMLProperty) member).getPropertyName() != null) {
				ASTQMLProperty property = (ASTQMLProperty) member;
				own.properties.add(ModelInfos.declaredProperty(own, file, property,
						semantics.getDeclaredType(property.getPropertyType())));
			} else if (member instanceof ASTQMLSignal && ((ASTQMLSignal) member).getName() != null) {
				ASTQMLSignal signal = (ASTQMLSignal) member;
				List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
				ITypeInfo type = null;
				// Parameters arrive as one flat list in which a type element comes before the name
				// it applies to; a parameter without a type gets null.
				for (ASTElement parameter : signal.getParameters() != null ? signal.getParameters()
						: Collections.<ASTElement> emptyList()) {
					if (parameter instanceof ASTQMLPropertyType) {
						type = semantics.getDeclaredType((ASTQMLPropertyType) parameter);
					} else if (parameter instanceof ASTName) {
						// For "signal moved(int x, y)" the list holds int, x and y: x gets type
						// int and y gets null, because type is cleared after each name.
						parameters.add(new ParameterInfo(((ASTName) parameter).getID(), type));
						type = null;
					}
				}
				own.signals.add(ModelInfos.declaredSignal(own, file, signal, parameters));
			} else if (member instanceof ASTQMLFunction && ((ASTQMLFunction) member).getName() != null) {
				ASTQMLFunction function = (ASTQMLFunction) member;
				// A declared function returns variant when a return in its body gives a value and
				// void otherwise; checkInvocation relies on this to flag uses of a void result.
				own.functions.add(ModelInfos.declaredFunction(own, file, function, null,
						returnsValue(function.getBody()) ? ITypeInfoRepository.VARIANT : ITypeInfoRepository.VOID));
			}
		}
		// Stores the wrapper when the object declared anything; otherwise stores the model
		// component, which may be null.
		semantics.objectComponents.put(object, own != null ? own : info);
	}

	/**
	 * True for an object written for a grouped property of its enclosing object, as in "font {
	 * bold: true }": a simple lowercase name in an unnamed binding.
	 */
	private static boolean isGroupBlock(ASTQMLObject object) {
		ASTName name = object.getObjectID();
		// All four conditions must hold. "font { bold: true }" inside a Text qualifies; "Rectangle
		// { }" fails on the uppercase letter; "x: font { }" fails because its binding is named.
		return name instanceof ASTSimpleName && !name.getID().isEmpty() && Character.isLowerCase(name.getID().charAt(0))
				&& object.getParent() instanceof ASTQMLNamedValue
				&& ((ASTQMLNamedValue) object.getParent()).isDefault() && ASTElement.getParentQMLObject(object) != null;
	}

	/**
	 * The id an "id" binding declares, or null for other bindings.
	 */
	private static String getID(ASTQMLNamedValue namedValue) {
		ASTName name = namedValue.getName();
		ASTExpression value = namedValue.getValue();
		// Only a binding named exactly "id" declares an id.
		if (name == null || !"id".equals(name.getID())) { //$NON-NLS-1$
			return null;
		}
		// A quoted id is decoded, so 'box' and box declare the same id. Any other expression, such
		// as a number, gives null, which checkID reports as invalid.
		return value instanceof ASTSimpleName ? ((ASTSimpleName) value).getID()
				: value instanceof ASTString ? ASTString.decode(((ASTString) value).getValue()) : null;
	}

	/**
	 * True when a "return" in the body, outside nested functions, gives a value.
	 */
	private static boolean returnsValue(ASTElement body) {
		// A one-element array, so the anonymous visitor can set the result.
		final boolean[] found = new boolean[1];
		if (body != null) {
			body.accept(new ASTVisitor.Adapter() {
				@Override
				public State visit(ASTElement element) {
					ASTElement parent = element.getParent();
					// Any node directly under a return statement, other than ASTExtra nodes, is
					// its value; a bare "return;" has no such child.
					if (!(element instanceof ASTExtra) && parent != null && parent.getType() == QMLParser.RETURN) {
						found[0] = true;
						return State.ABORT;
					}
					return State.CONTINUE;
				}

				@Override
				public State visit(ASTOperation element) {
					// Nested function expressions are skipped, so "var g = function() { return 1
					// }" inside a body does not make the outer function return a value.
					return element.getType() == QMLParser.FUNCTION ? State.SKIP : visit((ASTElement) element);
				}
			});
		}
		return found[0];
	}

	/**
	 * Resolves the type name and members of an object and of the objects in it.
	 * 
	 * @param outerBound the binding names of the enclosing object, for an object written for a
	 *            grouped property; null otherwise
	 */
	private void analyzeObject(ASTQMLObject object, Set<String> outerBound) {
		ASTName typeName = object.getObjectID();
		ASTQMLObject outer = ASTElement.getParentQMLObject(object);
		// Outer objects are analysed before inner ones, so the enclosing object's info is already
		// stored here.
		SemanticInfo outerInfo = outer != null ? semantics.infos.get(outer) : null;
		SemanticInfo typeInfo = null;
		boolean groupBlock = isGroupBlock(object);
		if (groupBlock) {
			// A group block's name is resolved as a member binding of the enclosing object, not as
			// a type, and only the info of its last part is kept.
			typeInfo = resolveName(typeName, semantics.resolveNamedValueName(outer), outerInfo).getLastPart();
		} else if (typeName != null) {
			typeInfo = resolveType(typeName, outerInfo, UNKNOWN_COMPONENT);
		}
		semantics.infos.put(object, typeInfo);
		// A group block adds its bindings to the enclosing object's set, so accessibility
		// properties set inside a group count for the outer object. Every other object starts its
		// own set.
		Set<String> bound = groupBlock && outerBound != null ? outerBound : new HashSet<String>();
		// Inside "font { bold: true }" the binding is recorded as "font.bold", the same form
		// PropertyFilter compares.
		String boundPrefix = groupBlock ? typeName.getID() + '.' : ""; //$NON-NLS-1$
		ResolutionContext members = semantics.resolveNamedValueName(object);
		for (ASTQMLMember member : object.getMembers()) {
			if (member instanceof ASTQMLNamedValue) {
				ASTQMLNamedValue namedValue = (ASTQMLNamedValue) member;
				if (namedValue.getName() != null) {
					bound.add(boundPrefix + namedValue.getName().getID());
				}
				analyzeNamedValue(object, namedValue, members, typeInfo, bound);
			} else if (member instanceof ASTQMLProperty) {
				analyzeProperty(object, (ASTQMLProperty) member, members, typeInfo);
			} else if (member instanceof ASTQMLSignal && ((ASTQMLSignal) member).getParameters() != null) {
				for (ASTElement parameter : ((ASTQMLSignal) member).getParameters()) {
					if (parameter instanceof ASTQMLPropertyType) {
						resolvePropertyType((ASTQMLPropertyType) parameter);
					}
				}
			} else if (member instanceof ASTQMLFunction && ((ASTQMLFunction) member).getBody() != null) {
				analyzeJavascript(((ASTQMLFunction) member).getBody());
			}
		}
		// Accessibility is checked once all bindings are collected, and never for group blocks,
		// whose bindings belong to the outer object.
		if (!groupBlock && typeInfo != null && typeInfo.getModelElementInfo() instanceof IBaseComponentInfo) {
			checkAccessibility(typeName, (IBaseComponentInfo) typeInfo.getModelElementInfo(), bound);
		}
	}

	private void analyzeNamedValue(ASTQMLObject object, ASTQMLNamedValue namedValue, ResolutionContext members,
			SemanticInfo typeInfo, Set<String> bound) {
		ASTName name = namedValue.getName();
		ASTExpression value = namedValue.getValue();
		SemanticInfo info;
		// An unnamed binding fills the default property of the component; with no component or no
		// default property, the info carries a null property and type.
		if (name == null) {
			IBaseComponentInfo component = semantics.getObjectComponent(object);
			IPropertyInfo property = component != null ? component.getDefaultPropertyInfo() : null;
			info = new QMLPropertyInitSemanticInfo(semantics, property, property != null ? property.getTypeInfo() : null,
					typeInfo, members, null, null);
			semantics.infos.put(namedValue, info);
			if (value instanceof ASTQMLObject) {
				// The bound set is passed on so that a group block child adds to it; analyzeObject
				// ignores the set for other children.
				analyzeObject((ASTQMLObject) value, bound);
			} else if (value != null) {
				analyzeJavascript(value);
			}
			return;
		}
		// A binding name such as "anchors.fill" is resolved part by part against the object's
		// members.
		info = resolveName(name, members, typeInfo).getLastPart();
		semantics.infos.put(namedValue, info);
		// The id binding goes to checkID instead of being analysed as a value, because its value
		// names the object rather than being evaluated.
		if (name.isSimple() && "id".equals(name.getID())) { //$NON-NLS-1$
			checkID(object, getID(namedValue), value);
		} else {
			analyzeValue(value, info);
		}
	}

	private void checkID(ASTQMLObject object, String id, ASTExpression value) {
		if (value instanceof ASTString) {
			// Quotes are reported even when the id is otherwise valid, so one binding can raise
			// two problems.
			report(ID_QUOTES, KEY_ID_QUOTES, "Unnecessary quotes around the id " + id, id, value); //$NON-NLS-1$
		}
		// A null id comes from a value that is neither a name nor a string; the message then shows
		// the value's source text, or nothing when the value is absent.
		if (id == null || !Utils.isValidID(id)) {
			String text = id != null ? id : value != null ? ASTElement.getText(value) : ""; //$NON-NLS-1$
			report(INCORRECT_IDENTIFIER, KEY_INCORRECT_IDENTIFIER, "Invalid id: " + text, text, value); //$NON-NLS-1$
		} else if (semantics.idContext.getObjectOrNullByID(id) != object) {
			report(INCORRECT_IDENTIFIER, KEY_INCORRECT_IDENTIFIER, "Duplicate id: " + id, id, value); //$NON-NLS-1$
		} else if (value instanceof ASTSimpleName) {
			// Only a valid, unique, unquoted id records a resolved info for the name in its
			// binding, as any other reference to the id gets.
			semantics.infos.put(value, semantics.idContext.resolveID(id, null, semantics.idContext));
		}
	}

	private void analyzeProperty(ASTQMLObject object, ASTQMLProperty property, ResolutionContext members,
			SemanticInfo typeInfo) {
		ASTName name = property.getPropertyName();
		ASTExpression value = property.getPropertyValue();
		ASTName typeName = ASTQMLPropertyType.getTypeName(property.getPropertyType());
		IBaseComponentInfo component = semantics.getObjectComponent(object);
		PropertyInfo declared = null;
		// Only a wrapper built in prepareObject holds declared properties, so the declared info
		// can only be found there.
		if (name != null && component instanceof ObjectComponentInfo) {
			declared = Utils.find(((ObjectComponentInfo) component).properties, name.getID(), false);
		}
		boolean alias = typeName != null && "alias".equals(typeName.getID()); //$NON-NLS-1$
		ITypeInfo type;
		// An alias has no written type. Its target is analysed first so that getExpressionType can
		// give a type.
		if (alias) {
			// The type of an alias is that of its target.
			if (value != null) {
				analyzeJavascript(value);
			}
			type = semantics.getExpressionType(value);
			if (declared != null) {
				// Updates the property prepareObject declared, whose type was set before the
				// target was resolved.
				declared.type = type;
			}
		} else {
			resolvePropertyType(property.getPropertyType());
			type = semantics.getDeclaredType(property.getPropertyType());
		}
		// The value context is derived from the property type, so names in the value can resolve
		// against that type.
		SemanticInfo info = new QMLPropertyInitSemanticInfo(semantics, declared, type, typeInfo, members, name,
				ResolutionContext.forValue(semantics, type, null));
		semantics.infos.put(property, info);
		if (name != null) {
			semantics.infos.put(name, info);
			// The property name gets its own annotation, so it can be looked up like any resolved
			// name.
			semantics.annotations.put(name, new Annotation(new SemanticInfo[] { info }, members));
		}
		// An alias value was already analysed above, so it is not analysed a second time.
		if (!alias) {
			analyzeValue(value, info);
		}
	}

	/**
	 * Resolves the component names of a property type; basic types are lowercase.
	 */
	private void resolvePropertyType(ASTQMLPropertyType propertyType) {
		ASTName name = propertyType instanceof ASTQMLListType ? ((ASTQMLListType) propertyType).getElementType()
				: ASTQMLPropertyType.getTypeName(propertyType);
		// Lowercase names such as "int" or "string" are skipped. "Item", or the element type of
		// "list<Button>", is looked up as a component and reported as an unknown type when
		// missing.
		if (name != null && !name.getID().isEmpty() && !Character.isLowerCase(name.getID().charAt(0))) {
			resolveType(name, null, UNKNOWN_TYPE);
		}
	}

	private void analyzeValue(ASTExpression value, SemanticInfo nameInfo) {
		if (value == null) {
			return;
		}
		analyzeJavascript(value);
		// Only values of url-typed names get asset checks; the name's model element is passed so
		// the file type can be matched against the property.
		if (ITypeInfoRepository.QML_URL.isEquivalentTo(nameInfo.getValueType())) {
			checkAsset(value, nameInfo.getModelElementInfo());
		}
	}

	/**
	 * Resolves the names of JavaScript code, and of the objects in it.
	 */
	private void analyzeJavascript(ASTElement code) {
		code.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLObject element) {
				// An object inside code is analysed as an object in its own right. SKIP keeps this
				// visitor out of it, so its names are not resolved twice.
				analyzeObject(element, null);
				return State.SKIP;
			}

			@Override
			public State visit(ASTSimpleName element) {
				if (isReference(element)) {
					// Each plain name is resolved in the scope at its position; isReference leaves
					// out names that declare something there.
					resolveName(element, ResolutionContext.forScope(semantics, element), null);
				}
				return State.CONTINUE;
			}

			@Override
			public State visit(ASTQualifiedName element) {
				// A dotted name is resolved part by part in one call; its parts are skipped so
				// they are not resolved again as plain names.
				resolveName(element, ResolutionContext.forScope(semantics, element), null);
				return State.SKIP;
			}

			@Override
			public State leave(ASTElement element) {
				// Field accesses are handled on leave, after their expression has been resolved,
				// so the field is looked up among the members of that expression's result.
				if (element instanceof ASTFieldAccess && ((ASTFieldAccess) element).getFieldName() != null) {
					ASTFieldAccess access = (ASTFieldAccess) element;
					resolveName(access.getFieldName(), semantics.getMemberContext(access.getExpression()),
							semantics.getSemanticInfo(access.getExpression()));
				} else if (element instanceof ASTMethodInvocation) {
					// Invocations also wait for leave, so the called function has already been
					// resolved.
					checkInvocation((ASTMethodInvocation) element);
				}
				return State.CONTINUE;
			}
		});
	}

	/**
	 * False for names that declare something or are no value: declared variables, parameters and
	 * functions, labels, object literal keys and the field names of field accesses.
	 */
	private static boolean isReference(ASTSimpleName name) {
		ASTElement parent = name.getParent();
		if (parent instanceof ASTFieldAccess) {
			// In "a.b", a is a reference but b is not; b is resolved on leave as a member.
			return ((ASTFieldAccess) parent).getExpression() == name;
		} else if (parent instanceof ASTVarDeclarationFragment) {
			// In "var x = y", x is declared and y is a reference.
			return ((ASTVarDeclarationFragment) parent).getVariableName() != name;
		} else if (parent instanceof ASTList) {
			// Names in a parameter list are declarations; in any other list, such as arguments,
			// they are references.
			return ((ASTList<?>) parent).getKind() != ASTList.Kind.PARAMETERS;
		} else if (parent instanceof ASTOperation) {
			int type = parent.getType();
			// The first operand of a function expression or property assignment is its name or
			// key, as "key" in "{ key: v }"; every other operand is a reference.
			return type != QMLParser.FUNCTION && type != QMLParser.PROPERTY_ASSIGNMENT
					|| ((ASTOperation) parent).getOperands().get(0) != name;
		} else if (parent instanceof ASTStatement) {
			int type = parent.getType();
			// Label names, break and continue targets, and catch variables are not references.
			return type != QMLParser.LABELED && type != QMLParser.BREAK && type != QMLParser.CONTINUE
					&& type != QMLParser.CATCH;
		}
		// A QML function's own name is a declaration; under any other parent the name is a
		// reference.
		return !(parent instanceof ASTQMLFunction);
	}

	/**
	 * Resolves the parts of a name one after the other, each in the scope of the members of the
	 * one before, and reports the first part that is not found where the scope is known.
	 */
	private Annotation resolveName(ASTName name, ResolutionContext context, SemanticInfo parent) {
		List<ASTSimpleName> parts = name instanceof ASTQualifiedName ? ((ASTQualifiedName) name).getParts()
				: Collections.singletonList((ASTSimpleName) name);
		SemanticInfo[] infos = new SemanticInfo[parts.size()];
		ResolutionContext scope = context;
		for (int i = 0; i < infos.length; i++) {
			ASTSimpleName part = parts.get(i);
			String id = part.getID();
			// A null scope means the previous part offered no members; later parts then stay
			// unknown without a report.
			SemanticInfo info = scope != null ? scope.resolve(id, part, parent) : null;
			if (info == null) {
				// Empty names from incomplete text are not reported. A lexical scope yields an
				// unknown identifier; a member scope yields an unknown member.
				if (scope != null && !id.isEmpty()) {
					if (scope.isScope()) {
						report(UNKNOWN_IDENTIFIER, KEY_UNKNOWN_IDENTIFIER, "Unknown identifier: " + id, id, part); //$NON-NLS-1$
					} else {
						report(UNKNOWN_MEMBER, KEY_UNKNOWN_MEMBER, "Unknown member: " + id, id, part); //$NON-NLS-1$
					}
				}
				info = new SemanticInfo(Kind.UNKNOWN, null, null, parent, scope, part, null);
			} else if (info.getKind() != Kind.REF_ID) {
				// Deprecation is checked on the model element each resolved part points to;
				// references to ids are excluded.
				checkDeprecated(info.getModelElementInfo(), id, part);
			}
			semantics.infos.put(part, info);
			infos[i] = info;
			// Each part becomes the parent of the next, and its member context becomes the next
			// scope, chaining the lookup.
			parent = info;
			scope = info.getMemberContext();
		}
		// The annotation keeps the starting context, not the last scope reached.
		Annotation annotation = new Annotation(infos, context);
		semantics.annotations.put(name, annotation);
		return annotation;
	}

	/**
	 * Resolves a type name as written, e.g. "Button" or "bb.cascades.Button"; the parts before the
	 * type are namespaces.
	 */
	private SemanticInfo resolveType(ASTName name, SemanticInfo parent, int problemId) {
		// The whole dotted name is looked up once, so "bb.cascades.Button" is found by its full
		// QML name; the loop only gives each part an info.
		IBaseComponentInfo info = modelInfo.getComponentInfoOrNullForQMLName(name.getID());
		List<ASTSimpleName> parts = name instanceof ASTQualifiedName ? ((ASTQualifiedName) name).getParts()
				: Collections.singletonList((ASTSimpleName) name);
		SemanticInfo[] infos = new SemanticInfo[parts.size()];
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < infos.length; i++) {
			ASTSimpleName part = parts.get(i);
			// A part's context is the namespace of the parts before it: for "bb.cascades.Button",
			// bb gets none and Button gets "bb.cascades.".
			ResolutionContext context = i > 0 ? ResolutionContext.forNamespace(semantics, prefix.toString()) : null;
			if (i < infos.length - 1) {
				infos[i] = new SemanticInfo(Kind.NAMESPACE, null, null, parent, context, part, null);
			} else if (info != null) {
				infos[i] = new SemanticInfo(Kind.COMPONENT, info, null, parent, context, part, null);
				// Deprecation is reported over the whole name, not only its last part.
				checkDeprecated(info, part.getID(), name);
			} else {
				infos[i] = new SemanticInfo(Kind.UNKNOWN, null, null, parent, context, part, null);
				if (!part.getID().isEmpty()) {
					// Only the last part is reported, spanning the whole name. problemId tells a
					// component from a declared type, while both read their severity from the
					// component key.
					report(problemId, KEY_UNKNOWN_COMPONENT, "Unknown component type: " + part.getID(), part.getID(), name); //$NON-NLS-1$
				}
			}
			prefix.append(part.getID()).append('.');
			semantics.infos.put(part, infos[i]);
			parent = infos[i];
		}
		semantics.annotations.put(name, new Annotation(infos, null));
		return infos[infos.length - 1];
	}

	/**
	 * Reports a call of a function returning nothing whose value is used.
	 */
	private void checkInvocation(ASTMethodInvocation invocation) {
		SemanticInfo info = semantics.getSemanticInfo(invocation);
		IAtomInfo atomInfo = info != null ? info.getModelElementInfo() : null;
		// Applies only to non-signal invokables whose return type is void, and only when the
		// call's value is used.
		if (atomInfo instanceof IInvokableInfo && !(atomInfo instanceof ISignalInfo)
				&& ((IInvokableInfo) atomInfo).getReturnTypeInfo().isVoid() && isValueUsed(invocation)) {
			String name = ((IInvokableInfo) atomInfo).getQMLName();
			report(NO_RETURN, KEY_NO_RETURN, "The value of " + name + "() is used, but it returns none", name, invocation); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private boolean isValueUsed(ASTExpression expression) {
		ASTElement element = expression;
		ASTElement parent = expression.getParent();
		// Parentheses are looked through, so "(f())" is judged by where the parenthesised
		// expression sits.
		while (parent != null && parent.getType() == QMLParser.PARENTHESIZED) {
			element = parent;
			parent = parent.getParent();
		}
		// A call forming a whole binding value is used, except in a signal handler binding.
		if (parent instanceof ASTQMLNamedValue) {
			SemanticInfo info = semantics.infos.get(parent);
			return info == null || info.getKind() != Kind.SIGNAL_HANDLER;
		} else if (parent instanceof ASTList) {
			// As an argument the value is passed on; in any other kind of list it is not counted
			// as used.
			return ((ASTList<?>) parent).getKind() == ASTList.Kind.ARGUMENTS;
		} else if (parent instanceof ASTStatement) {
			int type = parent.getType();
			// These statements read their expression. An expression statement such as "f();" is
			// none of them, so it does not use the value.
			return type == QMLParser.RETURN || type == QMLParser.IF || type == QMLParser.WHILE || type == QMLParser.DO
					|| type == QMLParser.SWITCH || type == QMLParser.CASE || type == QMLParser.THROW;
		} else if (parent instanceof ASTOperation && ",".equals(((ASTOperation) parent).getOperator())) { //$NON-NLS-1$
			// Of a comma expression only the last operand gives the value.
			List<ASTElement> operands = ((ASTOperation) parent).getOperands();
			// In "x = (f(), g())" only g's value is used, and only because the comma expression
			// itself is used.
			return operands.get(operands.size() - 1) == element && isValueUsed((ASTOperation) parent);
		}
		// Any other expression parent, such as an operator or assignment, uses the value, as do
		// variable initialisers and property declarations; blocks do not.
		return parent instanceof ASTExpression && !(parent instanceof ASTBlock)
				|| parent instanceof ASTVarDeclarationFragment || parent instanceof ASTQMLProperty;
	}

	/**
	 * Checks that an asset URL is a string that names an existing asset of a file type the property
	 * takes, or has a known scheme.
	 */
	private void checkAsset(ASTExpression value, IAtomInfo property) {
		// Without a file and a resolver no asset can be located, so no asset problem is raised.
		if (file == null || resolver == null) {
			return;
		}
		// Only a plain string literal can be checked; any computed value is reported as
		// unresolvable.
		if (!(value instanceof ASTString)) {
			String text = ASTElement.getText(value);
			report(ASSET_EXPRESSION, KEY_ASSET_EXPRESSION, "Asset expression that cannot be resolved: " + text, text, value); //$NON-NLS-1$
			return;
		}
		String text = ASTString.decode(((ASTString) value).getValue());
		// An empty url raises no problem.
		if (text.isEmpty()) {
			return;
		}
		try {
			URI uri = HyperlinkUtil.getURI(text);
			String scheme = uri.getScheme();
			// A scheme the resolver recognises goes on to the asset lookup. Other schemes stop
			// here and are reported only when missing from OTHER_SCHEMES: "http" passes silently,
			// "foo" is reported.
			if (scheme != null && !resolver.isRecognizableScheme(scheme)) {
				if (!OTHER_SCHEMES.contains(scheme.toLowerCase(Locale.ENGLISH))) {
					report(UNKNOWN_SCHEME, KEY_UNKNOWN_SCHEME, "Unknown URL scheme: " + scheme, scheme, value); //$NON-NLS-1$
				}
				return;
			}
			URI assetURI = resolver.resolveURI(file, uri);
			// The selectors found for the file's location are passed to the asset lookup along
			// with the URI.
			Selector[] selectors = resolver.findSelectors(file.getLocation()).toArray(new Selector[0]);
			IAsset asset = assetURI != null ? resolver.getAsset(assetURI, selectors) : null;
			// A URI that resolves but names no asset is reported; a URI the resolver cannot map at
			// all raises no problem.
			if (assetURI != null && asset == null) {
				report(ASSET_NOT_FOUND, KEY_ASSET_NOT_FOUND, "Asset not found: " + text, text, value); //$NON-NLS-1$
			} else if (asset != null && property instanceof IPropertyInfo
					&& !isSupportedFile((IPropertyInfo) property, asset.getFullPath())) {
				report(NOT_SUPPORTED_FILE, KEY_NOT_SUPPORTED_FILE, "Asset file type not supported by " //$NON-NLS-1$
						+ ((IPropertyInfo) property).getQMLName() + ": " + text, text, value); //$NON-NLS-1$
			}
		} catch (URISyntaxException e) {
			// Not a URL, so no asset.
		}
	}

	/**
	 * False for a file that is no image given to an image property (one whose name holds
	 * "imageSource"), or no QML file given to a QML source.
	 */
	private static boolean isSupportedFile(IPropertyInfo property, IPath path) {
		// An image source property takes only image files and a QML source property only QML
		// component files; any other url property takes any file.
		if (HardCodedModelData.isImageSourceProperty(property.getQMLName())) {
			return FileIndexerUtil.isImageFile(path);
		}
		return !HardCodedModelData.isQMLSourceProperty(property) || FileIndexerUtil.isQMLComponentFile(path);
	}

	/**
	 * Reports an object that sets none of the accessibility properties its component asks for.
	 * Such problems sit at the type name of the object.
	 */
	private void checkAccessibility(ASTName typeName, IBaseComponentInfo info, Set<String> bound) {
		String[] names = HardCodedModelData.getAccessibilityPropertyNames(info);
		// A component that asks for no accessibility property is never reported.
		if (names.length == 0) {
			return;
		}
		for (String name : names) {
			// Setting any one of the names is enough. Names are compared with bindings as
			// recorded, so a grouped one must match its dotted form.
			if (bound.contains(name)) {
				return;
			}
		}
		String type = typeName.getID();
		report(NO_ACCESSIBILITY, KEY_NO_ACCESSIBILITY, type + " has none of the accessibility properties " //$NON-NLS-1$
				+ Arrays.toString(names) + " set", type, typeName); //$NON-NLS-1$
	}

	/**
	 * Elements of the model are deprecated when their short description says so.
	 */
	private void checkDeprecated(IAtomInfo info, String name, ASTElement element) {
		// A case-insensitive substring test on the short description: "Deprecated: use another
		// type" matches.
		String description = info != null ? info.getDisplayDesc().getShortDesc() : null;
		if (description != null && description.toLowerCase(Locale.ENGLISH).contains("deprecated")) { //$NON-NLS-1$
			report(DEPRECATED, KEY_DEPRECATED, name + " is deprecated: " + description, name, element); //$NON-NLS-1$
		}
	}

	private void report(int problemId, String key, String message, String source, ASTElement element) {
		// A problem without an element has no position and is dropped.
		if (element != null) {
			report(problemId, key, message, source, element.getStartCharIndex(), element.getStopCharIndex());
		}
	}

	/**
	 * Adds the problem unless its preference says "ignore" or it is about a whitelisted name.
	 */
	private void report(int problemId, String key, String message, String source, int start, int stop) {
		ISemanticAnnotation.Kind kind = getSeverity(key);
		// A negative start offset means no position, and the problem is dropped. Whitelisting
		// applies only to the identifier kinds in WHITELISTABLE and matches the exact source text.
		if (start < 0 || kind == null || WHITELISTABLE.contains(problemId) && getWhiteList().contains(source)) {
			return;
		}
		int line = getLine(start);
		int column = line > 0 ? start - lineStarts[line - 1] + 1 : -1;
		semantics.problems.add(new Annotation(kind, problemId, message, source, start, stop, line, column));
	}

	/**
	 * The severity the preference of the key holds, null for "ignore". Without the plug-in, the
	 * defaults apply.
	 */
	private ISemanticAnnotation.Kind getSeverity(String key) {
		if (!severities.containsKey(key)) {
			// Without a running plug-in there is no store, and the default value applies.
			IPreferenceStore store = QMLCorePlugin.getDefault() != null ? QMLCorePlugin.getDefault().getPreferenceStore()
					: null;
			String value = store != null ? store.getString(key) : ""; //$NON-NLS-1$
			// An empty stored value means the preference was not set, so the constant default is
			// used.
			if (value.isEmpty()) {
				value = QMLSemanticValidatorConstants.getDefaultValue(key);
			}
			// Any value other than ignore, info or warning counts as error.
			ISemanticAnnotation.Kind kind = ISemanticAnnotation.Kind.ERROR;
			if (ProblemSeveritiesConfigurationBlock.IGNORE.equals(value)) {
				kind = null;
			} else if (ProblemSeveritiesConfigurationBlock.INFO.equals(value)) {
				kind = ISemanticAnnotation.Kind.INFO;
			} else if (ProblemSeveritiesConfigurationBlock.WARNING.equals(value)) {
				kind = ISemanticAnnotation.Kind.WARNING;
			}
			// Null is stored too, so an ignored key is not read again.
			severities.put(key, kind);
		}
		return severities.get(key);
	}

	private Set<String> getWhiteList() {
		if (whiteList == null) {
			// Without a file or project, no name is whitelisted.
			whiteList = file != null && file.getProject() != null
					? QMLPreferenceManager.getInstance().getPreferences(file.getProject()).getNamesForQualifier(WHITE_LIST)
					: Collections.<String> emptySet();
		}
		return whiteList;
	}

	/**
	 * The 1-based line of the offset; -1 without text.
	 */
	private int getLine(int offset) {
		if (lineStarts == null) {
			// The text is scanned once per analysis; later calls only search the array.
			String text = ast.getContext() != null ? ast.getContext().getText() : null;
			if (text == null) {
				return -1;
			}
			List<Integer> starts = new ArrayList<Integer>();
			starts.add(Integer.valueOf(0));
			for (int i = 0; i < text.length(); i++) {
				// Only '\n' ends a line, so "\r\n" text gets the same lines, and a lone '\r'
				// starts none.
				if (text.charAt(i) == '\n') {
					starts.add(Integer.valueOf(i + 1));
				}
			}
			lineStarts = new int[starts.size()];
			for (int i = 0; i < lineStarts.length; i++) {
				lineStarts[i] = starts.get(i).intValue();
			}
		}
		int index = Arrays.binarySearch(lineStarts, offset);
		return index >= 0 ? index + 1 : -index - 1;
	}
}
