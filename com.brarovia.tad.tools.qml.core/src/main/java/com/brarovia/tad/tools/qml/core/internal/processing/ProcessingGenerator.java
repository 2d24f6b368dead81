/*
 * Walks a parsed QML tree and turns the action the shared ProcessingContext has recorded for each
 * node into text edits on the context's delta processor. These edits remove imports, objects,
 * named values and properties, replace an object's type name or a property's type, and insert text
 * at the start of an object's body. A node with no recorded action gets no edit. Each removal
 * returns SKIP and every other path returns CONTINUE. The insertions in visit(ASTList) read the
 * action of the list's parent object, so they pair with the type replacement made when that object
 * itself is visited.
 */
package com.brarovia.tad.tools.qml.core.internal.processing;

import com.brarovia.tad.tools.qml.core.internal.processing.ProcessingContext.ProcessingAction;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;

public class ProcessingGenerator extends ASTVisitor.Adapter {

    private final ProcessingContext context;
    /**
     * When true, object bodies also receive a selection-hook property declaration; see
     * visit(ASTList).
     */
    private final boolean allowSelectionHook;

    public ProcessingGenerator(ProcessingContext context, boolean allowSelectionHook) {
        this.context = context;
        this.allowSelectionHook = allowSelectionHook;
    }

    public ASTVisitor.State visit(final ASTQMLImport astImport) {
        // Only REMOVE_IMPORT matters here; any other or absent action leaves the import untouched.
        if (context.getAction(astImport) == ProcessingAction.REMOVE_IMPORT) {
            context.getDeltaProcessor().addRemovalDelta(astImport, "Removing import: " + astImport);
            return ASTVisitor.State.SKIP;
        }
        return ASTVisitor.State.CONTINUE;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLObject astObject) {
        final ProcessingAction action = context.getAction(astObject);
        // A null action keeps the object as written. The switch has no default, so actions not
        // listed below add no delta and continue.
        if (action != null) {
            final ASTName objectID = astObject.getObjectID();
            switch (action) {
                case REMOVE_OBJECT: {
                    context.getDeltaProcessor().addRemovalDelta(astObject, "Removing object: " + astObject);
                    // An array element is normally followed by a separator, so an optional comma
                    // after the object is removed too; outside arrays no comma is touched.
                    if (astObject.getParent() instanceof ASTArray) {
                        context.getDeltaProcessor().addRemovalDeltaForOptionalCharAfter(astObject, ',');
                    }
                    return ASTVisitor.State.SKIP;
                }
                case REPLACE_AS_CONTROL:
                    // Only the object's type name is rewritten here; its body stays, and
                    // visit(ASTList) later inserts the missing-component text into it.
                    context.getDeltaProcessor().addReplaceDelta(objectID, "Container", "Replacing with Control: " + objectID);
                    break;
                case REPLACE_AS_QOBJECT:
                    context.getDeltaProcessor().addReplaceDelta(objectID, "QtObject", "Replacing with QObject: " + objectID);
                    break;
                case REPLACE_AS_DATAMODEL:
                    context.getDeltaProcessor().addReplaceDelta(objectID, "XmlDataModel", "Replacing with DataModel: " + objectID);
                    break;
            }
        }
        return ASTVisitor.State.CONTINUE;
    }

    @Override
    public ASTVisitor.State visit(final ASTQMLNamedValue namedValue) {
        if (context.getAction(namedValue) == ProcessingAction.REMOVE_NAMED_VALUE) {
            context.getDeltaProcessor().addRemovalDelta(namedValue, "Removing named-value: " + namedValue);
            // The trailing semicolon is optional in QML, so it is removed only if present.
            context.getDeltaProcessor().addRemovalDeltaForOptionalCharAfter(namedValue, ';');
            return ASTVisitor.State.SKIP;
        }
        return ASTVisitor.State.CONTINUE;
    }

    public ASTVisitor.State visit(final ASTQMLProperty qmlProperty) {
        final ProcessingAction action = context.getAction(qmlProperty);
        if (action == ProcessingAction.REMOVE_QML_PROPERTY) {
            context.getDeltaProcessor().addRemovalDelta(qmlProperty, "Removing qml-property: " + qmlProperty);
            context.getDeltaProcessor().addRemovalDeltaForOptionalCharAfter(qmlProperty, ';');
            return ASTVisitor.State.SKIP;
        } else if (action == ProcessingAction.REPLACE_AS_VARIANT) {
            // Only the type token changes, so property alias foo: bar becomes property variant
            // foo: bar, keeping name and value.
            context.getDeltaProcessor().addReplaceDelta(qmlProperty.getPropertyType(), "variant", "Replacing alias type of custom property to variant: " + qmlProperty);
        }
        return ASTVisitor.State.CONTINUE;
    }

    // QML property carrying the element's character range, used by the preview to map selection
    private static String getSelectionHook(final ASTElement parent) {
        // For an element spanning characters 10 to 42 this yields property variant
        // toolSupportQmlPreviewContext: {selection:{start:10,end:42}}; and the closing semicolon
        // lets it stand as its own statement before other body text.
        return "property variant toolSupportQmlPreviewContext: {selection:{start:" + parent.getStartCharIndex() + ",end:" + parent.getStopCharIndex() + "}};";
    }

    public ASTVisitor.State visit(final ASTList<?> astList) {
        // Records whether the REPLACE_AS_CONTROL branch already inserted a hook, so the later
        // branch does not insert a second one.
        boolean selectionHookAdded = false;
        final ASTElement parent = astList.getParent();
        // Only member lists of QML objects are handled; any other list passes through unchanged.
        if (parent instanceof ASTQMLObject) {
            final ProcessingAction action = context.getAction(parent);
            if (action != null) {
                switch (action) {
                    case REPLACE_AS_CONTROL: {
                        // Inserting just after the opening token puts the text at the top of the
                        // object's body.
                        final int start = astList.getSafeAfterOpeningTokenIndex();
                        String replacement = context.getMissingComponentReplacementText();
                        // Every occurrence of COMPONENT_NAME in the configured text becomes the
                        // object's ID text.
                        replacement = replacement.replaceAll("COMPONENT_NAME", ((ASTQMLObject) parent).getObjectID().getID());
                        if (allowSelectionHook) {
                            // Prepended, so the hook declaration comes first in the inserted text.
                            replacement = getSelectionHook(parent) + replacement;
                            selectionHookAdded = true;
                        }
                        context.getDeltaProcessor().addInsertBeforeDelta(start, replacement, "Missing component text");
                        break;
                    }
                }
            }
            // Otherwise a hook is added only when the object's ID resolves to a component info;
            // instanceof is false for a null result, so unresolved names get no hook.
            if (allowSelectionHook && !selectionHookAdded) {
                final ASTName objectID = ((ASTQMLObject) parent).getObjectID();
                if (objectID != null) {
                    final IAtomInfo resolvedInfo = context.resolveAtomInfoForLastPart(objectID);
                    if (resolvedInfo instanceof IBaseComponentInfo) {
                        context.getDeltaProcessor().addInsertBeforeDelta(astList.getSafeAfterOpeningTokenIndex(), getSelectionHook(parent), "Selection hook");
                    }
                }
            }
        }
        return ASTVisitor.State.CONTINUE;
    }
}
