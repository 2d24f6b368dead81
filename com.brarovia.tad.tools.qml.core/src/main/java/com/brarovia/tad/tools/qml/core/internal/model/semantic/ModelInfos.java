/*
 * Holds the info classes of the QML model and the helpers that build them. Builtin type names map
 * to repository types, and parseVersion with compareVersions handle "major.minor" text.
 * declaredProperty, declaredSignal and declaredFunction make infos for members declared in a QML
 * file, each linked to the char range of its AST name. A ComponentInfo keeps only its own members;
 * its list getters merge them on first call with the lists of its super components, own members
 * first, and cache the result, so superList and the member lists must be complete before any list
 * is read. StaticModelInfo gathers components, libraries, context members and palette categories,
 * and resolveType turns model-file type names into types through its components, their enums and
 * the builtins.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IContextPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ICustomComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.ILibraryInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.model.IPaletteItemInfo;
import com.brarovia.tad.tools.qml.core.model.IParameterInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.IStaticModelInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.PaletteItemID;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRepository;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.core.resources.IFile;

/**
 * The type information of the framework and of the project's QML files: components, their
 * members, exports, libraries and palette entries. Infos are filled while a model is built and
 * are not changed once it is in use.
 */
public final class ModelInfos {

	/**
	 * The plug-in whose versions the "since" and "until" versions of the model count.
	 */
	static final String FRAMEWORK_PLUGIN = "bb.cascades"; //$NON-NLS-1$

	/**
	 * Keys are type names as written in the text; "real" and "double" map to one type, as do
	 * "variant" and "var". The static block fills it and the shown code only reads it afterwards.
	 */
	private static final Map<String, ITypeInfo> BUILTIN_TYPES = new HashMap<String, ITypeInfo>();

	static {
		BUILTIN_TYPES.put("void", ITypeInfoRepository.VOID); //$NON-NLS-1$
		BUILTIN_TYPES.put("bool", ITypeInfoRepository.QML_BOOL); //$NON-NLS-1$
		BUILTIN_TYPES.put("int", ITypeInfoRepository.QML_INT); //$NON-NLS-1$
		BUILTIN_TYPES.put("real", ITypeInfoRepository.QML_REAL); //$NON-NLS-1$
		BUILTIN_TYPES.put("double", ITypeInfoRepository.QML_REAL); //$NON-NLS-1$
		BUILTIN_TYPES.put("string", ITypeInfoRepository.QML_STRING); //$NON-NLS-1$
		BUILTIN_TYPES.put("url", ITypeInfoRepository.QML_URL); //$NON-NLS-1$
		BUILTIN_TYPES.put("date", ITypeInfoRepository.QML_DATE); //$NON-NLS-1$
		BUILTIN_TYPES.put("variant", ITypeInfoRepository.VARIANT); //$NON-NLS-1$
		BUILTIN_TYPES.put("var", ITypeInfoRepository.VARIANT); //$NON-NLS-1$
		BUILTIN_TYPES.put("object", ITypeInfoRepository.JAVASCRIPT_OBJECT); //$NON-NLS-1$
	}

	/**
	 * Only static members and nested classes, so no instance is ever made.
	 */
	private ModelInfos() {
	}

	/**
	 * The builtin type of that name, e.g. "int" or "variant", or null.
	 */
	static ITypeInfo getBuiltinType(String name) {
		// Lookup is case-sensitive, so "Int" gives null; resolveType turns such a null into a
		// variant.
		return BUILTIN_TYPES.get(name);
	}

	/**
	 * Parses "major.minor"; null when the text is no such version.
	 */
	static int[] parseVersion(String text) {
		// Only the first dot splits: "1.2" gives {1, 2}, while "1.2.3" gives null because "2.3" is
		// no int; "12", ".5" and "1." also give null, the last two because an empty side fails
		// Integer.parseInt.
		int dot = text == null ? -1 : text.indexOf('.');
		try {
			return dot < 0 ? null : new int[] { Integer.parseInt(text.substring(0, dot)), Integer.parseInt(text.substring(dot + 1)) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Orders by major, then minor, and only the sign of the result counts: {1, 3} against {1, 1}
	 * gives 2, above zero. Both arrays need two values, as parseVersion returns them; a null array
	 * throws.
	 */
	static int compareVersions(int[] a, int[] b) {
		return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
	}

	/**
	 * The property an object of a QML file declares, linked to its name.
	 */
	public static PropertyInfo declaredProperty(IBaseComponentInfo component, IFile file, ASTQMLProperty astProperty,
			ITypeInfo type) {
		// The property id and display name are both the text of the name node, and the link spans
		// that name only, not the whole declaration.
		PropertyInfo property = new PropertyInfo(IAtomInfo.Kind.PROPERTY_INFO, astProperty.getPropertyName().getID(),
				Link.of(file, astProperty.getPropertyName()));
		property.type = type;
		property.declaringComponent = component;
		return property;
	}

	/**
	 * The signal an object of a QML file declares, linked to its name.
	 */
	public static SignalInfo declaredSignal(IBaseComponentInfo component, IFile file, ASTQMLSignal astSignal,
			List<ParameterInfo> parameters) {
		SignalInfo signal = new SignalInfo(astSignal.getName().getID(), Link.of(file, astSignal.getName()));
		// The elements are copied into the signal's own list, so later changes to the caller's
		// list do not reach it.
		signal.parameters.addAll(parameters);
		signal.declaringComponent = component;
		return signal;
	}

	/**
	 * The function an object of a QML file declares, linked to its name; its parameters have the
	 * given type.
	 */
	public static InvokableInfo declaredFunction(IBaseComponentInfo component, IFile file, ASTQMLFunction function,
			ITypeInfo parameterType, ITypeInfo returnType) {
		InvokableInfo invokable = new InvokableInfo(IAtomInfo.Kind.INVOKABLE_INFO, function.getName().getID(),
				Link.of(file, function.getName()));
		// Replaces the VOID default of InvokableInfo, even with null.
		invokable.returnType = returnType;
		// A function without a parameter list leaves the invokable with none; otherwise each name
		// becomes one parameter, in source order, all of parameterType.
		if (function.getParameters() != null) {
			for (ASTSimpleName parameter : function.getParameters()) {
				invokable.parameters.add(new ParameterInfo(parameter.getID(), parameterType));
			}
		}
		invokable.declaringComponent = component;
		return invokable;
	}

	/**
	 * Where an element is declared in a QML file.
	 */
	public static final class Link implements IAtomInfo.ILink {
		private final IFile file;
		private final int offset;
		private final int length;

		/**
		 * Package-private; other code builds links through of.
		 */
		Link(IFile file, int offset, int length) {
			this.file = file;
			this.offset = offset;
			this.length = length;
		}

		/**
		 * The text of the element; null without an element.
		 */
		public static Link of(IFile file, ASTElement element) {
			// Offset is the start char index and length is stop minus start: a name from 10 to 15
			// gives offset 10 and length 5.
			return element == null ? null
					: new Link(file, element.getStartCharIndex(), element.getStopCharIndex() - element.getStartCharIndex());
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}

		public IFile getFile() {
			return file;
		}
	}

	/**
	 * Where a component's source lives. NO_ASSET, with null file and URI, is what every
	 * ComponentInfo reports unless it is a CustomComponentInfo.
	 */
	public static final class Location implements IAtomLocation {
		static final Location NO_ASSET = new Location(AssetType.NO_ASSET, null, null);

		private final AssetType assetType;
		private final IFile file;
		private final URI assetURI;

		Location(AssetType assetType, IFile file, URI assetURI) {
			this.assetType = assetType;
			this.file = file;
			this.assetURI = assetURI;
		}

		public AssetType getAssetType() {
			return assetType;
		}

		public IFile getFile() {
			return file;
		}

		public URI getAssetURI() {
			return assetURI;
		}
	}

	/**
	 * An element with a name; it is its own display description, with the icon of its kind.
	 */
	public abstract static class AtomInfo implements IAtomInfo, IDisplayDesc {
		private final Kind kind;
		final String name;
		/**
		 * Null unless set; it is what getShortDesc returns.
		 */
		String shortDesc;
		/**
		 * The framework version the element came with, or null.
		 */
		String since;
		/**
		 * Null for enums and enum values, whose constructors pass no link, and for elements whose
		 * AST name was null.
		 */
		private final ILink declaration;

		public AtomInfo(Kind kind, String name, ILink declaration) {
			this.kind = kind;
			this.name = name;
			this.declaration = declaration;
		}

		public Kind getKind() {
			return kind;
		}

		public IDisplayDesc getDisplayDesc() {
			return this;
		}

		public ILink getDeclaration() {
			return declaration;
		}

		public String getDisplayName() {
			return name;
		}

		public String getShortDesc() {
			return shortDesc;
		}

		public String getLongDesc() {
			return null;
		}

		public String getSmallImage() {
			// Components share the object icon, every callable kind the function icon, enums and
			// their values the enum icon; any other kind, such as properties, falls to the
			// property icon.
			switch (kind) {
				case COMPONENT_INFO:
				case ANONYMOUS_COMP_INFO:
					return "icons/outline-object.png"; //$NON-NLS-1$
				case SIGNAL_INFO:
					return "icons/outline-signal.png"; //$NON-NLS-1$
				case INVOKABLE_INFO:
				case SLOT_INFO:
				case CONTEXT_INVOKABLE_INFO:
					return "icons/outline-function.png"; //$NON-NLS-1$
				case ENUM_INFO:
				case ENUM_VALUE_INFO:
					return "icons/ca-enum.png"; //$NON-NLS-1$
				default:
					return "icons/outline-property.png"; //$NON-NLS-1$
			}
		}

		public String getLargeImage() {
			// Small and large icons are the same path.
			return getSmallImage();
		}

		public IDisplayIconDesc getFallback() {
			return null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class ComponentInfo extends AtomInfo implements IComponentInfo {
		private final String componentID;
		boolean isAbstract;
		/**
		 * The id of the own default property, or null to inherit it.
		 */
		String defaultPropertyID;
		/**
		 * The super components in order; only the first passes on its default property, and the
		 * merged lists visit them in this order.
		 */
		final List<IComponentInfo> superList = new ArrayList<IComponentInfo>(1);
		final List<IExportInfo> exports = new ArrayList<IExportInfo>(1);
		final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
		final List<SignalInfo> signals = new ArrayList<SignalInfo>();
		final List<InvokableInfo> invokables = new ArrayList<InvokableInfo>();
		final List<EnumInfo> enums = new ArrayList<EnumInfo>();
		/**
		 * The member lists with the inherited members, made on first use; infos are shared between
		 * threads.
		 */
		private volatile List<IPropertyInfo> allProperties;
		private volatile List<ISignalInfo> allSignals;
		private volatile List<IInvokableInfo> allInvokables;
		private volatile List<IEnumInfo> allEnums;

		/**
		 * Package-private; new components start with no supers, no members and no own default
		 * property.
		 */
		ComponentInfo(String componentID, String name, ILink declaration) {
			super(Kind.COMPONENT_INFO, name, declaration);
			this.componentID = componentID;
		}

		public String getComponentID() {
			return componentID;
		}

		public boolean isCustomComponent() {
			return false;
		}

		public IAtomLocation getLocation() {
			return Location.NO_ASSET;
		}

		public List<? extends IComponentInfo> getSuperComponentInfoList() {
			return superList;
		}

		public IPropertyInfo getDefaultPropertyInfo() {
			// An own id is looked up in the merged list, so it may name an inherited property; if
			// no property has that id the result is null, and the super's default is not tried.
			if (defaultPropertyID != null) {
				return getPropertyInfoOrNullFor(defaultPropertyID);
			}
			// Without an own id only the first super is asked, recursively; later supers are
			// ignored, and a component with no super has no default property.
			return superList.isEmpty() ? null : superList.get(0).getDefaultPropertyInfo();
		}

		public IPropertyInfo getPropertyInfoOrNullFor(String propertyID) {
			// Linear search over the merged list; own members come first and hide inherited ones
			// of the same id, so the own property is found.
			for (IPropertyInfo info : getPropertyInfoList()) {
				if (info.getPropertyID().equals(propertyID)) {
					return info;
				}
			}
			return null;
		}

		public ISignalInfo getSignalInfoOrNullFor(String signalID) {
			for (ISignalInfo info : getSignalInfoList()) {
				if (info.getSignalID().equals(signalID)) {
					return info;
				}
			}
			return null;
		}

		public List<? extends IPropertyInfo> getPropertyInfoList() {
			// Check and store take no lock, so two threads may each build the list and either
			// result is kept. The cache is never reset, so members or supers added after the first
			// call do not show.
			if (allProperties == null) {
				allProperties = merge(properties, IBaseComponentInfo::getPropertyInfoList, IPropertyInfo::getPropertyID);
			}
			return allProperties;
		}

		public List<? extends ISignalInfo> getSignalInfoList() {
			if (allSignals == null) {
				allSignals = merge(signals, IBaseComponentInfo::getSignalInfoList, ISignalInfo::getSignalID);
			}
			return allSignals;
		}

		public List<? extends IInvokableInfo> getInvokableInfoList() {
			if (allInvokables == null) {
				// No key: every inherited invokable is kept even when an own one has its name, so
				// all overloads of a name appear.
				allInvokables = merge(invokables, IBaseComponentInfo::getInvokableInfoList, null);
			}
			return allInvokables;
		}

		public List<? extends IEnumInfo> getEnumInfoList() {
			if (allEnums == null) {
				// Enums are merged without a key as well, so same-named enums of several ancestors
				// all appear.
				allEnums = merge(enums, IBaseComponentInfo::getEnumInfoList, null);
			}
			return allEnums;
		}

		/**
		 * The own members, then those of the super components; with a key, a member hides the
		 * inherited ones of the same key.
		 */
		private <T> List<T> merge(List<? extends T> own, Function<IComponentInfo, List<? extends T>> inherited,
				Function<T, String> key) {
			// Starts as a copy of own, so own members lead, in their own order, and own duplicates
			// are all kept.
			List<T> result = new ArrayList<T>(own);
			// Own keys are gathered before any super is read, so no super can add a member this
			// component redefines.
			Set<String> keys = new HashSet<String>();
			for (T member : own) {
				if (key != null) {
					keys.add(key.apply(member));
				}
			}
			for (IComponentInfo superInfo : superList) {
				// Each super's list is itself merged, so members come from the whole ancestry,
				// depth first in super order.
				for (T member : inherited.apply(superInfo)) {
					// Set.add is false for a key already seen, so an inherited member is dropped
					// when an own or earlier super member has its key: own "width" and a super's
					// "width" and "height" give [own width, super height].
					if (key == null || keys.add(key.apply(member))) {
						result.add(member);
					}
				}
			}
			// Read-only, so callers cannot add to the cached list.
			return Collections.unmodifiableList(result);
		}

		/**
		 * Depth-first walk through every super, compared by identity, not equals; null never
		 * matches.
		 */
		public boolean isOrIsDerivedFrom(IComponentInfo componentInfo) {
			if (componentInfo == null) {
				return false;
			}
			if (componentInfo == this) {
				return true;
			}
			for (IComponentInfo superInfo : superList) {
				if (superInfo.isOrIsDerivedFrom(componentInfo)) {
					return true;
				}
			}
			return false;
		}

		public boolean isAbstract() {
			return isAbstract;
		}

		public Iterable<IExportInfo> getExportInfoList() {
			// A read-only view of the live list, not a copy.
			return Collections.unmodifiableList(exports);
		}

	}

	/**
	 * The component a QML file of the project defines; its name is the file name.
	 */
	public static final class CustomComponentInfo extends ComponentInfo implements ICustomComponentInfo {
		private final Location location;

		CustomComponentInfo(String componentID, String name, Location location, ILink declaration) {
			super(componentID, name, declaration);
			this.location = location;
		}

		@Override
		public boolean isCustomComponent() {
			return true;
		}

		@Override
		public IAtomLocation getLocation() {
			return location;
		}
	}

	/**
	 * A property, attached property or context property.
	 */
	public static final class PropertyInfo extends AtomInfo implements IContextPropertyInfo {
		/**
		 * The type as text, apart from the resolved type below; the getters report only the
		 * resolved one.
		 */
		String typeName;
		/**
		 * The type; that of a declared alias is set once its target is resolved.
		 */
		public ITypeInfo type;
		/**
		 * Set by declaredProperty to the component passed in, which may be any IBaseComponentInfo,
		 * not only a ComponentInfo.
		 */
		IBaseComponentInfo declaringComponent;
		/**
		 * These flags default to false, and declaredProperty leaves them so.
		 */
		boolean grouped;
		boolean readOnly;
		boolean singleton;

		PropertyInfo(Kind kind, String name, ILink declaration) {
			super(kind, name, declaration);
		}

		public ITypeInfo getTypeInfo() {
			return type;
		}

		/**
		 * The id and the QML name are both the name.
		 */
		public String getPropertyID() {
			return name;
		}

		public String getQMLName() {
			return name;
		}

		public IBaseComponentInfo getDeclaringComponent() {
			return declaringComponent;
		}

		public boolean isGroupedProperty() {
			return grouped;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public boolean isSingleton() {
			return singleton;
		}
	}

	/**
	 * An invokable, slot or context invokable.
	 */
	public static class InvokableInfo extends AtomInfo implements IInvokableInfo {
		String returnTypeName;
		/**
		 * Defaults to VOID, so an invokable whose return type is never set reports void.
		 */
		ITypeInfo returnType = ITypeInfoRepository.VOID;
		/**
		 * getParameterInfoList returns this list itself, not a copy.
		 */
		final List<ParameterInfo> parameters = new ArrayList<ParameterInfo>();
		boolean varArgs;
		IBaseComponentInfo declaringComponent;

		InvokableInfo(Kind kind, String name, ILink declaration) {
			super(kind, name, declaration);
		}

		public ITypeInfo getReturnTypeInfo() {
			return returnType;
		}

		public String getID() {
			return name;
		}

		public String getQMLName() {
			return name;
		}

		public List<? extends IParameterInfo> getParameterInfoList() {
			return parameters;
		}

		public boolean hasVarArgs() {
			return varArgs;
		}

		public IBaseComponentInfo getDeclaringComponent() {
			return declaringComponent;
		}
	}

	public static final class SignalInfo extends InvokableInfo implements ISignalInfo {

		SignalInfo(String name, ILink declaration) {
			super(Kind.SIGNAL_INFO, name, declaration);
		}

		public String getSignalID() {
			return name;
		}

		public String getQMLFunctionName() {
			// Upper-cases the first char and prefixes "on": "clicked" gives "onClicked". The name
			// must not be empty, since charAt(0) would throw.
			return "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1); //$NON-NLS-1$
		}
	}

	public static final class ParameterInfo implements IParameterInfo {
		final String name;
		String typeName;
		/**
		 * Defaults to VARIANT; the one-argument constructor keeps it, the two-argument one
		 * replaces it, even with null.
		 */
		ITypeInfo type = ITypeInfoRepository.VARIANT;

		ParameterInfo(String name) {
			this.name = name;
		}

		public ParameterInfo(String name, ITypeInfo type) {
			this.name = name;
			this.type = type;
		}

		public ITypeInfo getTypeInfo() {
			return type;
		}

		public String getParameterName() {
			return name;
		}
	}

	public static final class EnumInfo extends AtomInfo implements IEnumInfo {
		private final ComponentInfo declaringComponent;
		final List<EnumValueInfo> values = new ArrayList<EnumValueInfo>();

		EnumInfo(String name, ComponentInfo declaringComponent) {
			// Enums carry no declaration link.
			super(Kind.ENUM_INFO, name, null);
			this.declaringComponent = declaringComponent;
		}

		/**
		 * Code reaches the values through the component, e.g. "LayoutOrientation.TopToBottom".
		 */
		public String getQMLName(IModelInfo modelInfo) {
			// The result is the component's name, not the enum's, and is whichever name the given
			// model lists first for the component.
			return modelInfo.getFirstQMLNameForComponentInfo(declaringComponent);
		}

		public IBaseComponentInfo getDeclaringComponent() {
			return declaringComponent;
		}

		public List<? extends IEnumValueInfo> getEnumValueInfoList() {
			return values;
		}

		@Override
		public String getDisplayName() {
			// An enum "Orientation" of a component shown as "Layout" gives "Layout::Orientation".
			return declaringComponent.getDisplayName() + "::" + name; //$NON-NLS-1$
		}
	}

	public static final class EnumValueInfo extends AtomInfo implements IEnumValueInfo {
		private final EnumInfo enumInfo;

		EnumValueInfo(String name, EnumInfo enumInfo) {
			super(Kind.ENUM_VALUE_INFO, name, null);
			this.enumInfo = enumInfo;
		}

		public IEnumInfo getEnumInfo() {
			return enumInfo;
		}

		/**
		 * The value is the name itself.
		 */
		public String getEnumValue() {
			return name;
		}
	}

	/**
	 * One QML name a component is exported under, with its plug-in and the major.minor version it
	 * appears in.
	 */
	public static final class ExportInfo implements IExportInfo {
		private final String qmlName;
		private final String pluginName;
		private final int major;
		private final int minor;

		ExportInfo(String qmlName, String pluginName, int major, int minor) {
			this.qmlName = qmlName;
			this.pluginName = pluginName;
			this.major = major;
			this.minor = minor;
		}

		public String getQMLName() {
			return qmlName;
		}

		public String getPluginName() {
			return pluginName;
		}

		public int getVersionMajor() {
			return major;
		}

		public int getVersionMinor() {
			return minor;
		}
	}

	/**
	 * A library of the framework model; equal to another of the same plug-in and version.
	 */
	public static final class LibraryInfo implements ILibraryInfo {
		private final String pluginName;
		private final int major;
		private final int minor;

		LibraryInfo(String pluginName, int major, int minor) {
			this.pluginName = pluginName;
			this.major = major;
			this.minor = minor;
		}

		/**
		 * Always true: each LibraryInfo belongs to the framework model.
		 */
		public boolean isFromStaticModelInfo() {
			return true;
		}

		public String getPluginName() {
			return pluginName;
		}

		public int getVersionMajor() {
			return major;
		}

		public int getVersionMinor() {
			return minor;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof LibraryInfo)) {
				return false;
			}
			LibraryInfo that = (LibraryInfo) obj;
			// pluginName must not be null, or equals and hashCode throw.
			return pluginName.equals(that.pluginName) && major == that.major && minor == that.minor;
		}

		@Override
		public int hashCode() {
			// Built from the same three fields equals compares, so equal libraries hash alike,
			// which lets the LinkedHashSet in StaticModelInfo keep one entry per plug-in and
			// version.
			return (pluginName.hashCode() * 31 + major) * 31 + minor;
		}

		@Override
		public String toString() {
			// With FRAMEWORK_PLUGIN, major 1 and minor 2 this gives "bb.cascades 1.2".
			return pluginName + ' ' + major + '.' + minor;
		}
	}

	public static final class PaletteCategoryInfo implements IPaletteCategoryInfo {
		private final String displayName;
		private final boolean dynamic;
		final List<IPaletteItemInfo> items = new ArrayList<IPaletteItemInfo>();

		PaletteCategoryInfo(String displayName, boolean dynamic) {
			this.displayName = displayName;
			this.dynamic = dynamic;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isDynamic() {
			return dynamic;
		}
	}

	/**
	 * A palette entry, shown with the icon of components.
	 */
	public static final class PaletteItemInfo implements IPaletteItemInfo, IDisplayDesc {
		private final PaletteItemID id;
		private final String displayName;
		private final String shortDesc;
		private final List<String> componentIDs;

		PaletteItemInfo(String id, String displayName, String shortDesc, List<String> componentIDs) {
			// The string id is wrapped in a PaletteItemID once, here.
			this.id = new PaletteItemID(id);
			this.displayName = displayName;
			this.shortDesc = shortDesc;
			// A read-only view over the caller's list, which is not copied, so later changes to
			// that list still show.
			this.componentIDs = Collections.unmodifiableList(componentIDs);
		}

		public PaletteItemID getID() {
			return id;
		}

		public IDisplayDesc getDisplayDesc() {
			return this;
		}

		public List<String> getComponentIDList() {
			return componentIDs;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getShortDesc() {
			return shortDesc;
		}

		public String getLongDesc() {
			return null;
		}

		public String getSmallImage() {
			// The same object icon AtomInfo gives to component kinds.
			return "icons/outline-object.png"; //$NON-NLS-1$
		}

		public String getLargeImage() {
			return getSmallImage();
		}

		public IDisplayIconDesc getFallback() {
			return null;
		}
	}

	/**
	 * The framework model of one version.
	 */
	public static final class StaticModelInfo implements IStaticModelInfo {
		/**
		 * One repository per model, so component, enum and array types are made from this model's
		 * own infos.
		 */
		final TypeInfoRepository types = new TypeInfoRepository();
		final Map<String, ComponentInfo> components = new LinkedHashMap<String, ComponentInfo>();
		/**
		 * Libraries equal by plug-in and version collapse into one entry, and the first added
		 * stays in place.
		 */
		final Set<ILibraryInfo> libraries = new LinkedHashSet<ILibraryInfo>();
		/**
		 * The attached properties, then the context properties.
		 */
		final List<PropertyInfo> attachedProperties = new ArrayList<PropertyInfo>();
		final List<InvokableInfo> contextInvokables = new ArrayList<InvokableInfo>();
		final List<PaletteCategoryInfo> paletteCategories = new ArrayList<PaletteCategoryInfo>();
		String rootComponentID;

		/**
		 * Resolves a type name of the model file: a builtin type, a component id, or a component id
		 * followed by "::" and the name of one of its enums; "[]" at the end makes an array. Unknown
		 * names give a variant.
		 */
		ITypeInfo resolveType(String typeName) {
			// "Control[]" gives item name "Control" and an array. Only one trailing "[]" is
			// stripped: "int[][]" leaves "int[]", which is no builtin, so it becomes an array of
			// variant.
			boolean isArray = typeName.endsWith("[]"); //$NON-NLS-1$
			String itemName = isArray ? typeName.substring(0, typeName.length() - 2) : typeName;
			// Components are checked first, so a component under a builtin name would win over the
			// builtin.
			ComponentInfo componentInfo = components.get(itemName);
			if (componentInfo != null) {
				return types.getTypeForComponentInfo(componentInfo, isArray);
			}
			// lastIndexOf splits at the last "::": "A::B::C" looks for enum "C" in component
			// "A::B".
			int separator = itemName.lastIndexOf("::"); //$NON-NLS-1$
			ComponentInfo declaring = separator < 0 ? null : components.get(itemName.substring(0, separator));
			if (declaring != null) {
				// Enum names must match exactly; a found component without a matching enum falls
				// through to the builtins and so to variant.
				for (EnumInfo enumInfo : declaring.enums) {
					if (enumInfo.name.equals(itemName.substring(separator + 2))) {
						return types.getTypeForEnumInfo(enumInfo, isArray);
					}
				}
			}
			ITypeInfo type = getBuiltinType(itemName);
			// Unknown names never fail; they give VARIANT, or an array of it.
			type = type != null ? type : ITypeInfoRepository.VARIANT;
			return isArray ? types.getArrayType(type) : type;
		}
	}
}
