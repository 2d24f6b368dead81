package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IDisplayDesc;
import com.brarovia.tad.tools.qml.core.model.IDisplayIconDesc;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IParameterInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The anonymous component of an object that declares its own properties, signals or functions.
 * It derives from the type of the object; its members link to their declarations in the file.
 */
class ObjectComponentInfo implements IBaseComponentInfo {

	final IBaseComponentInfo base;
	private final Desc desc;
	private final Link declaration;
	final List<Property> properties = new ArrayList<Property>();
	final List<Signal> signals = new ArrayList<Signal>();
	final List<Function> functions = new ArrayList<Function>();

	ObjectComponentInfo(IBaseComponentInfo base, String name, ASTElement object, IFile file) {
		this.base = base;
		this.desc = new Desc(name);
		this.declaration = new Link(object, file);
	}

	public Kind getKind() {
		return Kind.ANONYMOUS_COMP_INFO;
	}

	public IDisplayDesc getDisplayDesc() {
		return desc;
	}

	public ILink getDeclaration() {
		return declaration;
	}

	public IAtomLocation getLocation() {
		return null;
	}

	public List<? extends IComponentInfo> getSuperComponentInfoList() {
		return base instanceof IComponentInfo ? Collections.singletonList((IComponentInfo) base)
				: Collections.<IComponentInfo> emptyList();
	}

	public IPropertyInfo getDefaultPropertyInfo() {
		return base != null ? base.getDefaultPropertyInfo() : null;
	}

	public IPropertyInfo getPropertyInfoOrNullFor(String propertyID) {
		IPropertyInfo info = Utils.find(properties, propertyID, false);
		return info != null || base == null ? info : base.getPropertyInfoOrNullFor(propertyID);
	}

	public ISignalInfo getSignalInfoOrNullFor(String signalID) {
		ISignalInfo info = Utils.find(signals, signalID, false);
		return info != null || base == null ? info : base.getSignalInfoOrNullFor(signalID);
	}

	public List<? extends IPropertyInfo> getPropertyInfoList() {
		return join(properties, base != null ? base.getPropertyInfoList() : null);
	}

	public List<? extends ISignalInfo> getSignalInfoList() {
		return join(signals, base != null ? base.getSignalInfoList() : null);
	}

	public List<? extends IInvokableInfo> getInvokableInfoList() {
		return join(functions, base != null ? base.getInvokableInfoList() : null);
	}

	public List<? extends IEnumInfo> getEnumInfoList() {
		return base != null ? base.getEnumInfoList() : Collections.<IEnumInfo> emptyList();
	}

	public boolean isOrIsDerivedFrom(IComponentInfo componentInfo) {
		return componentInfo != null && base != null && (base == componentInfo || base.isOrIsDerivedFrom(componentInfo));
	}

	public boolean isAbstract() {
		return false;
	}

	public Iterable<IExportInfo> getExportInfoList() {
		return base != null ? base.getExportInfoList() : Collections.<IExportInfo> emptyList();
	}

	private static <T> List<T> join(List<? extends T> own, List<? extends T> inherited) {
		List<T> list = new ArrayList<T>(own);
		if (inherited != null) {
			list.addAll(inherited);
		}
		return list;
	}

	/**
	 * Base of the declared members.
	 */
	abstract class Member {
		private final String name;
		private final Desc memberDesc;
		private final Link link;

		Member(String name, ASTElement nameElement, IFile file) {
			this.name = name;
			this.memberDesc = new Desc(name);
			this.link = new Link(nameElement, file);
		}

		public IDisplayDesc getDisplayDesc() {
			return memberDesc;
		}

		public ILink getDeclaration() {
			return link;
		}

		public String getQMLName() {
			return name;
		}

		public IBaseComponentInfo getDeclaringComponent() {
			return ObjectComponentInfo.this;
		}
	}

	/**
	 * A declared property. The type of an alias is known only once its target is resolved.
	 */
	class Property extends Member implements IPropertyInfo {
		ITypeInfo type;

		Property(String name, ASTElement nameElement, IFile file, ITypeInfo type) {
			super(name, nameElement, file);
			this.type = type;
		}

		public Kind getKind() {
			return Kind.PROPERTY_INFO;
		}

		public ITypeInfo getTypeInfo() {
			return type;
		}

		public String getPropertyID() {
			return getQMLName();
		}

		public boolean isGroupedProperty() {
			return false;
		}

		public boolean isReadOnly() {
			return false;
		}
	}

	/**
	 * A declared function; it returns a value only when its body has a "return" with a value.
	 */
	class Function extends Member implements IInvokableInfo {
		private final List<Parameter> parameters;
		private final ITypeInfo returnType;

		Function(String name, ASTElement nameElement, IFile file, List<Parameter> parameters, ITypeInfo returnType) {
			super(name, nameElement, file);
			this.parameters = parameters;
			this.returnType = returnType;
		}

		public Kind getKind() {
			return Kind.INVOKABLE_INFO;
		}

		public ITypeInfo getReturnTypeInfo() {
			return returnType;
		}

		public String getID() {
			return getQMLName();
		}

		public List<? extends IParameterInfo> getParameterInfoList() {
			return parameters;
		}

		public boolean hasVarArgs() {
			return false;
		}
	}

	/**
	 * A declared signal.
	 */
	class Signal extends Function implements ISignalInfo {

		Signal(String name, ASTElement nameElement, IFile file, List<Parameter> parameters) {
			super(name, nameElement, file, parameters, ITypeInfoRepository.VOID);
		}

		@Override
		public Kind getKind() {
			return Kind.SIGNAL_INFO;
		}

		public String getSignalID() {
			return getQMLName();
		}

		public String getQMLFunctionName() {
			return Utils.getHandlerName(getQMLName());
		}
	}

	static class Parameter implements IParameterInfo {
		private final ITypeInfo type;
		private final String name;

		Parameter(ITypeInfo type, String name) {
			this.type = type;
			this.name = name;
		}

		public ITypeInfo getTypeInfo() {
			return type;
		}

		public String getParameterName() {
			return name;
		}
	}

	private static class Desc implements IDisplayDesc {
		private final String name;

		Desc(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return name;
		}

		public String getShortDesc() {
			return null;
		}

		public String getLongDesc() {
			return null;
		}

		public String getSmallImage() {
			return null;
		}

		public String getLargeImage() {
			return null;
		}

		public IDisplayIconDesc getFallback() {
			return null;
		}
	}

	private static class Link implements ILink {
		private final int offset;
		private final int length;
		private final IFile file;

		Link(ASTElement element, IFile file) {
			this.offset = element.getStartCharIndex();
			this.length = element.getStopCharIndex() - offset;
			this.file = file;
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
}
