/*
 * Describes the members an object declares for itself, layered over the component of its type.
 * Lookups by id search the object's own lists first and then fall back to the base. The list
 * getters build a new list that puts own entries first and inherited entries after them. Enums,
 * exports and the default property come only from the base. Every delegating method allows for a
 * null base.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.AtomInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.InvokableInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.Link;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.PropertyInfo;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.ModelInfos.SignalInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The anonymous component of an object that declares its own properties, signals or functions.
 * It derives from the type of the object; it and its members link to their declarations in the
 * file.
 */
class ObjectComponentInfo extends AtomInfo implements IBaseComponentInfo {

	/**
	 * May be null; each method that delegates to it checks for that first.
	 */
	final IBaseComponentInfo base;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	final List<SignalInfo> signals = new ArrayList<SignalInfo>();
	final List<InvokableInfo> functions = new ArrayList<InvokableInfo>();

	ObjectComponentInfo(IBaseComponentInfo base, String name, ASTElement object, IFile file) {
		// The link points at the object's declaration in the file, while getLocation still returns
		// null.
		super(Kind.ANONYMOUS_COMP_INFO, name, Link.of(file, object));
		this.base = base;
	}

	public IAtomLocation getLocation() {
		return null;
	}

	public List<? extends IComponentInfo> getSuperComponentInfoList() {
		// A base that is not an IComponentInfo gives no super components at all.
		return base instanceof IComponentInfo ? Collections.singletonList((IComponentInfo) base)
				: Collections.<IComponentInfo> emptyList();
	}

	public IPropertyInfo getDefaultPropertyInfo() {
		return base != null ? base.getDefaultPropertyInfo() : null;
	}

	public IPropertyInfo getPropertyInfoOrNullFor(String propertyID) {
		IPropertyInfo info = Utils.find(properties, propertyID, false);
		// A property the object declares itself hides a base property with the same id.
		return info != null || base == null ? info : base.getPropertyInfoOrNullFor(propertyID);
	}

	public ISignalInfo getSignalInfoOrNullFor(String signalID) {
		ISignalInfo info = Utils.find(signals, signalID, false);
		return info != null || base == null ? info : base.getSignalInfoOrNullFor(signalID);
	}

	public List<? extends IPropertyInfo> getPropertyInfoList() {
		// Duplicates are not removed. If an own property shadows an inherited one, both appear,
		// with the own one first.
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
		// This is true only through the base, so passing this object's own info gives false unless
		// the base derives from it.
		return componentInfo != null && base != null && (base == componentInfo || base.isOrIsDerivedFrom(componentInfo));
	}

	public boolean isAbstract() {
		// Always false, because the component comes from an object that actually exists in the
		// file.
		return false;
	}

	public Iterable<IExportInfo> getExportInfoList() {
		return base != null ? base.getExportInfoList() : Collections.<IExportInfo> emptyList();
	}

	private static <T> List<T> join(List<? extends T> own, List<? extends T> inherited) {
		// Builds a fresh list, so callers that change the result do not change the own lists.
		List<T> list = new ArrayList<T>(own);
		if (inherited != null) {
			list.addAll(inherited);
		}
		return list;
	}
}
