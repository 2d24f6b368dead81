/*
 * Custom component infos are built from parsed QML files in two passes. The first registers each
 * file whose root object has a type name and whose file name starts upper case. The second
 * resolves each one's super component and declared members through that file's own ModelInfo, so a
 * root type may name another file's component whatever the map order. A ModelInfo fills its name
 * table once, at construction, from unqualified framework exports, the file's imports and
 * same-folder custom components, and every later lookup reads that table or the shared static
 * model. Names go to the first component that claims them.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ComponentInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.CustomComponentInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.Link;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.Location;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PaletteItemInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ParameterInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.SignalInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.StaticModelInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation.AssetType;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.IStaticModelInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLHeaderItem;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The type information of a project: the framework model and the components the project's QML
 * files define. It hands out the model info of each file, which adds what the file's imports make
 * visible.
 */
public class GlobalModelInfo {

	/**
	 * One shared instance; getPaletteItemList tells it apart by identity to serve the custom
	 * palette items instead of a framework category's items.
	 */
	private static final PaletteCategoryInfo CUSTOM_CATEGORY = new PaletteCategoryInfo("Custom Components", true); //$NON-NLS-1$

	private final StaticModelInfo staticModelInfo;
	/**
	 * Keyed by the file's full workspace path, which is also the component ID; the linked map
	 * keeps the units map's iteration order for the second pass and for the component list.
	 */
	private final Map<String, CustomComponentInfo> customComponents = new LinkedHashMap<String, CustomComponentInfo>();
	/**
	 * One item per custom component, built once in the constructor and shared by every ModelInfo
	 * this object hands out.
	 */
	private final List<IPaletteItemInfo> customPaletteItems = new ArrayList<IPaletteItemInfo>();

	public GlobalModelInfo(IStaticModelInfo staticModelInfo) {
		// With no units the custom map stays empty, so every ModelInfo sees framework components
		// only.
		this(staticModelInfo, Collections.<IFile, ASTQML> emptyMap(), null);
	}

	/**
	 * Adds a component for each parsed QML file whose name can be a type name, i.e. starts with an
	 * upper case letter. Its super component is the type of the root object, resolved with the
	 * imports of the file, and its members are those the root object declares.
	 * 
	 * @param resolver gives the asset URIs of the files; may be null
	 */
	public GlobalModelInfo(IStaticModelInfo staticModelInfo, Map<IFile, ASTQML> units, UIAResolver resolver) {
		this.staticModelInfo = (StaticModelInfo) staticModelInfo;
		for (Map.Entry<IFile, ASTQML> entry : units.entrySet()) {
			IFile file = entry.getKey();
			ASTQMLObject root = entry.getValue().getRootObject();
			String name = file.getFullPath().removeFileExtension().lastSegment();
			// For /p/ui/MyButton.qml the name is MyButton; a file named main.qml, or one whose
			// root object has no type name, defines no component.
			if (root != null && root.getObjectID() != null && !name.isEmpty() && Character.isUpperCase(name.charAt(0))) {
				// A null resolver leaves the location without a URI.
				Location location = new Location(AssetType.QML_FILE, file, resolver != null ? resolver.getURIfromFile(file) : null);
				String id = file.getFullPath().toString();
				customComponents.put(id, new CustomComponentInfo(id, name, location, Link.of(file, root.getObjectID())));
			}
		}
		// Runs only after every custom component is registered, so a root type naming another
		// file's component can already resolve.
		for (CustomComponentInfo info : customComponents.values()) {
			IFile file = info.getLocation().getFile();
			// The file is a key of units and its root was checked non-null in the first pass, as
			// was the root's object ID used below.
			ASTQMLObject root = units.get(file).getRootObject();
			// Resolving through the file's own ModelInfo applies its imports and folder; the
			// project is passed so custom components take part.
			ModelInfo modelInfo = new ModelInfo(file, file.getProject(), units.get(file));
			IBaseComponentInfo superInfo = modelInfo.getComponentInfoOrNullForQMLName(root.getObjectID().getID());
			// A file whose root is, or derives from, its own component would make a cycle.
			if (superInfo instanceof IComponentInfo && !superInfo.isOrIsDerivedFrom(info)) {
				info.superList.add((IComponentInfo) superInfo);
			}
			// Property and parameter types resolve through the same ModelInfo, so a property typed
			// with a sibling file's component gets that component's type.
			modelInfo.declareMembers(info, root, file);
			// The item's ID list holds just this component's ID.
			customPaletteItems.add(new PaletteItemInfo(info.getComponentID(), info.getDisplayName(), null,
					Collections.singletonList(info.getComponentID())));
		}
	}

	/**
	 * The model info of a file.
	 * 
	 * @param file the QML file, or null; the components of its folder are visible without import
	 * @param project the project whose components may be imported, or null for none
	 * @param unit the parsed file, whose imports decide what is visible; null makes every
	 *            component visible under its plain names
	 */
	public IModelInfo createModelInfo(IFile file, IProject project, ASTQML unit) {
		return new ModelInfo(file, project, unit);
	}

	private final class ModelInfo implements IModelInfo {
		/**
		 * True when no unit was given; then every framework export and every custom component is
		 * named unqualified, ignoring imports and folders.
		 */
		private final boolean allVisible;
		/**
		 * Empty when no project is given, which keeps custom components out of the names, the
		 * component list, lookup by ID and the custom palette.
		 */
		private final Collection<CustomComponentInfo> customs;
		/**
		 * The visible components by the names code may use, and those names per component.
		 */
		private final Map<String, IComponentInfo> componentsByName = new HashMap<String, IComponentInfo>();
		/**
		 * Its keys decide visibility in isVisibleComponentInfo, and each list's first entry is the
		 * name used when writing new objects.
		 */
		private final Map<IComponentInfo, List<String>> namesByComponent = new HashMap<IComponentInfo, List<String>>();
		/**
		 * The highest imported version of each plug-in.
		 */
		private final Map<String, int[]> importedVersions = new HashMap<String, int[]>();
		/**
		 * Built on first request and reused afterwards.
		 */
		private List<IComponentInfo> componentList;

		ModelInfo(IFile file, IProject project, ASTQML unit) {
			allVisible = unit == null;
			customs = project != null ? customComponents.values() : Collections.<CustomComponentInfo> emptyList();
			IContainer folder = file != null ? file.getParent() : null;
			// Exports with an empty plug-in name need no import; when allVisible, a name exported
			// by several components stays with the first one met.
			for (ComponentInfo info : staticModelInfo.components.values()) {
				for (IExportInfo export : info.exports) {
					if (allVisible || export.getPluginName().length() == 0) {
						addName(export.getQMLName(), info);
					}
				}
			}
			// Imports run in header order, so an earlier import keeps a name a later one also
			// exports.
			if (!allVisible) {
				for (ASTQMLHeaderItem item : unit.getHeaderItems()) {
					if (item instanceof ASTQMLImport) {
						addImport((ASTQMLImport) item, folder);
					}
				}
			}
			// Same-folder custom components come last, so a framework or imported name takes
			// precedence over a file component of the same name.
			for (CustomComponentInfo info : customs) {
				if (allVisible || (folder != null && folder.equals(info.getLocation().getFile().getParent()))) {
					addName(info.getDisplayName(), info);
				}
			}
		}

		private void addImport(ASTQMLImport astImport, IContainer folder) {
			String path = astImport.getPathAsString();
			// An "as C" qualifier makes every name this import adds start with "C.".
			String prefix = astImport.getAs() != null ? astImport.getAs().getID() + '.' : ""; //$NON-NLS-1$
			if (path == null) {
				return;
			}
			// A dotted name path is a plug-in import and needs a version; any other path is a
			// folder relative to the file's folder, and paths ending in .js add nothing.
			if (astImport.getPath() instanceof ASTName) {
				int[] version = astImport.getVersion() != null ? ModelInfos.parseVersion(astImport.getVersion().getAsString()) : null;
				// An import without a parseable version adds nothing, not even to
				// importedVersions.
				if (version == null) {
					return;
				}
				int[] known = importedVersions.get(path);
				// Keeps the highest version when a plug-in is imported more than once: 1.0 then
				// 1.2 leaves 1.2, which qualified lookups and required-import checks read.
				if (known == null || ModelInfos.compareVersions(known, version) < 0) {
					importedVersions.put(path, version);
				}
				for (ComponentInfo info : staticModelInfo.components.values()) {
					for (IExportInfo export : info.exports) {
						// The major must equal and the minor must not exceed the imported one:
						// importing 1.2 admits exports of 1.0, 1.1 and 1.2 but not 1.3 or 2.0.
						if (path.equals(export.getPluginName()) && export.getVersionMajor() == version[0]
								&& export.getVersionMinor() <= version[1]) {
							addName(prefix + export.getQMLName(), info);
						}
					}
				}
			} else if (folder != null && !path.endsWith(".js")) { //$NON-NLS-1$
				// For /p/ui/Main.qml and import "controls" the folder is /p/ui/controls; a
				// component matches only when its file's parent has exactly that path.
				IPath folderPath = folder.getFullPath().append(path);
				for (CustomComponentInfo info : customs) {
					if (info.getLocation().getFile().getParent().getFullPath().equals(folderPath)) {
						addName(prefix + info.getDisplayName(), info);
					}
				}
			}
		}

		private void addName(String name, IComponentInfo info) {
			// First name wins: a later component with the same name neither gets it nor is stored
			// under it, so every name in namesByComponent resolves back to its own component.
			if (!componentsByName.containsKey(name)) {
				componentsByName.put(name, info);
				List<String> names = namesByComponent.get(info);
				if (names == null) {
					names = new ArrayList<String>(1);
					namesByComponent.put(info, names);
				}
				names.add(name);
			}
		}

		/**
		 * Adds the properties, signals and functions the object declares to the component.
		 */
		void declareMembers(ComponentInfo info, ASTQMLObject object, IFile file) {
			for (ASTQMLMember member : object.getMembers()) {
				if (member instanceof ASTQMLProperty) {
					ASTQMLProperty astProperty = (ASTQMLProperty) member;
					ASTName name = astProperty.getPropertyName();
					// Properties without a name are skipped, as are unnamed signals and functions
					// below.
					if (name == null) {
						continue;
					}
					info.properties.add(ModelInfos.declaredProperty(info, file, astProperty, getType(astProperty.getPropertyType())));
					// Each declared property also gets a parameterless change signal, e.g. "count"
					// gives "countChanged".
					SignalInfo signal = new SignalInfo(name.getID() + "Changed", null); //$NON-NLS-1$
					signal.declaringComponent = info;
					info.signals.add(signal);
				} else if (member instanceof ASTQMLSignal) {
					ASTQMLSignal astSignal = (ASTQMLSignal) member;
					if (astSignal.getName() == null) {
						continue;
					}
					List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
					// Parameters arrive as a flat sequence of type and name elements; each name
					// takes the most recent type element before it.
					ASTQMLPropertyType type = null;
					if (astSignal.getParameters() != null) {
						for (ASTElement parameter : astSignal.getParameters()) {
							if (parameter instanceof ASTQMLPropertyType) {
								type = (ASTQMLPropertyType) parameter;
							} else if (parameter instanceof ASTSimpleName) {
								parameters.add(new ParameterInfo(((ASTSimpleName) parameter).getID(), getType(type)));
							}
						}
					}
					info.signals.add(ModelInfos.declaredSignal(info, file, astSignal, parameters));
				} else if (member instanceof ASTQMLFunction && ((ASTQMLFunction) member).getName() != null) {
					// Both types passed for a declared function are variant.
					info.invokables.add(ModelInfos.declaredFunction(info, file, (ASTQMLFunction) member,
							ITypeInfoRepository.VARIANT, ITypeInfoRepository.VARIANT));
				}
			}
		}

		/**
		 * The type of a declared property or parameter: a builtin type, a visible component, or a
		 * list of them; anything else, e.g. "alias", is a variant.
		 */
		private ITypeInfo getType(ASTQMLPropertyType type) {
			if (type instanceof ASTQMLListType) {
				ASTName itemName = ((ASTQMLListType) type).getElementType();
				// Resolves the element name the same way, so list<Item> becomes an array of Item's
				// type.
				return getTypeRepository().getArrayType(getType(itemName != null ? itemName.getID() : null));
			}
			ASTName name = ASTQMLPropertyType.getTypeName(type);
			return getType(name != null ? name.getID() : null);
		}

		private ITypeInfo getType(String name) {
			ITypeInfo type = ModelInfos.getBuiltinType(name);
			if (type != null) {
				return type;
			}
			// Only components visible to this file resolve, so a type name the file has not
			// imported becomes variant.
			IBaseComponentInfo info = name != null ? getComponentInfoOrNullForQMLName(name) : null;
			return info instanceof IComponentInfo ? getTypeRepository().getTypeForComponentInfo((IComponentInfo) info, false)
					: ITypeInfoRepository.VARIANT;
		}

		public List<? extends IComponentInfo> getComponentInfoList() {
			if (componentList == null) {
				// All framework components, visible or not, then the custom ones when a project
				// was given.
				List<IComponentInfo> list = new ArrayList<IComponentInfo>(staticModelInfo.components.values());
				list.addAll(customs);
				componentList = Collections.unmodifiableList(list);
			}
			return componentList;
		}

		public boolean isVisibleComponentInfo(IComponentInfo componentInfo, Scope scope) {
			if (componentInfo == null) {
				return false;
			}
			// IDs with the "#js::" prefix are visible in JavaScript scope only, whatever the
			// imports; any other component is visible exactly when it got a name.
			if (componentInfo.getComponentID().startsWith("#js::")) { //$NON-NLS-1$
				return scope == Scope.JAVASCRIPT;
			}
			return namesByComponent.containsKey(componentInfo);
		}

		public Iterable<? extends IComponentInfo> getPossibleComponentInfoList(ITypeInfo typeInfo) {
			List<IComponentInfo> list = new ArrayList<IComponentInfo>();
			for (IComponentInfo info : getComponentInfoList()) {
				// Leaves out abstract components and those the given type does not accept.
				if (!info.isAbstract() && isVisibleComponentInfo(info, Scope.QML) && typeInfo.isComponentInfoAllowed(info)) {
					list.add(info);
				}
			}
			return list;
		}

		public Iterable<String> getQMLNamesForComponentInfo(IComponentInfo componentInfo) {
			List<String> names = namesByComponent.get(componentInfo);
			return names != null ? Collections.unmodifiableList(names) : Collections.<String> emptyList();
		}

		/**
		 * Falls back to the component's own name when it is not visible.
		 */
		public String getFirstQMLNameForComponentInfo(IComponentInfo componentInfo) {
			List<String> names = namesByComponent.get(componentInfo);
			// names.get(0) is the name added first, so an unqualified export comes before any
			// import-prefixed name.
			return names != null ? names.get(0) : componentInfo.getDisplayDesc().getDisplayName();
		}

		public IComponentInfo getComponentInfoOrNullForComponentID(String componentID) {
			IComponentInfo info = staticModelInfo.components.get(componentID);
			// Custom IDs are searched only when the static model lacks the ID and a project was
			// given.
			return info != null || customs.isEmpty() ? info : customComponents.get(componentID);
		}

		public IComponentInfo getComponentInfoForComponentID(String componentID) {
			IComponentInfo info = getComponentInfoOrNullForComponentID(componentID);
			if (info == null) {
				throw QMLCorePlugin.error("Unknown component: " + componentID); //$NON-NLS-1$
			}
			return info;
		}

		/**
		 * Also takes a name qualified by an imported plug-in, e.g. "bb.cascades.Button".
		 */
		public IBaseComponentInfo getComponentInfoOrNullForQMLName(String qmlName) {
			IComponentInfo info = componentsByName.get(qmlName);
			int dot = qmlName.lastIndexOf('.');
			// A qualified name such as "bb.cascades.Button" is matched against plug-in plus export
			// name, and the export must be covered by an imported version; dot > 0 rules out a
			// leading dot.
			if (info == null && dot > 0) {
				for (ComponentInfo candidate : staticModelInfo.components.values()) {
					for (IExportInfo export : candidate.exports) {
						if (qmlName.equals(export.getPluginName() + '.' + export.getQMLName()) && isImported(export)) {
							return candidate;
						}
					}
				}
			}
			return info;
		}

		private boolean isImported(IExportInfo export) {
			int[] version = importedVersions.get(export.getPluginName());
			// The same major-equal, minor-not-above rule that addImport applies.
			return version != null && export.getVersionMajor() == version[0] && export.getVersionMinor() <= version[1];
		}

		public IComponentInfo getRootBaseComponentInfo() {
			return staticModelInfo.components.get(staticModelInfo.rootComponentID);
		}

		public boolean hasComponentInfo(IComponentInfo componentInfo) {
			// Compared by identity, so an info with the same ID from another model counts as
			// absent.
			return componentInfo != null && getComponentInfoOrNullForComponentID(componentInfo.getComponentID()) == componentInfo;
		}

		/**
		 * The attached properties, then the context properties.
		 */
		public Collection<? extends IAtomInfo> getAttachedPropertyInfoList() {
			return Collections.unmodifiableList(staticModelInfo.attachedProperties);
		}

		public List<? extends IInvokableInfo> getContextInvokableInfoList() {
			return Collections.unmodifiableList(staticModelInfo.contextInvokables);
		}

		public Set<? extends ILibraryInfo> getLibraryInfoSet() {
			return Collections.unmodifiableSet(staticModelInfo.libraries);
		}

		public List<IExportInfo> getExportInfoListForComponentName(String name, boolean allLibraries) {
			List<IExportInfo> list = new ArrayList<IExportInfo>();
			for (ComponentInfo info : staticModelInfo.components.values()) {
				for (IExportInfo export : info.exports) {
					// With allLibraries false, exports of a plug-in the file has not imported at a
					// covering version are left out.
					if (export.getQMLName().equals(name) && (allLibraries || isImported(export))) {
						list.add(export);
					}
				}
			}
			return list;
		}

		public ITypeInfoRepository getTypeRepository() {
			return staticModelInfo.types;
		}

		public String getRequiredImportForInvokable(IInvokableInfo invokableInfo) {
			return getRequiredImport(invokableInfo);
		}

		public String getRequiredImportForProperty(IPropertyInfo propertyInfo) {
			return getRequiredImport(propertyInfo);
		}

		/**
		 * The framework import a member needs when the file imports an older framework version
		 * than the member came with.
		 */
		private String getRequiredImport(IAtomInfo info) {
			// Only ModelInfos.AtomInfo carries a since version; any other info yields null.
			String since = info instanceof ModelInfos.AtomInfo ? ((ModelInfos.AtomInfo) info).since : null;
			int[] imported = importedVersions.get(ModelInfos.FRAMEWORK_PLUGIN);
			// Importing the framework at 1.0 and using a member since 1.2 returns an import line
			// for 1.2; with no framework import, or no since, the result is null.
			if (since != null && imported != null && ModelInfos.compareVersions(imported, ModelInfos.parseVersion(since)) < 0) {
				return "import " + ModelInfos.FRAMEWORK_PLUGIN + ' ' + since; //$NON-NLS-1$
			}
			return null;
		}

		public Iterable<IPaletteCategoryInfo> getPaletteCategoryList() {
			List<IPaletteCategoryInfo> list = new ArrayList<IPaletteCategoryInfo>(staticModelInfo.paletteCategories);
			// The custom category appears only when custom components are in view.
			if (!customs.isEmpty()) {
				list.add(CUSTOM_CATEGORY);
			}
			return list;
		}

		public Iterable<IPaletteItemInfo> getPaletteItemList(IPaletteCategoryInfo category) {
			if (category == CUSTOM_CATEGORY) {
				return customs.isEmpty() ? Collections.<IPaletteItemInfo> emptyList() : Collections.unmodifiableList(customPaletteItems);
			}
			// Any category other than CUSTOM_CATEGORY is cast to PaletteCategoryInfo.
			return Collections.unmodifiableList(((PaletteCategoryInfo) category).items);
		}

		public IPaletteItemInfo getPaletteItemOrNullFor(PaletteItemID id) {
			// Scans only the categories this info lists, so custom items are found only when a
			// project was given.
			for (IPaletteCategoryInfo category : getPaletteCategoryList()) {
				for (IPaletteItemInfo item : getPaletteItemList(category)) {
					if (item.getID().equals(id)) {
						return item;
					}
				}
			}
			return null;
		}
	}
}
