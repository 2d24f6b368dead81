package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.QMLSemantics;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IAtomLocation;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IExportInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;

public class ProcessingContext {

    /**
     * isRemove is true for the four REMOVE_ actions and false for the four REPLACE_AS_ actions.
     */
    enum ProcessingAction {
        REMOVE_IMPORT(true),
        REMOVE_OBJECT(true),
        REMOVE_QML_PROPERTY(true),
        REMOVE_NAMED_VALUE(true),

        REPLACE_AS_CONTROL(false),
        REPLACE_AS_QOBJECT(false),
        REPLACE_AS_DATAMODEL(false),
        REPLACE_AS_VARIANT(false);

        private final boolean isRemove;

        ProcessingAction(boolean isRemove) {
            this.isRemove = isRemove;
        }

        public boolean isRemove() {
            return isRemove;
        }
    }


    /**
     * Declared property types that visit(ASTQMLProperty) retypes as variant; the lookup is an
     * exact, case-sensitive set membership test.
     */
    private static final Set<String> QT_GUI_TYPE_SET = new HashSet<>();
    static {
        QT_GUI_TYPE_SET.add("time");
        QT_GUI_TYPE_SET.add("action");
        QT_GUI_TYPE_SET.add("font");
        QT_GUI_TYPE_SET.add("list");
        QT_GUI_TYPE_SET.add("rect");
        QT_GUI_TYPE_SET.add("size");
        QT_GUI_TYPE_SET.add("vector3d");
        QT_GUI_TYPE_SET.add("point");
    }


    private final String missingComponentReplacementText;
    private final IModelInfo modelInfo;
    private final QMLSemantics semanticAnalyzes;
    private final DeltaProcessor deltaProcessor;
    /**
     * The four components are looked up by ID once per pass and may each be null;
     * checkForReplaceAs returns false for a null replacement, so a missing component only disables
     * that fallback.
     */
    private final IComponentInfo qobjectComponentInfo;
    private final IComponentInfo controlComponentInfo;
    private final IComponentInfo listItemComponentComponentInfo;
    private final IComponentInfo dataModelComponentInfo;
    private final List<ASTQMLProperty> unresolvedAliasPropertyList;
    private final List<ProcessingComponentID> resolvedComponentIDList;
    /**
     * One action per element; a later put for the same element replaces the earlier one, and
     * getAction returns null for elements that were never marked.
     */
    private final Map<ASTElement, ProcessingAction> actionMap;

    /**
     * Private because instances are created only by process, once per pass.
     */
    private ProcessingContext(IQMLModelContext context, String missingComponentReplacementText) {

        this.missingComponentReplacementText = missingComponentReplacementText;

        modelInfo = context.getModelInfo();
        // The cast keeps a null analysis null, and every resolve helper checks for that and
        // returns null.
        semanticAnalyzes = (QMLSemantics)context.getSemanticAnalyzes();

        // Built from the original document text; generate and getMessages read back its output at
        // the end of the pass.
        deltaProcessor = new DeltaProcessor(context.getText());

        qobjectComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("QObject");
        controlComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("bb::cascades::Control");
        listItemComponentComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("bb::cascades::ListItemComponent");
        dataModelComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("bb::cascades::DataModel");

        unresolvedAliasPropertyList = new ArrayList<ASTQMLProperty>();
        resolvedComponentIDList = new ArrayList<ProcessingComponentID>();
        actionMap = new HashMap<ASTElement, ProcessingContext.ProcessingAction>();
    }

    DeltaProcessor getDeltaProcessor() {
        return deltaProcessor;
    }

    private Collection<? extends String> getMessages() {
        return deltaProcessor.getMessages();
    }

    private String generate() {
        return deltaProcessor.generate();
    }

    String getMissingComponentReplacementText() {
        return missingComponentReplacementText;
    }

    IModelInfo getModelInfo() {
        return modelInfo;
    }

    IComponentInfo getQObjectComponentInfo() {
        return qobjectComponentInfo;
    }

    ProcessingAction getAction(ASTElement element) {
        return actionMap.get(element);
    }

    /**
     * Imports without a version are left alone. Versioned imports are removed unless the path is
     * "bb.cascades" with major version 1, so the same path at version 2 is removed.
     */
    void processAsImport(ASTQMLImport astImport) {

        ASTQMLVersion version = astImport.getVersion();
        if (version != null) {
            if ("bb.cascades".equals(astImport.getPathAsString()) && version.getMajor() == 1) {
                return;
            }
            actionMap.put(astImport, ProcessingAction.REMOVE_IMPORT);
        }
    }

    void removeObject(ASTQMLObject object) {
        actionMap.put(object, ProcessingAction.REMOVE_OBJECT);
    }

    void removeQMLProperty(ASTQMLProperty qmlProperty) {
        actionMap.put(qmlProperty, ProcessingAction.REMOVE_QML_PROPERTY);
    }

    void removeNamedValue(ASTQMLNamedValue namedValue) {
        actionMap.put(namedValue, ProcessingAction.REMOVE_NAMED_VALUE);
    }

    /**
     * Keeps preferredWidth and preferredHeight when the value list belongs to an object already
     * marked REPLACE_AS_CONTROL. This needs the parent chain named value, then ASTList, then
     * ASTQMLObject, and relies on processObjectAsComponent marking the object before walking it.
     */
    public void removeNamedValueExceptControl(ASTQMLNamedValue namedValue) {

        ASTElement parent = namedValue.getParent();
        if (parent instanceof ASTList) {
            ASTElement parentParent = parent.getParent();
            if (parentParent instanceof ASTQMLObject && actionMap.get(parentParent) == ProcessingAction.REPLACE_AS_CONTROL) {
                ASTName name = namedValue.getName();
                if (name != null) {
                    String asString = name.getAsString();
                    if ("preferredWidth".equals(asString) || "preferredHeight".equals(asString)) {
                        return;
                    }
                }
            }
        }

        removeNamedValue(namedValue);
    }

    void replaceWithVariantType(ASTQMLProperty property) {
        actionMap.put(property, ProcessingAction.REPLACE_AS_VARIANT);
    }

    public boolean isQtGuiType(String propertyTypeID) {
        return QT_GUI_TYPE_SET.contains(propertyTypeID);
    }

    void addUnresolvedAliasProperty(ASTQMLProperty property) {
        unresolvedAliasPropertyList.add(property);
    }

    /**
     * Only plain name values are recorded; an id bound to any other expression is ignored.
     */
    void addComponentID(ASTExpression value, IBaseComponentInfo hostingComponent) {
        if (value instanceof ASTName) {
            String id = ((ASTName) value).getID();
            resolvedComponentIDList.add(new ProcessingComponentID(id, hostingComponent));
        }
    }

    /**
     * Runs after the scope walk has queued every alias; an alias whose target cannot be resolved
     * is retyped as variant instead of being removed.
     */
    void resolveAliasProperties() {
        for (ASTQMLProperty property : unresolvedAliasPropertyList) {
            if (!isValidAliasValue(property.getPropertyValue())) {
                actionMap.put(property, ProcessingAction.REPLACE_AS_VARIANT);
            }
        }
    }

    /**
     * A qualified name is valid only with exactly two parts that both resolve, so a.b can pass
     * while a.b.c never does; a simple name must resolve, and any other expression or missing
     * analysis is invalid.
     */
    private boolean isValidAliasValue(ASTExpression expression) {

        if (expression instanceof ASTQualifiedName) {
            if (semanticAnalyzes != null) {
                QMLSemantics.Annotation nameSemantics = semanticAnalyzes.getNameSemantics(expression);
                if (nameSemantics != null && nameSemantics.getPartNum() == 2) {
                    SemanticInfo part0 = nameSemantics.getPart(0);
                    SemanticInfo part1 = nameSemantics.getPart(1);
                    IAtomInfo atom0 = part0 != null ? part0.getModelElementInfo() : null;
                    IAtomInfo atom1 = part1 != null ? part1.getModelElementInfo() : null;
                    return atom0 != null && atom1 != null;
                }
            }
        } else if (expression instanceof ASTSimpleName) {
            return resolveAtomInfoForLastPart((ASTName) expression) != null;
        }
        return false;
    }

    /**
     * Tries options in a fixed order, and the first match wins. First comes the object's own type,
     * if it fits requiredTypeInfo and passes isQMLPreviewCompatible. Next, a Control for the
     * content property of a ListItemComponent host. Then Control, DataModel and QObject, each
     * checked with checkForReplaceAs. Otherwise the object is removed. Each accepted case walks
     * the object with the chosen component as host.
     */
    void processObjectAsComponent(IBaseComponentInfo hostingComponentInfo, IPropertyInfo hostingPropertyInfo, ITypeInfo requiredTypeInfo,
            IComponentInfo requiredComponentInfo, ASTQMLObject object) {

        // Only requiredTypeInfo can admit the object's own type; a caller passing just
        // requiredComponentInfo always falls through to the replacements.
        IBaseComponentInfo compatibleComponentInfo = requiredTypeInfo != null ? getGenerallyCompatibleComponentInfo(object, requiredTypeInfo) : null;
        if (compatibleComponentInfo != null && isQMLPreviewCompatible(compatibleComponentInfo)) {
            object.accept(new ProcessingComponentScope(this, compatibleComponentInfo));
            return;
        }

        if (hostingComponentInfo != null && hostingPropertyInfo != null) {
            if (hostingComponentInfo.isOrIsDerivedFrom(listItemComponentComponentInfo)) {
                if ("content".equals(hostingPropertyInfo.getPropertyID())) {
                    // The action is recorded before the walk so that
                    // removeNamedValueExceptControl, called during the walk, already sees
                    // REPLACE_AS_CONTROL.
                    actionMap.put(object, ProcessingAction.REPLACE_AS_CONTROL);
                    object.accept(new ProcessingComponentScope(this, controlComponentInfo));
                    return;
                }
            }
        }

        if (checkForReplaceAs(requiredTypeInfo, requiredComponentInfo, controlComponentInfo)) {
            actionMap.put(object, ProcessingAction.REPLACE_AS_CONTROL);
            object.accept(new ProcessingComponentScope(this, controlComponentInfo));
            return;
        }

        if (checkForReplaceAs(requiredTypeInfo, requiredComponentInfo, dataModelComponentInfo)) {
            actionMap.put(object, ProcessingAction.REPLACE_AS_DATAMODEL);
            object.accept(new ProcessingComponentScope(this, dataModelComponentInfo));
            return;
        }

        if (checkForReplaceAs(requiredTypeInfo, requiredComponentInfo, qobjectComponentInfo)) {
            actionMap.put(object, ProcessingAction.REPLACE_AS_QOBJECT);
            object.accept(new ProcessingComponentScope(this, qobjectComponentInfo));
            return;
        }

        actionMap.put(object, ProcessingAction.REMOVE_OBJECT);
    }

    /**
     * A type constraint takes precedence: with requiredTypeInfo the type must allow the
     * replacement, and with only requiredComponentInfo the replacement must derive from it; with
     * neither, the result is false. ProcessingComponentScope always passes a type and a null
     * component.
     */
    private boolean checkForReplaceAs(ITypeInfo requiredTypeInfo, IComponentInfo requiredComponentInfo, IComponentInfo replacement) {

        if (replacement == null) {
            return false;
        }
        if (requiredTypeInfo != null) {
            return requiredTypeInfo.isComponentInfoAllowed(replacement);
        } else if (requiredComponentInfo != null) {
            return replacement.isOrIsDerivedFrom(requiredComponentInfo);
        }
        return false;
    }

    /**
     * Returns the object's resolved component only if it is concrete and derives from the allowed
     * component, otherwise null.
     */
    IBaseComponentInfo getGenerallyCompatibleComponentInfo(ASTQMLObject astObject, IComponentInfo allowedComponentInfo) {
        IBaseComponentInfo componentInfo = resolveComponentInfoFor(astObject);
        return (componentInfo != null && !componentInfo.isAbstract() && componentInfo.isOrIsDerivedFrom(allowedComponentInfo)) ? componentInfo
                : null;
    }

    /**
     * Same test as the overload above, but compatibility is decided by the allowed type instead of
     * by derivation.
     */
    IBaseComponentInfo getGenerallyCompatibleComponentInfo(ASTQMLObject astObject, ITypeInfo allowedTypeInfo) {
        IBaseComponentInfo componentInfo = resolveComponentInfoFor(astObject);
        return (componentInfo != null && !componentInfo.isAbstract() && allowedTypeInfo.isComponentInfoAllowed(componentInfo)) ? componentInfo
                : null;
    }

    /**
     * Accepts components defined in a QML file, or having an export whose plugin name is the empty
     * string with version 0.0, or an export from "bb.cascades"; the first export that matches
     * returns true.
     */
    boolean isQMLPreviewCompatible(IBaseComponentInfo componentInfo) {
        IAtomLocation assetLocation = componentInfo.getLocation();
        if (assetLocation != null) {
            if (assetLocation.getAssetType() == IAtomLocation.AssetType.QML_FILE) {
                return true;
            }
        }

        for (IExportInfo exportInfo : componentInfo.getExportInfoList()) {
            if (exportInfo.getPluginName().equals("") && exportInfo.getVersionMajor() == 0 && exportInfo.getVersionMinor() == 0) {
                return true;
            }
            if (exportInfo.getPluginName().equals("bb.cascades")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the object through its object ID; null objects and IDs that resolve to something
     * other than a component give null.
     */
    IBaseComponentInfo resolveComponentInfoFor(ASTQMLObject astObject) {
        if (astObject != null) {
            IAtomInfo atomInfo = resolveAtomInfoForLastPart(astObject.getObjectID());
            if (atomInfo instanceof IBaseComponentInfo) {
                return (IBaseComponentInfo) atomInfo;
            }
        }
        return null;
    }

    /**
     * Returns the model element the semantic analysis attached to the name node, or null when the
     * name, the analysis or its semantics are missing.
     */
    IAtomInfo resolveAtomInfoForLastPart(ASTName astName) {
        if (astName != null && semanticAnalyzes != null) {
            ISemanticAnalyzes.IElementSemantics semantics = semanticAnalyzes.getElementSemantics(astName);
            if (semantics != null) {
                return semantics.getModelElementInfo();
            }
        }
        return null;
    }

    /**
     * Qualified names use part 0 of their name annotation. Simple names, and a null name, fall
     * back to resolveAtomInfoForLastPart, so for a simple name both helpers agree.
     */
    IAtomInfo resolveAtomInfoForFirstPart(ASTName astName) {
        if (astName instanceof ASTQualifiedName) {
            if (semanticAnalyzes != null) {
                QMLSemantics.Annotation nameSemantics = semanticAnalyzes.getNameSemantics(astName);
                if (nameSemantics != null && nameSemantics.getPartNum() > 0) {
                    SemanticInfo part = nameSemantics.getPart(0);
                    if (part != null) {
                        return part.getModelElementInfo();
                    }
                }
            }
        } else {
            return resolveAtomInfoForLastPart(astName);
        }
        return null;
    }

    public static String process(final IQMLModelContext context, StringBuilder dump, final String missingComponentReplacementText,
            final boolean allowSelectionHook) {
        // All model and AST reads below run inside the model context's read access.
        return context.readAccess(new Callable<String>() {
            @Override
            public String call() throws Exception {

                ASTQML compilationUnit = context.getCompilationUnit();
                String result;
                ProcessingContext processingContext = null;
                if (compilationUnit != null && context.getModelInfo() != null) {
                    processingContext = new ProcessingContext(context, missingComponentReplacementText);

                    // The alias step writes into actionMap after the full walk and before
                    // ProcessingRemoveSingle and ProcessingGenerator, which receive this same
                    // context.
                    compilationUnit.accept(new ProcessingQMLScope(processingContext));
                    processingContext.resolveAliasProperties();
                    compilationUnit.accept(new ProcessingRemoveSingle(processingContext));
                    compilationUnit.accept(new ProcessingGenerator(processingContext, allowSelectionHook));

                    result = processingContext.generate();
                } else {
                    result = context.getText();
                }

                // The dump gets a separator, the project-relative path or UNKNOWN, the result
                // text, then either the delta messages or a note that pre-processing was skipped.
                if (dump != null) {
                    dump.append("\n====================================\n");

                    IFile workspaceFile = context.getInputFile().getWorkspaceFile();

                    dump.append("File: ").append(workspaceFile != null ? workspaceFile.getProjectRelativePath() : "UNKNOWN");

                    dump.append("\n------------------------------------\n");
                    dump.append(result);
                    dump.append("\n------------------------------------\n");

                    if (processingContext != null) {
                        for (String message : processingContext.getMessages()) {
                            dump.append(message).append('\n');
                        }
                    } else {
                        dump.append("No ModelInfo available - skipping pre-processing\n");
                    }
                }

                return result;
            }
        });
    }

    /**
     * Pairs an id value with the component hosting it; instances are created only by
     * addComponentID.
     */
    private static final class ProcessingComponentID {
        @SuppressWarnings("unused")
        private final String componentID;

        @SuppressWarnings("unused")
        private final IBaseComponentInfo hostingComponent;

        public ProcessingComponentID(String componentID, IBaseComponentInfo hostingComponent) {
            this.componentID = componentID;
            this.hostingComponent = hostingComponent;
        }
    }
}
