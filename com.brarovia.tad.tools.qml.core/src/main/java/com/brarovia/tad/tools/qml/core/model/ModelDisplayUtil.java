package com.brarovia.tad.tools.qml.core.model;

import com.brarovia.tad.tools.qml.core.internal.editor.hover.QMLDocumentHover;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.swt.graphics.RGB;

/**
 * Logic to query the model for some UI purpose.
 */
public class ModelDisplayUtil {

    /**
     * Returns an HTML page prolog carrying the document hover stylesheet.
     */
    public static StringBuilder createDocumentHoverStylesheetHeader() {
        // HTMLPrinter works on a StringBuffer, so the prolog is built there and then copied into a
        // StringBuilder.
        StringBuffer headerSB = new StringBuffer();
        HTMLPrinter.insertPageProlog(headerSB, 0, new RGB(39, 39, 39), new RGB(246, 246, 246),
                QMLDocumentHover.STYLESHEET);
        return new StringBuilder(headerSB);
    }

    /**
     * Prepares text for HTML rendering by a browser. Typically used in information tooltips.
     * 
     * @see #createDocumentHoverStylesheetHeader()
     */
    public static String createTextWithDocumetnHoverStylesheetHeader(String text) {
        // The text is appended as is, so it must already be HTML.
        StringBuilder sb = createDocumentHoverStylesheetHeader();
        sb.append(text);
        return sb.toString();
    }

    /**
     * Creates and appends to <code>sb</code> text description for the specified
     * <code>atomInfo</code>.
     * <P>
     * This is generally used for displays where brevity is not required.
     * 
     * @see #createSignature(StringBuilder, IAtomInfo)
     */
    public static void createInfoText(StringBuilder sb, IAtomInfo atomInfo) {
        // A null atomInfo appends nothing.
        if (atomInfo == null) {
            return;
        }

        if (atomInfo instanceof IPropertyInfo) {
            ITypeInfo typeInfo = ((IPropertyInfo) atomInfo).getTypeInfo();
            // Properties of QMLObjectID type get only an "Identifier" paragraph, with no signature
            // or description.
            if (TypeInfoRepository.isQMLObjectIDKind(typeInfo)) {
                // Only fields can have type QMLObjectID
                sb.append("<p>").append("Identifier").append("</p>");
                return;
            }
        }

        // Produces e.g. "<p>Property: <b>int width</b> (proj/main.qml)</p>", where the location is
        // added only for components that have one.
        sb.append("<p>").append(getElementType(atomInfo)).append(": <b>"); //$NON-NLS-1$
        ModelDisplayUtil.createSignature(sb, atomInfo);
        sb.append("</b>");
        if (atomInfo instanceof IBaseComponentInfo) {
            IBaseComponentInfo compInfo = (IBaseComponentInfo) atomInfo;
            String location = toDisplayName(compInfo.getLocation());
            if (location != null) {
                sb.append(" (")
                        .append(location).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        sb.append("</p>");

        // The display description must be non-null. Short and long texts are each preceded by an
        // empty paragraph as a spacer, and null texts are skipped.
        IDisplayDesc displayDesc = atomInfo.getDisplayDesc();
        String shortDesc = displayDesc.getShortDesc();
        if (shortDesc != null) {
            sb.append("<p></p>").append("<p>").append(shortDesc).append("</p>");
        }
        String longDesc = displayDesc.getLongDesc();
        if (longDesc != null) {
            sb.append("<p></p>").append("<p>").append(longDesc).append("</p>");
        }
    }

    /**
     * Returns the file path relative to the workspace root location, e.g. "/ws/proj/a.qml" under
     * "/ws" gives "proj/a.qml". Returns null when there is no asset, no file or no local location.
     */
    private static String toDisplayName(IAtomLocation assetLocation) {
        if (assetLocation.getAssetType() != IAtomLocation.AssetType.NO_ASSET) {
            IFile file = assetLocation.getFile();
            if (file != null) {
                IPath location = file.getLocation();
                if (location != null) {
                    location = location.makeRelativeTo(ResourcesPlugin.getWorkspace().getRoot().getLocation());
                    return location.toString();
                }
            }
        }
        return null;
    }

    /**
     * Any kind not listed throws, so a new kind needs a case here and in createSignature.
     */
    private static String getElementType(IAtomInfo atomInfo) {
        String type;
        switch (atomInfo.getKind()) {
            case CONTEXT_PROPERTY_INFO:
                if (((IContextPropertyInfo) atomInfo).isSingleton()) {
                    type = "Singleton Component";
                } else {
                    type = "Context Property";
                }
                break;

            case CONTEXT_INVOKABLE_INFO:
                type = "Context Invokable";
                break;

            case ATTACHED_PROPERTY_INFO:
                type = "Attached Property";
                break;

            case COMPONENT_INFO:
                type = "Object";
                break;

            case PROPERTY_INFO:
                type = "Property";
                break;

            case SIGNAL_INFO:
                type = "Signal";
                break;

            case INVOKABLE_INFO:
                type = "Invokable";
                break;

            case ENUM_INFO:
                type = "Enum";
                break;

            case ENUM_VALUE_INFO:
                type = "Enum Value";
                break;

            case SLOT_INFO:
                type = "Slot";
                break;

            case ANONYMOUS_COMP_INFO:
                type = "Object";
                break;

            default:
                throw new RuntimeException("Unknown IAtomInfo.Kind: " + atomInfo.getKind());
        }
        return type;
    }

    /**
     * Recreates a signature of the specified <code>atomInfo</code> object and appends it to
     * <code>sb</code>.
     */
    public static void createSignature(StringBuilder sb, IAtomInfo atomInfo) {
        switch (atomInfo.getKind()) {
            case CONTEXT_PROPERTY_INFO:
                // A singleton shows only its type. Other context properties fall through and show
                // type and name like plain properties.
                if (((IContextPropertyInfo) atomInfo).isSingleton()) {
                    // Singletons are considered components and thus require returning the type
                    // rather than the pair type followed by name.
                    {
                        IPropertyInfo propertyInfo = (IPropertyInfo) atomInfo;
                        ITypeInfo typeInfo = propertyInfo.getTypeInfo();
                        sb.append(typeInfo.getDisplayName(null));
                    }
                    break;
                }
                // Fall through to normal properties case
            case PROPERTY_INFO:
            case ATTACHED_PROPERTY_INFO:
                // Generates a signature for properties.
                // This is comprised of stringifying a string containing both its name and type.
                {
                    IPropertyInfo propertyInfo = (IPropertyInfo) atomInfo;
                    ITypeInfo typeInfo = propertyInfo.getTypeInfo();
                    sb.append(typeInfo.getDisplayName(null))
                            .append(' ')
                            .append(propertyInfo.getQMLName());
                }
                break;

            case CONTEXT_INVOKABLE_INFO:
            case INVOKABLE_INFO:
            case SIGNAL_INFO:
            case SLOT_INFO: {
                // Generates a signature for invokables, signals and slots.
                // This is comprised of stringifying a list of parameters.
                IInvokableInfo invokableInfo = (IInvokableInfo) atomInfo;
                // Produces e.g. "void clicked(int x, string y, ...)". Varargs add "..." last,
                // preceded by a comma only when there are parameters.
                sb.append(invokableInfo.getReturnTypeInfo().getDisplayName(null))
                        .append(' ')
                        .append(invokableInfo.getID())
                        .append('(');
                boolean first = true;
                for (IParameterInfo parameter : invokableInfo.getParameterInfoList()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(parameter.getTypeInfo().getDisplayName(null))
                            .append(' ')
                            .append(parameter.getParameterName());
                }
                if (invokableInfo.hasVarArgs()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append("...");
                }
                sb.append(')');
            }
                break;

            case COMPONENT_INFO:
            case ENUM_INFO:
            case ENUM_VALUE_INFO:
            case ANONYMOUS_COMP_INFO:
                // Covers most components in which really only the actual label is produced.
                sb.append(atomInfo.getDisplayDesc().getDisplayName());
                break;

            default:
                throw new RuntimeException("Unknown IAtomInfo.Kind: " + atomInfo.getKind());
        }
    }

}
