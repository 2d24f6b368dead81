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
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLVersion;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;

/**
 * This class is deprecated.
 */
@Deprecated
@SuppressWarnings("nls")
public final class ProcessingASTVisitor
    extends ASTVisitor.Adapter
{
    private static final boolean CLAIM_LIST_VIEW_AS_UNKNOWN_COMPONENT = false;

    /**
     * CONTINUE_VISITING and SKIP_VISITING map directly to visitor states. FOLLOWING_CHECK means no
     * substitute applied and the caller must decide.
     */
    private enum ProcessingState
    {
        CONTINUE_VISITING, SKIP_VISITING, FOLLOWING_CHECK
    };

    /**
     * The different kind of ways we can process an {@link ASTQMLObject}. This is actually used as a workaround to
     * work with {@link DeltaProcessor} since we cannot actually remove or replace the {@link ASTQMLObject} by another
     * {@link ASTQMLObject}, but our component info representation of a QML file is actually immutable, so we cannot
     * use a different {@link IAtomInfo} to replace the {@link IAtomInfo} linked with our {@link ASTQMLObject}.
     */
    public static enum ObjectCommand
    {
        AS_QTOBJECT
        {
            @Override
            IComponentInfo getComponentInfo(final ProcessingASTVisitor visitor)
            {
                return visitor.qobjectComponentInfo;
            }

            @Override
            void replaceObjectID(final ProcessingASTVisitor visitor, final ASTName objectID)
            {
                visitor.deltaProcessor.addReplaceDelta(objectID, "QtObject", "Replacing with QtObject: " + objectID);
            }
        },
        AS_CONTROL
        {
            @Override
            IComponentInfo getComponentInfo(final ProcessingASTVisitor visitor)
            {
                return visitor.controlComponentInfo;
            }

            @Override
            void replaceObjectID(final ProcessingASTVisitor visitor, final ASTName objectID)
            {
                // For objects that are not compatible with UX Preview (e.g., ListView Item), we replace the unknown
                // object as a Container, to get a nice red background
                visitor.deltaProcessor.addReplaceDelta(objectID, "Container", "Replacing with Control: " + objectID);
            }
        };

        abstract IComponentInfo getComponentInfo(final ProcessingASTVisitor visitor);
        abstract void replaceObjectID(final ProcessingASTVisitor visitor, final ASTName objectID);
    }

    /**
     * The ModelInfo for the file being processed
     */
    private final IModelInfo modelInfo;

    /**
     * {@link ISemanticAnalyzes} object for optimization methods
     */
    private final QMLSemantics semanticAnalyzes;

    /**
     * The {@link DeltaProcessor}
     */
    private final DeltaProcessor deltaProcessor;

    /**
     * The component info for "QObject"
     */
    private final IComponentInfo qobjectComponentInfo;

    /**
     * The component info for "bb::cascades::Control"
     */
    private final IComponentInfo controlComponentInfo;

    /**
     * The component info for "bb::cascades::DataModel"
     */
    private final IComponentInfo dataModelComponentInfo;

    /**
     * Holds the {@link ObjectCommand} for the {@link ASTQMLObject} handled here. This is necessary to communicate
     * between visits for the object and for the object's members.
     */
    private final Map<ASTQMLObject, ObjectCommand> objectCommandMap;

    /**
     * Constructs a new {@link ProcessingASTVisitor} object for the given context, containing all the files that we need
     * for the given context.
     * 
     * @param context
     */
    public ProcessingASTVisitor(final IQMLModelContext context)
    {
        this.modelInfo = context.getModelInfo();
        // The cast requires the context's analyzer to be a QMLSemantics. It may be null, and every
        // lookup below checks for that.
        this.semanticAnalyzes = (QMLSemantics) context.getSemanticAnalyzes();
        this.deltaProcessor = new DeltaProcessor(context.getText());
        // These lookups may return null when the model lacks the type. The fallbacks then depend
        // on isComponentInfoAllowed accepting null.
        this.qobjectComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("QObject");
        this.controlComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("bb::cascades::Control");
        this.dataModelComponentInfo = modelInfo.getComponentInfoOrNullForComponentID("bb::cascades::DataModel");
        this.objectCommandMap = new HashMap<ASTQMLObject, ObjectCommand>();
    }

    /**
     * Returns the messages generated from the {@link DeltaProcessor}.
     * 
     * @return The messages from the {@link DeltaProcessor}
     */
    public Collection<? extends String> getMessages()
    {
        return deltaProcessor.getMessages();
    }

    /**
     * Returns the generated QML text from the {@link DeltaProcessor}.
     * 
     * @return The generated QML text from the {@link DeltaProcessor}.
     */
    public String generate()
    {
        return deltaProcessor.generate();
    }

    public State visit(final ASTQML astQML)
    {
        final ASTQMLObject rootObject = astQML.getRootObject();
        if (rootObject != null) {
            final IBaseComponentInfo rootObjectComponentInfo = resolveComponentInfoFor(rootObject);

            // Top-level object must derive from the model's root base component; if it doesn't, we replace it with
            // a QtObject
            if ((rootObjectComponentInfo == null) || rootObjectComponentInfo.isAbstract()
                || !rootObjectComponentInfo.isOrIsDerivedFrom(modelInfo.getRootBaseComponentInfo())) {
                // The root must get its command before its own object visit. Otherwise the ID
                // replacement and the member checks against QtObject would not apply to it.
                objectCommandMap.put(rootObject, ObjectCommand.AS_QTOBJECT);
            }
        }

        return State.CONTINUE;
    }

    public State visit(final ASTQMLImport astImport)
    {
        // Remove every versioned import statement except that of "bb.cascades" version 1
        final ASTQMLVersion version = astImport.getVersion();
        // Unversioned imports have no version, so they are never removed.
        if (version != null) {
            // This import can be that of "bb.cascades" version 1, so keep it in - all the other ones, that should be
            // used by extensions - are removed
            if ("bb.cascades".equals(astImport.getPathAsString()) && (version.getMajor() == 1)) {
                return State.SKIP;
            }

            deltaProcessor.addRemovalDelta(astImport, "Removing import: " + astImport);
        }

        // Not possible to have descendants here
        return State.SKIP;
    }

    @Override
    public State visit(final ASTQMLObject astObject)
    {
        // Checks if the object is contained in an ASTArray associated with a non-default ASTQMLNamedValue
        final IAtomInfo resolvedInfo = resolveAtomInfoForASTQMLObjectIfContainedInASTArrayContainedInNonDefaultASTQMLNamedValue(astObject);
        // Anything other than a property, including null, skips the array handling and falls
        // through to the command lookup.
        if (resolvedInfo instanceof IPropertyInfo) {
            // If it is, it is treated as a property value
            final ProcessingState state = processASTExpressionAsPropertyObjectValue(astObject,
                (IPropertyInfo) resolvedInfo);
            switch (state) {
            case CONTINUE_VISITING:
                break;
            case SKIP_VISITING:
                return State.SKIP;
            case FOLLOWING_CHECK:
                // The trailing comma is removed together with the item so the remaining array
                // stays well formed. It is optional because the last item has none.
                deltaProcessor.addRemovalDelta(astObject, "Removing array-item: " + astObject);
                deltaProcessor.addRemovalDeltaForOptionalCharAfter(astObject, ',');
                return State.SKIP;
            default:
                throw new RuntimeException("Unknown ProcessingState: " + state);
            }
        }

        // A command is found here when an earlier step recorded one: visit(ASTQML) for the root,
        // the parent's named value for property values, or the array branch above. Array items
        // record their command in the same visit, just before this lookup, so their ID is replaced
        // right away.
        final ObjectCommand objectCommand = objectCommandMap.get(astObject);
        if (objectCommand != null) {
            objectCommand.replaceObjectID(this, astObject.getObjectID());
        }

        return State.CONTINUE;
    }

    public State visit(final ASTList<?> astList)
    {
        if (astList.getKind() == ASTList.Kind.QML_MEMBERS) {
            // A QML_MEMBERS list belongs to the object whose braces enclose it, so the command is
            // looked up on the list's parent.
            final ObjectCommand objectCommand = objectCommandMap.get(astList.getParent());
            if (objectCommand == ObjectCommand.AS_CONTROL) {
                final ASTQMLObject astQMLObject = (ASTQMLObject) astList.getParent();
                // Insert a label naming the missing component and a red background at the start of the members
                this.deltaProcessor.addInsertBeforeDelta(astList.getStartCharIndex() + 1, "Label { text: \""
                    + "Missing: " + astQMLObject.getObjectID().getID() + "\" } "
                    + "background: Color.Red; ", "Red background");
            }
        }
        return State.CONTINUE;
    }

    @Override
    public State visit(final ASTQMLNamedValue astNamedValue)
    {
        final ASTQMLObject parentObject = resolveParentObjectFor(astNamedValue);
        final IBaseComponentInfo parentComponentInfo = resolveParentComponentInfoFor(parentObject);

        // A default value whose object resolves to a grouped property of the parent is kept and visited further
        if (astNamedValue.isDefault()) {
            final ASTExpression value = astNamedValue.getValue();
            if (value instanceof ASTQMLObject) {
                final ASTQMLObject valueObject = (ASTQMLObject) value;
                final IAtomInfo resolvedInfo = resolveAtomInfoForLastPart(valueObject.getObjectID());
                if (resolvedInfo instanceof IPropertyInfo) {
                    final IPropertyInfo resolvedPropertyInfo = (IPropertyInfo) resolvedInfo;
                    if ((parentComponentInfo.getPropertyInfoOrNullFor(resolvedPropertyInfo.getPropertyID()) != null)
                        && resolvedPropertyInfo.isGroupedProperty()) {
                        return State.CONTINUE;
                    }
                }
            }
        }

        final IAtomInfo lastPartResolvedInfo;
        final IAtomInfo firstPartResolvedInfo;
        if (astNamedValue.isDefault()) {
            // A default value has no name, so both parts resolve to the parent's default property.
            // The attached-property test below then checks that property.
            firstPartResolvedInfo = lastPartResolvedInfo = parentComponentInfo.getDefaultPropertyInfo();
        } else {
            final ASTName astName = astNamedValue.getName();
            // We skip id's, when they occur, as they are handled on the object level, not on the NamedValue
            if ((astName != null) && "id".equals(astName.getID())) {
                return State.SKIP;
            }

            firstPartResolvedInfo = resolveAtomInfoForFirstPart(astName);
            lastPartResolvedInfo = resolveAtomInfoForLastPart(astName);
        }

        // Attached membership is judged on the first part only. For a qualified name this is the
        // attaching component, not the member named last.
        final boolean isAttachedProperty = (firstPartResolvedInfo != null)
            && modelInfo.getAttachedPropertyInfoList().contains(firstPartResolvedInfo);

        // First check to see if it is a property and if so keep it if it is either attached, listed in the parent
        if (lastPartResolvedInfo instanceof IPropertyInfo) {
            final IPropertyInfo resolvedPropertyInfo = (IPropertyInfo) lastPartResolvedInfo;

            // A property that is not attached is kept only when its first part is a property of
            // the parent. For a grouped name this checks the group, while the last part supplies
            // the value's type. For a simple name both parts are the same.
            boolean processAsProperty = false;
            if (isAttachedProperty) {
                processAsProperty = true;
            } else if (firstPartResolvedInfo instanceof IPropertyInfo) {
                processAsProperty = parentComponentInfo.getPropertyInfoOrNullFor(
                    ((IPropertyInfo) firstPartResolvedInfo).getPropertyID()) != null;
            }

            if (processAsProperty) {
                final ProcessingState state = processASTExpressionAsPropertyObjectValue(astNamedValue.getValue(),
                    resolvedPropertyInfo);
                switch (state) {
                case CONTINUE_VISITING:
                    return State.CONTINUE;
                case SKIP_VISITING:
                    return State.SKIP;
                // Leaves the switch, so the value is removed below unless it also resolves as a
                // signal.
                case FOLLOWING_CHECK:
                    break;
                default:
                    throw new RuntimeException("Unknown ProcessingState: " + state);
                }
            }
        }

        // Next check if it is a signal and if so keep it if it is either listed in the parent OR attached
        if (lastPartResolvedInfo instanceof ISignalInfo) {
            final ISignalInfo resolvedSignalInfo = (ISignalInfo) lastPartResolvedInfo;
            // Signals use the same rule as properties: kept when attached or declared by the
            // parent component.
            if (isAttachedProperty || (parentComponentInfo.getSignalInfoOrNullFor(resolvedSignalInfo.getSignalID()) != null)) {
                return State.CONTINUE;
            }
        }

        // It is neither listed either as a property or a signal in the parent so we remove it
        deltaProcessor.addRemovalDelta(astNamedValue, "Removing member: " + astNamedValue);
        // The semicolon is optional because members may also be separated by newlines alone.
        deltaProcessor.addRemovalDeltaForOptionalCharAfter(astNamedValue, ';');

        // There is no interesting subelements here so we will skip it
        return State.SKIP;
    }

    public State visit(final ASTQMLProperty property)
    {
        // Alias properties whose value doesn't resolve become variant properties
        final ASTName propertyType = ASTQMLPropertyType.getTypeName(property.getPropertyType());
        // Only an alias whose target does not resolve is changed. The value is kept, and the type
        // becomes variant so the declaration still parses without the target.
        if ((propertyType != null) && "alias".equals(propertyType.getID())
            && !isValidAliasValue(property.getPropertyValue())) {
            deltaProcessor.addReplaceDelta(propertyType, "variant", "Replacing alias type of custom property to variant: "
                + property);
        }

        // Alias property can contain objects as their value, so that's why we visit this one
        return State.CONTINUE;
    }

    /**
     * <p>
     * Checks to see if the given expression is a valid alias value, i.e., if it refers to an IAtomInfo in our
     * ModelInfo, in which case the property type will be considered valid as an alias type.
     * </p>
     * 
     * @param expression
     *            An ASTExpression to check whether it is a valid alias value
     * @return True if the given expression refers to IAtomInfo, otherwise false.
     */
    private boolean isValidAliasValue(final ASTExpression expression)
    {
        // A qualified alias target needs exactly two parts, and both must resolve. With no
        // semantic analysis, every qualified target counts as invalid.
        if (expression instanceof ASTQualifiedName) {
            // If it is a qualified name, it should have two parts, both resolving to an IAtomInfo. If that is not the
            // case, the property will be regarded as an invalid alias property
            if (semanticAnalyzes != null) {
                final QMLSemantics.Annotation nameSemantics = semanticAnalyzes.getNameSemantics(expression);
                if ((nameSemantics != null) && (nameSemantics.getPartNum() == 2)) {
                    final SemanticInfo part0 = nameSemantics.getPart(0);
                    final SemanticInfo part1 = nameSemantics.getPart(1);
                    final IAtomInfo atom0 = (part0 != null) ? part0.getModelElementInfo() : null;
                    final IAtomInfo atom1 = (part1 != null) ? part1.getModelElementInfo() : null;
                    if ((atom0 == null) || (atom1 == null)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (expression instanceof ASTSimpleName) {
            // If it is a simple name it should just refer to any IAtomInfo in the model. If that is not the case,
            // the property will be regarded as an invalid alias property
            final IAtomInfo atomInfo = resolveAtomInfoForLastPart((ASTName) expression);
            if (atomInfo == null) {
                return false;
            }
        } else {
            // In any other case, it is invalid
            return false;
        }

        return true;
    }

    /**
     * Checks if the object is contained in an ASTArray associated with a non-default ASTQMLNamedValue, in which case
     * this object can be resolved as an ASTQMLObject to be handled as an item in an array property.
     * 
     * @param astObject
     *            The ASTQMLObject to be handled
     * @return The resolved IAtomInfo when the object can be handled as an ASTQMLObject belonging in an array property,
     *         otherwise null.
     */
    private IAtomInfo resolveAtomInfoForASTQMLObjectIfContainedInASTArrayContainedInNonDefaultASTQMLNamedValue(
        final ASTQMLObject astObject)
    {
        // Only an object whose direct parent is an array inside a named, non-default value is
        // treated as an array item. Objects in default arrays return null and go through the
        // ordinary object path.
        final ASTElement parentElement = astObject.getParent();
        if (parentElement instanceof ASTArray) {
            final ASTArray parentArray = (ASTArray) parentElement;
            final ASTElement parent = parentArray.getParent();
            if (parent instanceof ASTQMLNamedValue) {
                final ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) parent;
                if (!astNamedValue.isDefault()) {
                    return resolveAtomInfoForLastPart(astNamedValue.getName());
                }
            }
        }

        return null;
    }

    /**
     * Resolve the parent object for the given named value.
     * 
     * @param astNamedValue
     *            The ASTQMLNamedValue entry to get the parent object for
     * @return The parent ASTQMLObject
     */
    private ASTQMLObject resolveParentObjectFor(final ASTQMLNamedValue astNamedValue)
    {
        // Assumes every named value sits directly in a member list whose parent is an object. Any
        // other shape ends in a ClassCastException.
        final ASTList<?> parentList = (ASTList<?>) astNamedValue.getParent();
        return (ASTQMLObject) parentList.getParent();
    }

    /**
     * Resolves the parent component info for the given ASTQMLObject.
     * 
     * @param parentObject
     *            The ASTQMLObject to resolve the parent component info from
     * @return The resolved parent IBaseComponentInfo; throws a RuntimeException if it cannot be resolved
     */
    private IBaseComponentInfo resolveParentComponentInfoFor(final ASTQMLObject parentObject)
    {
        final ObjectCommand parentObjectCommand = objectCommandMap.get(parentObject);
        if (parentObjectCommand != null) {
            return parentObjectCommand.getComponentInfo(this);
        }

        final IAtomInfo resolvedAtomInfo = resolveAtomInfoForLastPart(parentObject.getObjectID());
        if (resolvedAtomInfo instanceof IBaseComponentInfo) {
            return (IBaseComponentInfo) resolvedAtomInfo;
        } else if (resolvedAtomInfo instanceof IPropertyInfo) {
            final IPropertyInfo propertyInfo = (IPropertyInfo) resolvedAtomInfo;
            if (propertyInfo.isGroupedProperty()) {
                // NB: For grouped property, we need to grab the component element info
                // from a ITypeInfo's children. Note that this works only because we know
                // which property we are running this code for.
                final ITypeInfo typeInfo = propertyInfo.getTypeInfo();
                // The first child type that carries component info wins, so the order of
                // getTypeInfoList decides the result when there are several.
                for (final ITypeInfo expandedTypeInfo : typeInfo.getTypeInfoList()) {
                    final IComponentInfo componentInfo = expandedTypeInfo.getComponentInfoOrNull();
                    if (componentInfo != null) {
                        return componentInfo;
                    }
                }
            }
        }

        // Callers get either a non-null component info or this exception, so
        // visit(ASTQMLNamedValue) never checks for null.
        throw new RuntimeException("Unrecognized type of ASTQMLObject for resolving parent component info: "
            + parentObject);
    }

    /**
     * <p>
     * Processes the object in an expression as a property object value: it is kept when a compatible component is
     * found for it in the preview, replaced with a QtObject, Container or XmlDataModel when the property allows that,
     * and otherwise left to the caller.
     * </p>
     * 
     * @param astExpression
     *            The ASTExpression to process
     * @param resolvedPropertyInfo
     *            The IPropertyInfo instance to use for resolving what type of property the object belongs to, if such
     *            information is needed.
     * @return ProcessingState.FOLLOWING_CHECK when it is not easy to determine the outcome based on the presence of a
     *         component info for the ASTQMLObject, otherwise the ProcessingState is one of
     *         ProcessingState.CONTINUE_VISITING and ProcessingState.SKIP_VISITING, for which the caller of this method
     *         should immediately continue or skip visiting following in ASTExpression visitation.
     */
    private ProcessingState processASTExpressionAsPropertyObjectValue(final ASTExpression astExpression,
        final IPropertyInfo resolvedPropertyInfo)
    {
        if (!(astExpression instanceof ASTQMLObject)) {
            return ProcessingState.CONTINUE_VISITING;
        }

        final ASTQMLObject valueObject = (ASTQMLObject) astExpression;
        final IBaseComponentInfo valueComponentInfo = resolveComponentInfoFor(valueObject);

        // The object is kept as written only when all four hold: it resolves, it is concrete, the
        // property type accepts it, and it is available in the preview.
        if ((valueComponentInfo != null) && !valueComponentInfo.isAbstract()
            && resolvedPropertyInfo.getTypeInfo().isComponentInfoAllowed(valueComponentInfo)
            && isPreviewCompatibleComponent(valueComponentInfo)) {
            return ProcessingState.CONTINUE_VISITING;
        }

        if (resolvedPropertyInfo.getTypeInfo().isComponentInfoAllowed(qobjectComponentInfo)) {
            objectCommandMap.put(valueObject, ObjectCommand.AS_QTOBJECT);
        } else if (resolvedPropertyInfo.getTypeInfo().isComponentInfoAllowed(controlComponentInfo)) {
            objectCommandMap.put(valueObject, ObjectCommand.AS_CONTROL);
        } else if (resolvedPropertyInfo.getTypeInfo().isComponentInfoAllowed(dataModelComponentInfo)) {
            // The whole object text is replaced here, so visiting its children is skipped. Deltas
            // inside text that has already been replaced would be meaningless.
            deltaProcessor.addReplaceDelta(valueObject,
                "XmlDataModel { source: \"PROCESSING_DATA_MODEL.xml\" }", "Replacing dataModel: "
                    + valueObject);
            return ProcessingState.SKIP_VISITING;
        } else {
            // No substitute fits the property type, so the caller decides. Array items are
            // removed, and named values fall through to the signal check and then to removal.
            return ProcessingState.FOLLOWING_CHECK;
        }

        return ProcessingState.CONTINUE_VISITING;
    }

    /**
     * Utility for checking whether a given component info is compatible with the preview application. The basic policy
     * is that it needs to resolve to a QML element that is available in a QML file in the project, or an Cascades
     * element available in one of the cascades qml libraries. Any other dependencies are considered non-supported,
     * and will not work in a preview. The qml library name is identified via the exports() method on the component
     * info.
     * 
     * @param componentInfo
     *            IBaseComponentInfo to check if it is compatible
     * 
     * @return True if the component is compatible, otherwise false.
     */
    private boolean isPreviewCompatibleComponent(final IBaseComponentInfo componentInfo)
    {
        // If it has a location and the extension is qml, consider it to be a real qml element
        final IAtomLocation location = componentInfo.getLocation();
        // Components defined in a QML file of the project are always treated as available in the
        // preview.
        if ((location != null) && (location.getAssetType() == IAtomLocation.AssetType.QML_FILE)) {
            return true;
        }

        // If the exports() has a match, consider it to be a real qml element
        for (final IExportInfo exportInfo : componentInfo.getExportInfoList()) {
            // registerUncreateableType (with no name, minor or major version)
            if (exportInfo.getPluginName().equals("") && (exportInfo.getVersionMajor() == 0)
                && (exportInfo.getVersionMinor() == 0)) {
                return true;
            }

            // registerType (with name="bb.cascades", any version)
            if (exportInfo.getPluginName().equals("bb.cascades")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolve component info for the given object if possible.
     * 
     * @param astObject
     *            The ASTQMLObject to resolve component info for
     * @return The resolved IComponentInfo or null if not possible
     */
    private IBaseComponentInfo resolveComponentInfoFor(final ASTQMLObject astObject)
    {
        if (astObject != null) {
            final IAtomInfo atomInfo = resolveAtomInfoForLastPart(astObject.getObjectID());
            if (atomInfo instanceof IBaseComponentInfo) {
                return (IBaseComponentInfo) atomInfo;
            }
        }

        return null;
    }

    /**
     * Resolve atom info from the given name via the semantic information
     * 
     * @param astName
     *            The name of the semantic atom to resolve atom info for
     * @return The resolved IAtomInfo or null if not possible
     */
    private IAtomInfo resolveAtomInfoForLastPart(final ASTName astName)
    {
        if ((astName != null) && (semanticAnalyzes != null)) {
            final ISemanticAnalyzes.IElementSemantics semantics = semanticAnalyzes.getElementSemantics(astName);
            if (semantics != null) {
                return semantics.getModelElementInfo();
            }
        }

        return null;
    }

    /**
     * Resolve atom info from the given name via the semantic information for the first part in the qualified name (if
     * it is a simple name, it just corresponds to the last part)
     * 
     * @param astName
     *            The name of the semantic atom to resolve atom info for
     * @return The resolved IAtomInfo or null if not possible
     */
    private IAtomInfo resolveAtomInfoForFirstPart(final ASTName astName)
    {
        // For a qualified name without usable semantics this returns null; it does not fall back
        // to the last part.
        if (astName instanceof ASTQualifiedName) {
            if (semanticAnalyzes != null) {
                final QMLSemantics.Annotation nameSemantics = semanticAnalyzes.getNameSemantics(astName);
                if ((nameSemantics != null) && (nameSemantics.getPartNum() > 0)) {
                    final SemanticInfo part = nameSemantics.getPart(0);
                    if (part != null) {
                        return part.getModelElementInfo();
                    }
                }
            }
            return null;
        }

        return resolveAtomInfoForLastPart(astName);
    }

    /**
     * Performs processing of a IQMLModelContext and returns the preprocessed file contents as a string as a result.
     * 
     * @param dump
     *            if a {@link StringBuilder} is passed in here, we will dump debug information to it
     * @return A preprocessed QML file
     */
    public static String process(final IQMLModelContext context, final StringBuilder dump)
    {
        // The whole visit and text generation runs under the context's read access, so the model
        // and AST are read in one consistent pass.
        return context.readAccess(new Callable<String>() {

            @Override
            public String call()
                throws Exception
            {
                final ProcessingASTVisitor visitor;
                final String result;

                // Without model info nothing can be resolved, so the text is returned unchanged
                // and no visitor is created.
                if (context.getModelInfo() != null) {
                    visitor = new ProcessingASTVisitor(context);

                    // This triggers the visitor and the result is obtained from the DeltaProcessor
                    final ASTQML compilationUnit = context.getCompilationUnit();
                    // With no compilation unit, no deltas are recorded before generate is called.
                    if (compilationUnit != null) {
                        compilationUnit.accept(visitor);
                    }

                    result = visitor.generate();
                } else {
                    visitor = null;
                    result = context.getText();
                }

                if (dump != null) {
                    dump.append("\n====================================\n");
                    // Assumes the context always has an input file; only the workspace file may be
                    // absent.
                    final IFile workspaceFile = context.getInputFile().getWorkspaceFile();
                    dump.append("File: ").append((workspaceFile != null) ? workspaceFile.getProjectRelativePath()
                        : "UNKNOWN");
                    dump.append("\n------------------------------------\n");
                    dump.append(result);
                    dump.append("\n------------------------------------\n");
                    if (visitor != null) {
                        for (final String line : visitor.getMessages()) {
                            dump.append(line).append('\n');
                        }
                    } else {
                        dump.append("No ModelInfo available - skipping pre-processing\n");
                    }
                }

                return result;
            }
        });
    }
}
