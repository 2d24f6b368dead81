/*
 * Collects documentation lookup keywords for a hovered QML model element. The public entry starts
 * at the root level with an empty suffix. Member elements (properties, signals, invokables, enums
 * and enum values) add their own name to the suffix and climb the semantic parent chain, so a
 * component found higher up is emitted with the whole dotted member path. Component keywords come
 * from walking each component's first super component, and a null entry is added after each group.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumValueInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;

import java.util.ArrayList;
import java.util.List;

public class QDocKeywordResolver {
	/**
	 * Keywords come in discovery order: the parent chain first, then the declaring component's
	 * hierarchy, then the bare suffix for properties, then the nearest enclosing component.
	 */
	public static List<String> resolve(IQMLModelContext context, SemanticInfo semanticInfo, 
				IAtomInfo atomInfo){
		List<String> ret = new ArrayList<String>();
		resolve(ret, context.getModelInfo(), semanticInfo, atomInfo, "", true);
		return ret;
	}
	
	private static void resolve(List<String> ret, IModelInfo modelInfo, SemanticInfo semanticInfo, IAtomInfo atomInfo, 
			String suffix, boolean rootLevel){
		if(atomInfo instanceof IBaseComponentInfo){
			resolveAsComponent(ret, modelInfo, (IBaseComponentInfo)atomInfo, suffix);
		}
		else if(atomInfo instanceof IPropertyInfo){
			IPropertyInfo pi = (IPropertyInfo)atomInfo;
			if("id".equals(pi.getQMLName()))
				return; // ignore id property, no related doc
			// The child suffix goes after the property name: a property "border" reached with
			// suffix "color" gives "border.color", and with an empty suffix it gives just
			// "border".
			String propertySuffix = join(pi.getQMLName(), ".", suffix);
			resolveParentAndAsInfoWithSuffix(ret, modelInfo, semanticInfo, pi.getDeclaringComponent(), 
					propertySuffix, rootLevel, true);
		}
		else if(atomInfo instanceof ISignalInfo){
			ISignalInfo si = (ISignalInfo)atomInfo;
			resolveParentAndAsInfoWithSuffix(ret, modelInfo, semanticInfo, si.getDeclaringComponent(), 
					join(si.getQMLFunctionName(), ".", suffix), rootLevel, false);
		}
		else if(atomInfo instanceof IInvokableInfo){
			IInvokableInfo ii = (IInvokableInfo)atomInfo;
			resolveParentAndAsInfoWithSuffix(ret, modelInfo, semanticInfo, ii.getDeclaringComponent(), 
					join(ii.getQMLName(), ".", suffix), rootLevel, false);
		}
		else if(atomInfo instanceof IEnumInfo){
			IEnumInfo ei = (IEnumInfo) atomInfo;
			// Enums add no name of their own, so the incoming suffix passes on unchanged.
			resolveParentAndAsInfoWithSuffix(ret, modelInfo, semanticInfo, ei.getDeclaringComponent(), suffix, rootLevel, false);
		}
		else if(atomInfo instanceof IEnumValueInfo){
			IEnumValueInfo evi = (IEnumValueInfo) atomInfo;
			IEnumInfo enumInfo = evi.getEnumInfo();
			// A value with no enum has no declaring component, and resolveAsComponent then adds
			// nothing for it.
			resolveParentAndAsInfoWithSuffix(ret, modelInfo, semanticInfo, enumInfo != null? enumInfo.getDeclaringComponent() : null, 
					join(evi.getEnumValue(), ".", suffix), rootLevel, false);
		}
	}
	
	/**
	 * Above the root level only the parent walk runs, so members add nothing themselves. The walk
	 * ends at the first component reached, because the component case does not recurse.
	 */
	private static void resolveParentAndAsInfoWithSuffix(List<String> ret, IModelInfo modelInfo, SemanticInfo semanticInfo, 
			IBaseComponentInfo declaringComponent, String suffix, boolean rootLevel, boolean insertSuffixOnly){
		if(semanticInfo != null){
			SemanticInfo parent = semanticInfo.getParent();
			if(parent != null){
				resolve(ret, modelInfo, parent, parent.getModelElementInfo(), suffix, false);
			}
		}
		if(rootLevel){
			resolveAsComponent(ret, modelInfo, declaringComponent, suffix);
			if(insertSuffixOnly){
				// the suffix alone is also added as a keyword
				ret.add(suffix);
				ret.add(null);
			}
			// also resolve the nearest enclosing component, e.g. for the "id.*" case
			if(semanticInfo != null){
				SemanticInfo compSI = semanticInfo;
				IAtomInfo atomInfo;
				do{
					// Returns without adding anything when no component lies above.
					if((compSI = compSI.getParent()) == null)
						return;
					atomInfo = compSI.getModelElementInfo();
				}while(!(atomInfo instanceof IBaseComponentInfo));
				// When the nearest enclosing component is the declaring one and there is no
				// suffix, the semantic parent above has already added the same keywords, so they are not added
				// twice.
				if(atomInfo == declaringComponent && TypeUtil.isEmptyOrNull(suffix)) // id.#suffix# 
					return;
				resolveAsComponent(ret, modelInfo, (IBaseComponentInfo)atomInfo, "");
			}
		}
	}
	
	private static void resolveAsComponent(List<String> ret, IModelInfo modelInfo, IBaseComponentInfo bci, String suffix){
		while(bci != null){
			if(bci instanceof IComponentInfo){
				IComponentInfo ci = (IComponentInfo)bci;
				// With suffix "width", each component keyword gets "::width" appended. Without a
				// suffix, the QML name gets the "QML." prefix instead.
				String componentSuffix = !TypeUtil.isEmptyOrNull(suffix) ? "::" + suffix : ""; 
				// Custom components and components not visible to QML still get their component ID
				// keyword.
				if(!ci.isCustomComponent() && modelInfo.isVisibleComponentInfo(ci, Scope.QML)){
					String qmlName = modelInfo.getFirstQMLNameForComponentInfo(ci);
					ret.add((componentSuffix.isEmpty() ? "QML." : "") + qmlName + componentSuffix);
				}
				ret.add(ci.getComponentID() + componentSuffix);
				ret.add(null);
			}
			List<? extends IComponentInfo> bciList = bci.getSuperComponentInfoList();
			// Only the first super component is followed; later entries in the list are never
			// visited.
			bci = bciList.isEmpty() ? null : bciList.get(0);
		}
	}
	
	private static String join(String first, String sep, String second){
		// An empty or null second part is dropped together with its separator.
		return first + (TypeUtil.isEmptyOrNull(second) ? "" : sep + second);
	}
}
