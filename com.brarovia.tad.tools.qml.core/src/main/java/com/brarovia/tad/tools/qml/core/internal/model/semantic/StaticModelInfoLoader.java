package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ComponentInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.EnumInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.EnumValueInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ExportInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.InvokableInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.LibraryInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PaletteCategoryInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PaletteItemInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.ParameterInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PropertyInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.SignalInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.StaticModelInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IStaticModelInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the framework type information from a model file. The file holds, below its root
 * element "model" (attribute root: the id of the root base component):
 * <ul>
 * <li>library (plugin, version);</li>
 * <li>component (id, super, default, abstract, desc) with export (name, plugin, version),
 * property (name, type, readonly, grouped), signal and invokable (name, type, varargs, slot) with
 * param (name, type), and enum (name, values separated by blanks);</li>
 * <li>attached and context-property (name, type, singleton), context-invokable;</li>
 * <li>palette (name) with item (id, name, desc, components separated by blanks).</li>
 * </ul>
 * Any element may have "since" and "until" framework versions; it is left out of the models of
 * other versions. Types are named as {@link StaticModelInfo#resolveType(String)} reads them. A
 * property without a declared change signal gets one, e.g. "textChanged(string text)", unless it
 * is grouped or a constant, whose name starts with an upper case letter.
 */
public class StaticModelInfoLoader {

	/**
	 * The framework model shipped with the plug-in.
	 */
	public static final String MODEL_PATH = "model/model.xml"; //$NON-NLS-1$

	private StaticModelInfoLoader() {
	}

	/**
	 * Loads the model file at path, a file system path or else an entry of the plug-in, for the
	 * version its root names in attribute "version", or with every element when it names none.
	 */
	public static IStaticModelInfo createModelInfoFromFile(String path) {
		return createModelInfo(path, null);
	}

	/**
	 * Loads the model file at path for the framework version, given as major and minor, or for the
	 * version the file names when null.
	 */
	public static IStaticModelInfo createModelInfo(String path, int[] version) {
		Element root;
		try (InputStream in = open(path)) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw QMLCorePlugin.error("Cannot read the model file " + path, e); //$NON-NLS-1$
		}
		int[] modelVersion = version != null ? version : ModelInfos.parseVersion(root.getAttribute("version")); //$NON-NLS-1$
		StaticModelInfo model = new StaticModelInfo();
		Map<ComponentInfo, String> superIDs = new HashMap<ComponentInfo, String>();
		model.rootComponentID = root.getAttribute("root"); //$NON-NLS-1$
		for (Element element : children(root, modelVersion)) {
			String tag = element.getTagName();
			if ("library".equals(tag)) { //$NON-NLS-1$
				int[] v = ModelInfos.parseVersion(element.getAttribute("version")); //$NON-NLS-1$
				model.libraries.add(new LibraryInfo(element.getAttribute("plugin"), v[0], v[1])); //$NON-NLS-1$
			} else if ("component".equals(tag)) { //$NON-NLS-1$
				superIDs.put(readComponent(model, element, modelVersion), element.getAttribute("super")); //$NON-NLS-1$
			} else if ("attached".equals(tag) || "context-property".equals(tag)) { //$NON-NLS-1$ //$NON-NLS-2$
				PropertyInfo info = readProperty(element, "attached".equals(tag) ? Kind.ATTACHED_PROPERTY_INFO : Kind.CONTEXT_PROPERTY_INFO); //$NON-NLS-1$
				info.singleton = Boolean.parseBoolean(element.getAttribute("singleton")); //$NON-NLS-1$
				model.attachedProperties.add(info);
			} else if ("context-invokable".equals(tag)) { //$NON-NLS-1$
				model.contextInvokables.add(readInvokable(new InvokableInfo(Kind.CONTEXT_INVOKABLE_INFO, element.getAttribute("name"), null), //$NON-NLS-1$
						element, modelVersion));
			} else if ("palette".equals(tag)) { //$NON-NLS-1$
				model.paletteCategories.add(readPalette(model, element, modelVersion));
			}
		}
		for (ComponentInfo componentInfo : model.components.values()) {
			link(model, componentInfo, superIDs.get(componentInfo));
		}
		for (PropertyInfo info : model.attachedProperties) {
			info.type = model.resolveType(info.typeName);
		}
		for (InvokableInfo info : model.contextInvokables) {
			resolveTypes(model, info);
		}
		return model;
	}

	private static InputStream open(String path) throws Exception {
		File file = new File(path);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		Bundle bundle = FrameworkUtil.getBundle(StaticModelInfoLoader.class);
		URL url = bundle != null ? bundle.getEntry(path) : null;
		if (url == null) {
			throw new IllegalArgumentException("No such model file: " + path); //$NON-NLS-1$
		}
		return url.openStream();
	}

	private static ComponentInfo readComponent(StaticModelInfo model, Element element, int[] version) {
		String id = element.getAttribute("id"); //$NON-NLS-1$
		List<Element> children = children(element, version);
		List<IExportInfo> exports = new ArrayList<IExportInfo>();
		for (Element child : children) {
			if ("export".equals(child.getTagName())) { //$NON-NLS-1$
				int[] v = ModelInfos.parseVersion(child.getAttribute("version")); //$NON-NLS-1$
				exports.add(new ExportInfo(child.getAttribute("name"), child.getAttribute("plugin"), v[0], v[1])); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		String name = exports.isEmpty() ? id.substring(id.lastIndexOf(':') + 1) : exports.get(0).getQMLName();
		ComponentInfo info = new ComponentInfo(id, name, null);
		info.exports.addAll(exports);
		info.isAbstract = Boolean.parseBoolean(element.getAttribute("abstract")); //$NON-NLS-1$
		info.defaultPropertyID = attribute(element, "default"); //$NON-NLS-1$
		info.shortDesc = attribute(element, "desc"); //$NON-NLS-1$
		for (Element child : children) {
			String tag = child.getTagName();
			if ("property".equals(tag)) { //$NON-NLS-1$
				PropertyInfo property = readProperty(child, Kind.PROPERTY_INFO);
				property.declaringComponent = info;
				info.properties.add(property);
			} else if ("signal".equals(tag)) { //$NON-NLS-1$
				info.signals.add((SignalInfo) readInvokable(new SignalInfo(child.getAttribute("name"), null), child, version)); //$NON-NLS-1$
			} else if ("invokable".equals(tag)) { //$NON-NLS-1$
				Kind kind = Boolean.parseBoolean(child.getAttribute("slot")) ? Kind.SLOT_INFO : Kind.INVOKABLE_INFO; //$NON-NLS-1$
				info.invokables.add(readInvokable(new InvokableInfo(kind, child.getAttribute("name"), null), child, version)); //$NON-NLS-1$
			} else if ("enum".equals(tag)) { //$NON-NLS-1$
				EnumInfo enumInfo = new EnumInfo(child.getAttribute("name"), info); //$NON-NLS-1$
				for (String value : child.getAttribute("values").trim().split("\\s+")) { //$NON-NLS-1$ //$NON-NLS-2$
					enumInfo.values.add(new EnumValueInfo(value, enumInfo));
				}
				info.enums.add(enumInfo);
			}
		}
		for (InvokableInfo invokable : info.invokables) {
			invokable.declaringComponent = info;
		}
		for (SignalInfo signal : info.signals) {
			signal.declaringComponent = info;
		}
		model.components.put(id, info);
		return info;
	}

	private static PropertyInfo readProperty(Element element, Kind kind) {
		PropertyInfo info = new PropertyInfo(kind, element.getAttribute("name"), null); //$NON-NLS-1$
		info.typeName = element.getAttribute("type"); //$NON-NLS-1$
		info.readOnly = Boolean.parseBoolean(element.getAttribute("readonly")); //$NON-NLS-1$
		info.grouped = Boolean.parseBoolean(element.getAttribute("grouped")); //$NON-NLS-1$
		info.shortDesc = attribute(element, "desc"); //$NON-NLS-1$
		info.since = attribute(element, "since"); //$NON-NLS-1$
		return info;
	}

	private static InvokableInfo readInvokable(InvokableInfo info, Element element, int[] version) {
		info.returnTypeName = attribute(element, "type"); //$NON-NLS-1$
		info.varArgs = Boolean.parseBoolean(element.getAttribute("varargs")); //$NON-NLS-1$
		info.shortDesc = attribute(element, "desc"); //$NON-NLS-1$
		info.since = attribute(element, "since"); //$NON-NLS-1$
		for (Element child : children(element, version)) {
			ParameterInfo parameter = new ParameterInfo(child.getAttribute("name")); //$NON-NLS-1$
			parameter.typeName = attribute(child, "type"); //$NON-NLS-1$
			info.parameters.add(parameter);
		}
		return info;
	}

	private static PaletteCategoryInfo readPalette(StaticModelInfo model, Element element, int[] version) {
		PaletteCategoryInfo category = new PaletteCategoryInfo(element.getAttribute("name"), false); //$NON-NLS-1$
		for (Element item : children(element, version)) {
			List<String> componentIDs = Arrays.asList(item.getAttribute("components").trim().split("\\s+")); //$NON-NLS-1$ //$NON-NLS-2$
			String id = attribute(item, "id"); //$NON-NLS-1$
			String name = attribute(item, "name"); //$NON-NLS-1$
			if (name == null) {
				ComponentInfo componentInfo = model.components.get(componentIDs.get(0));
				name = componentInfo != null ? componentInfo.getDisplayName() : componentIDs.get(0);
			}
			category.items.add(new PaletteItemInfo(id != null ? id : componentIDs.get(0), name, attribute(item, "desc"), componentIDs)); //$NON-NLS-1$
		}
		return category;
	}

	/**
	 * Resolves the super components and member types, drops the exports to libraries the model
	 * lacks and adds the missing change signals.
	 */
	private static void link(StaticModelInfo model, ComponentInfo info, String superIDs) {
		for (Iterator<IExportInfo> it = info.exports.iterator(); it.hasNext();) {
			IExportInfo export = it.next();
			if (export.getPluginName().length() > 0
					&& !model.libraries.contains(new LibraryInfo(export.getPluginName(), export.getVersionMajor(), export.getVersionMinor()))) {
				it.remove();
			}
		}
		for (String superID : superIDs.trim().split("\\s+")) { //$NON-NLS-1$
			IComponentInfo superInfo = model.components.get(superID);
			if (superInfo != null) {
				info.superList.add(superInfo);
			}
		}
		for (PropertyInfo property : info.properties) {
			property.type = model.resolveType(property.typeName);
			String signalName = property.name + "Changed"; //$NON-NLS-1$
			if (!property.grouped && !Character.isUpperCase(property.name.charAt(0)) && !hasSignal(info, signalName)) {
				SignalInfo signal = new SignalInfo(signalName, null);
				ParameterInfo parameter = new ParameterInfo(property.name);
				parameter.type = property.type;
				signal.parameters.add(parameter);
				signal.declaringComponent = info;
				signal.since = property.since;
				info.signals.add(signal);
			}
		}
		for (InvokableInfo invokable : info.signals) {
			resolveTypes(model, invokable);
		}
		for (InvokableInfo invokable : info.invokables) {
			resolveTypes(model, invokable);
		}
	}

	private static boolean hasSignal(ComponentInfo info, String name) {
		for (SignalInfo signal : info.signals) {
			if (signal.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static void resolveTypes(StaticModelInfo model, InvokableInfo info) {
		if (info.returnTypeName != null) {
			info.returnType = model.resolveType(info.returnTypeName);
		}
		for (ParameterInfo parameter : info.parameters) {
			if (parameter.typeName != null) {
				parameter.type = model.resolveType(parameter.typeName);
			}
		}
	}

	/**
	 * The value of the attribute, or null when it is absent or empty.
	 */
	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.length() > 0 ? value : null;
	}

	/**
	 * The child elements that belong to the version; all of them for a null version.
	 */
	private static List<Element> children(Element parent, int[] version) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element element = (Element) node;
				int[] since = ModelInfos.parseVersion(element.getAttribute("since")); //$NON-NLS-1$
				int[] until = ModelInfos.parseVersion(element.getAttribute("until")); //$NON-NLS-1$
				if (version == null || ((since == null || ModelInfos.compareVersions(version, since) >= 0)
						&& (until == null || ModelInfos.compareVersions(version, until) <= 0))) {
					result.add(element);
				}
			}
		}
		return result;
	}
}
