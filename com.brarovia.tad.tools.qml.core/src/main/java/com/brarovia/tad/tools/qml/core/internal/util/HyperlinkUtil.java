package com.brarovia.tad.tools.qml.core.internal.util;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Decides which strings and names of a QML file link to other files.
 */
public class HyperlinkUtil {

	/**
	 * Whether a string given as the value of parent refers to a file. It does when parent sets a
	 * property of url type; when the property is not resolved, when the string starts with a
	 * scheme the asset resolver knows.
	 */
	public static boolean isURLLink(IQMLModelContext context, ASTElement parent, String urlString) {
		if (urlString == null || urlString.trim().length() == 0) {
			return false;
		}
		ASTName name = getMemberName(parent);
		ISemanticAnalyzes semantics = context.getSemanticAnalyzes();
		if (name != null && semantics != null) {
			ISemanticAnalyzes.IElementSemantics elementSemantics = semantics.getElementSemantics(name);
			IAtomInfo info = elementSemantics != null ? elementSemantics.getModelElementInfo() : null;
			if (info instanceof IPropertyInfo) {
				ITypeInfo type = ((IPropertyInfo) info).getTypeInfo();
				return type != null && type.getSimpleValueKind() == ITypeInfo.SimpleValueKind.URL;
			}
		}
		try {
			String scheme = getURI(urlString).getScheme();
			return scheme != null && context.getSnapshot().getUIAResolver().isRecognizableScheme(scheme);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * The URI of a string written in QML, e.g. "asset:///images/a.png" or "images/my image.png".
	 * Characters not allowed in URIs are quoted.
	 */
	public static URI getURI(String urlString) throws URISyntaxException {
		int colon = urlString.indexOf(':');
		// A single letter before the colon is a drive, not a scheme.
		if (colon > 1 && urlString.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*")) { //$NON-NLS-1$
			int hash = urlString.indexOf('#', colon);
			String ssp = hash < 0 ? urlString.substring(colon + 1) : urlString.substring(colon + 1, hash);
			return new URI(urlString.substring(0, colon), ssp, hash < 0 ? null : urlString.substring(hash + 1));
		}
		return new URI(null, null, urlString, null);
	}

	/**
	 * Whether the name is the name or the value of a property or named value called name, e.g. both
	 * names of "id: button".
	 */
	public static boolean isNamedPropertyOrValue(ASTSimpleName sName, String name) {
		ASTName memberName = getMemberName(sName.getParent());
		return memberName != null && name.equals(memberName.getID());
	}

	private static ASTName getMemberName(ASTElement element) {
		if (element instanceof ASTQMLNamedValue) {
			return ((ASTQMLNamedValue) element).getName();
		} else if (element instanceof ASTQMLProperty) {
			return ((ASTQMLProperty) element).getPropertyName();
		}
		return null;
	}
}
