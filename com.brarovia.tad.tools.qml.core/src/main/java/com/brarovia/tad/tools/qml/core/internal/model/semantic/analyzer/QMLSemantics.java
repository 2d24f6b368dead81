package com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer;

import com.brarovia.tad.tools.qml.core.ISemanticAnalyzes;
import com.brarovia.tad.tools.qml.core.ISemanticAnnotation;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.analyzer.SemanticInfo.Kind;
import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IBaseComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IModelInfo;
import com.brarovia.tad.tools.qml.core.model.IParameterInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository;
import com.brarovia.tad.tools.qml.core.model.Scope;
import com.brarovia.tad.tools.qml.core.model.TypeInfoRepository;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTAssignment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTFieldAccess;
import com.brarovia.tad.tools.qml.parser.ast.ASTList;
import com.brarovia.tad.tools.qml.parser.ast.ASTMethodInvocation;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTOperation;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLListType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLPropertyType;
import com.brarovia.tad.tools.qml.parser.ast.ASTQualifiedName;
import com.brarovia.tad.tools.qml.parser.ast.ASTSimpleName;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTVarDeclarationFragment;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.codecomp.ICodeCompletionProposal;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The result of the semantic analysis of one QML file: what its names resolved to, the scopes
 * proposals come from, and the problems found. Made by {@link SemanticAnalyzer#analyze}.
 */
public class QMLSemantics implements ISemanticAnalyzes {

	/**
	 * The resolution of a name, part by part, or a problem found in the file. Problems are equal
	 * when they say the same about the same text.
	 */
	public static class Annotation implements ISemanticAnnotation {
		private final SemanticInfo[] parts;
		private final ResolutionContext context;
		private final Kind kind;
		private final int problemId;
		private final String message;
		private final String source;
		private final int start;
		private final int stop;
		private final int line;
		private final int column;

		Annotation(SemanticInfo[] parts, ResolutionContext context) {
			this(parts, context, null, 0, null, null, -1, -1, -1, -1);
		}

		Annotation(Kind kind, int problemId, String message, String source, int start, int stop, int line, int column) {
			this(new SemanticInfo[0], null, kind, problemId, message, source, start, stop, line, column);
		}

		private Annotation(SemanticInfo[] parts, ResolutionContext context, Kind kind, int problemId, String message,
				String source, int start, int stop, int line, int column) {
			this.parts = parts;
			this.context = context;
			this.kind = kind;
			this.problemId = problemId;
			this.message = message;
			this.source = source;
			this.start = start;
			this.stop = stop;
			this.line = line;
			this.column = column;
		}

		public int getPartNum() {
			return parts.length;
		}

		/**
		 * Null for an index out of range.
		 */
		public SemanticInfo getPart(int index) {
			return index >= 0 && index < parts.length ? parts[index] : null;
		}

		public SemanticInfo getLastPart() {
			return getPart(parts.length - 1);
		}

		/**
		 * The scope the first part was looked up in.
		 */
		public ResolutionContext getContext() {
			return context;
		}

		public Kind getKind() {
			return kind;
		}

		public int getProblemId() {
			return problemId;
		}

		public String getMessage() {
			return message;
		}

		public String getSource() {
			return source;
		}

		public int getLine() {
			return line;
		}

		public int getColumn() {
			return column;
		}

		public int getStartOffset() {
			return start;
		}

		public int getStopOffset() {
			return stop;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Annotation)) {
				return false;
			}
			Annotation that = (Annotation) obj;
			return kind == that.kind && problemId == that.problemId && start == that.start && stop == that.stop
					&& line == that.line && column == that.column && equal(message, that.message)
					&& equal(source, that.source) && Arrays.equals(parts, that.parts);
		}

		private static boolean equal(Object a, Object b) {
			return a == null ? b == null : a.equals(b);
		}

		@Override
		public int hashCode() {
			return ((problemId * 31 + start) * 31 + stop) * 31 + (message != null ? message.hashCode() : 0)
					+ Arrays.hashCode(parts);
		}

		@Override
		public String toString() {
			if (kind != null) {
				return kind + " " + problemId + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$
			}
			StringBuilder sb = new StringBuilder();
			for (SemanticInfo part : parts) {
				sb.append(sb.length() > 0 ? " . " : "").append(part); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.toString();
		}
	}

	private static final Set<String> COMPARISONS = new HashSet<String>(Arrays.asList("==", "!=", "===", "!==", "<", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			">", "<=", ">=", "instanceof", "in")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final ASTQML ast;
	private final IModelInfo modelInfo;
	private final TypeInfoRepository typeRepository;
	final QMLIDContext idContext = new QMLIDContext(this);
	/**
	 * The component whose members an object has: its own anonymous one, or that of its type.
	 */
	final Map<ASTQMLObject, IBaseComponentInfo> objectComponents = new HashMap<ASTQMLObject, IBaseComponentInfo>();
	/**
	 * Objects written for a grouped property, as in "font { bold: true }", with that property.
	 */
	final Map<ASTQMLObject, IPropertyInfo> groupBlocks = new HashMap<ASTQMLObject, IPropertyInfo>();
	final Map<ASTElement, Annotation> annotations = new HashMap<ASTElement, Annotation>();
	/**
	 * Name parts, named values, property declarations and objects (by their type name).
	 */
	final Map<ASTElement, SemanticInfo> infos = new HashMap<ASTElement, SemanticInfo>();
	final List<ISemanticAnnotation> problems = new ArrayList<ISemanticAnnotation>();
	private final Set<String> scriptAliases = new LinkedHashSet<String>();
	private final Set<String> libraryAliases = new LinkedHashSet<String>();
	private final Map<ASTElement, Map<String, ASTSimpleName>> declarations =
			new HashMap<ASTElement, Map<String, ASTSimpleName>>();
	private Map<String, IEnumInfo> enums;

	QMLSemantics(ASTQML ast, IModelInfo modelInfo) {
		this.ast = ast;
		this.modelInfo = modelInfo;
		ITypeInfoRepository repository = modelInfo.getTypeRepository();
		this.typeRepository = repository instanceof TypeInfoRepository ? (TypeInfoRepository) repository
				: new TypeInfoRepository();
	}

	/**
	 * The problems found, read-only.
	 */
	public List<ISemanticAnnotation> getAnnotationList() {
		return Collections.unmodifiableList(problems);
	}

	public IModelInfo getModelInfo() {
		return modelInfo;
	}

	public TypeInfoRepository getTypeRepository() {
		return typeRepository;
	}

	/**
	 * The ids of the analysed file.
	 */
	public QMLIDContext getIDContext(ASTQML qml) {
		return idContext;
	}

	/**
	 * The resolution of a name, or null when it was not analysed.
	 */
	public Annotation getNameSemantics(ASTExpression name) {
		return annotations.get(name instanceof ASTFieldAccess ? ((ASTFieldAccess) name).getFieldName() : name);
	}

	/**
	 * The resolution of an object id as a name, or null when no object has that id.
	 */
	public Annotation getNameSemantics(String id) {
		SemanticInfo info = idContext.resolveID(id, null, idContext);
		return info != null ? new Annotation(new SemanticInfo[] { info }, idContext) : null;
	}

	/**
	 * What a name or a name part resolved to; for a dotted name, field access, call or "new", the
	 * last part. Null when it was not analysed.
	 */
	public SemanticInfo getSemanticInfo(ASTExpression expression) {
		if (expression instanceof ASTQualifiedName) {
			Annotation annotation = annotations.get(expression);
			return annotation != null ? annotation.getLastPart() : null;
		}
		if (expression instanceof ASTMethodInvocation || expression instanceof ASTFieldAccess
				|| expression instanceof ASTOperation) {
			ASTName name = ASTElement.getSymbolName(expression);
			return name != null ? getSemanticInfo(name) : null;
		}
		return infos.get(expression);
	}

	/**
	 * Also answers for named values (the binding name, or the default property for an unnamed
	 * child object), property declarations and objects (their type name). Every analysed named
	 * value has semantics, resolved or not.
	 */
	public IElementSemantics getElementSemantics(ASTElement element) {
		if (element instanceof ASTQMLNamedValue || element instanceof ASTQMLProperty) {
			return infos.get(element);
		}
		return element instanceof ASTExpression ? getSemanticInfo((ASTExpression) element) : null;
	}

	/**
	 * The binding names of the object, or null when its component is unknown.
	 */
	public ResolutionContext resolveNamedValueName(ASTQMLObject object) {
		IBaseComponentInfo info = object != null ? objectComponents.get(object) : null;
		return info != null ? ResolutionContext.forObject(this, info, groupBlocks.get(object), object) : null;
	}

	/**
	 * The names a value being completed may use; never null.
	 */
	public ResolutionContext resolveNamedValueValue(ICodeCompletionProposal proposal) {
		ASTElement element = proposal.getElement();
		return ResolutionContext.forScope(this, element != null ? element : ast);
	}

	/**
	 * The names JavaScript code at the element may use; never null.
	 */
	public ResolutionContext resolveJavascript(ASTElement element) {
		return ResolutionContext.forScope(this, element);
	}

	/**
	 * The type of a value or of a property type, or null when unknown.
	 */
	public ITypeInfo getExpressionType(ASTElement element) {
		if (element instanceof ASTQMLPropertyType) {
			return getDeclaredType((ASTQMLPropertyType) element);
		}
		if (element instanceof ASTName || element instanceof ASTFieldAccess) {
			SemanticInfo info = getSemanticInfo((ASTExpression) element);
			return info != null ? info.getValueType() : null;
		}
		if (element instanceof ASTMethodInvocation) {
			SemanticInfo info = getSemanticInfo((ASTExpression) element);
			IAtomInfo atomInfo = info != null ? info.getModelElementInfo() : null;
			return atomInfo instanceof IInvokableInfo ? ((IInvokableInfo) atomInfo).getReturnTypeInfo() : null;
		}
		if (element instanceof ASTString) {
			return ITypeInfoRepository.QML_STRING;
		}
		if (element instanceof ASTNumber) {
			return ((ASTNumber) element).getValue().matches("\\d+|0[xX]\\p{XDigit}+") //$NON-NLS-1$
					? ITypeInfoRepository.QML_INT : ITypeInfoRepository.QML_REAL;
		}
		if (element instanceof ASTArray) {
			ASTArray array = (ASTArray) element;
			ITypeInfo item = array.size() > 0 ? getExpressionType(array.get(0)) : null;
			return typeRepository.getArrayType(item != null && !item.isArray() ? item : ITypeInfoRepository.VARIANT);
		}
		if (element instanceof ASTQMLObject) {
			SemanticInfo info = infos.get(element);
			IAtomInfo atomInfo = info != null ? info.getModelElementInfo() : null;
			return atomInfo instanceof IComponentInfo
					? typeRepository.getTypeForComponentInfo((IComponentInfo) atomInfo, false) : null;
		}
		if (element instanceof ASTAssignment) {
			return getExpressionType(((ASTAssignment) element).getRightHandSide());
		}
		return element instanceof ASTOperation ? getOperationType((ASTOperation) element) : null;
	}

	private ITypeInfo getOperationType(ASTOperation operation) {
		List<ASTElement> operands = operation.getOperands();
		ITypeInfo last = operands.isEmpty() ? null : getExpressionType(operands.get(operands.size() - 1));
		String operator = operation.getOperator();
		switch (operation.getType()) {
			case QMLParser.LITERAL:
				return "true".equals(operator) || "false".equals(operator) ? ITypeInfoRepository.QML_BOOL : null; //$NON-NLS-1$ //$NON-NLS-2$
			case QMLParser.PARENTHESIZED:
				return last;
			case QMLParser.CONDITIONAL:
				return operands.size() > 1 ? getExpressionType(operands.get(1)) : null;
			case QMLParser.UNARY:
				if ("!".equals(operator) || "delete".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$
					return ITypeInfoRepository.QML_BOOL;
				}
				return "typeof".equals(operator) ? ITypeInfoRepository.QML_STRING //$NON-NLS-1$
						: "void".equals(operator) ? null : ITypeInfoRepository.QML_REAL; //$NON-NLS-1$
			case QMLParser.POSTFIX:
				return ITypeInfoRepository.QML_REAL;
			case QMLParser.BINARY:
				if (COMPARISONS.contains(operator)) {
					return ITypeInfoRepository.QML_BOOL;
				}
				if ("&&".equals(operator) || "||".equals(operator) || ",".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return last;
				}
				ITypeInfo first = operands.isEmpty() ? null : getExpressionType(operands.get(0));
				if ("+".equals(operator)) { //$NON-NLS-1$
					if (first != null && first.isString() || last != null && last.isString()) {
						return ITypeInfoRepository.QML_STRING;
					}
					if (first == null || last == null || !first.isNumber() || !last.isNumber()) {
						return null;
					}
				}
				return first != null && first.equals(last) && first.isNumber() ? first : ITypeInfoRepository.QML_REAL;
			case QMLParser.NEW:
				SemanticInfo info = getSemanticInfo(operation);
				IAtomInfo atomInfo = info != null ? info.getModelElementInfo() : null;
				return atomInfo instanceof IComponentInfo
						? typeRepository.getTypeForComponentInfo((IComponentInfo) atomInfo, false)
						: ITypeInfoRepository.JAVASCRIPT_OBJECT;
			case QMLParser.OBJECT_LITERAL:
			case QMLParser.FUNCTION:
				return ITypeInfoRepository.JAVASCRIPT_OBJECT;
			default:
				return null;
		}
	}

	/**
	 * The type of a property declaration or signal parameter; null for an alias or unknown type.
	 */
	ITypeInfo getDeclaredType(ASTQMLPropertyType propertyType) {
		if (propertyType instanceof ASTQMLListType) {
			ASTName itemName = ((ASTQMLListType) propertyType).getElementType();
			ITypeInfo item = itemName != null ? getTypeByName(itemName.getID()) : null;
			return typeRepository.getArrayType(item != null ? item : ITypeInfoRepository.VARIANT);
		}
		ASTName name = ASTQMLPropertyType.getTypeName(propertyType);
		return name != null ? getTypeByName(name.getID()) : null;
	}

	/**
	 * Basic types by name; other lowercase names, such as "var" or "color", are variants.
	 */
	ITypeInfo getTypeByName(String name) {
		switch (name) {
			case "int": //$NON-NLS-1$
				return ITypeInfoRepository.QML_INT;
			case "real": //$NON-NLS-1$
			case "double": //$NON-NLS-1$
				return ITypeInfoRepository.QML_REAL;
			case "bool": //$NON-NLS-1$
				return ITypeInfoRepository.QML_BOOL;
			case "string": //$NON-NLS-1$
				return ITypeInfoRepository.QML_STRING;
			case "url": //$NON-NLS-1$
				return ITypeInfoRepository.QML_URL;
			case "date": //$NON-NLS-1$
				return ITypeInfoRepository.QML_DATE;
			case "alias": //$NON-NLS-1$
			case "": //$NON-NLS-1$
				return null;
			default:
				IBaseComponentInfo info = modelInfo.getComponentInfoOrNullForQMLName(name);
				if (info instanceof IComponentInfo) {
					return typeRepository.getTypeForComponentInfo((IComponentInfo) info, false);
				}
				return Character.isLowerCase(name.charAt(0)) ? ITypeInfoRepository.VARIANT : null;
		}
	}

	ASTQMLObject getRootObject() {
		return ast.getRootObject();
	}

	IBaseComponentInfo getObjectComponent(ASTQMLObject object) {
		return objectComponents.get(object);
	}

	/**
	 * The object whose members code at the element sees: the nearest enclosing object that is not
	 * a group.
	 */
	ASTQMLObject getScopeObject(ASTElement element) {
		ASTQMLObject object = ASTElement.getParentQMLObject(element);
		while (object != null && groupBlocks.containsKey(object)) {
			object = ASTElement.getParentQMLObject(object);
		}
		return object;
	}

	/**
	 * The members of the value of the expression, or null when unknown.
	 */
	ResolutionContext getMemberContext(ASTExpression expression) {
		if (expression instanceof ASTName || expression instanceof ASTFieldAccess) {
			SemanticInfo info = getSemanticInfo(expression);
			return info != null ? info.getMemberContext() : null;
		}
		return ResolutionContext.forValue(this, getExpressionType(expression), null);
	}

	/**
	 * An attached or context property by the name code uses.
	 */
	IPropertyInfo findAttached(String name) {
		for (IAtomInfo info : modelInfo.getAttachedPropertyInfoList()) {
			if (info instanceof IPropertyInfo && name.equals(((IPropertyInfo) info).getQMLName())) {
				return (IPropertyInfo) info;
			}
		}
		return null;
	}

	/**
	 * An enum of a visible component by the name code uses, e.g. "LayoutOrientation".
	 */
	IEnumInfo findEnum(String name) {
		if (name.isEmpty() || !Character.isUpperCase(name.charAt(0))) {
			return null;
		}
		if (enums == null) {
			enums = new HashMap<String, IEnumInfo>();
			for (IComponentInfo info : modelInfo.getComponentInfoList()) {
				if (modelInfo.isVisibleComponentInfo(info, Scope.JAVASCRIPT)) {
					for (IEnumInfo enumInfo : info.getEnumInfoList()) {
						String qmlName = enumInfo.getQMLName(modelInfo);
						if (qmlName != null && !enums.containsKey(qmlName)) {
							enums.put(qmlName, enumInfo);
						}
					}
				}
			}
		}
		return enums.get(name);
	}

	void addAlias(String alias, boolean script) {
		(script ? scriptAliases : libraryAliases).add(alias);
	}

	boolean isScriptAlias(String name) {
		return scriptAliases.contains(name);
	}

	boolean isLibraryAlias(String name) {
		return libraryAliases.contains(name);
	}

	Set<String> getAliases() {
		Set<String> aliases = new LinkedHashSet<String>(scriptAliases);
		aliases.addAll(libraryAliases);
		return aliases;
	}

	/**
	 * The variable of that name JavaScript code at the element sees, or null.
	 */
	SemanticInfo findVariable(ASTElement element, String name, ASTExpression part, SemanticInfo parent,
			ResolutionContext context) {
		Object declaration = getVariables(element).get(name);
		ITypeInfo type = null;
		ASTExpression declaringElement = part;
		if (declaration instanceof IParameterInfo) {
			type = ((IParameterInfo) declaration).getTypeInfo();
		} else if (declaration instanceof ASTSimpleName) {
			declaringElement = (ASTSimpleName) declaration;
			ASTElement owner = declaringElement.getParent();
			if (owner instanceof ASTVarDeclarationFragment) {
				type = getExpressionType(((ASTVarDeclarationFragment) owner).getInitializer());
			}
		} else {
			return null;
		}
		return new SemanticInfo(Kind.REF_JS_VAR, null, type, parent, context, declaringElement,
				ResolutionContext.forValue(this, type, null));
	}

	/**
	 * The variables, parameters and functions JavaScript code at the element sees, innermost
	 * first, with their declarations; signal parameters in a handler come as IParameterInfo.
	 */
	Map<String, Object> getVariables(ASTElement element) {
		Map<String, Object> variables = new LinkedHashMap<String, Object>();
		ASTElement child = null;
		for (ASTElement e = element; e != null && !(e instanceof ASTQMLObject); child = e, e = e.getParent()) {
			ASTExpression value = e instanceof ASTQMLNamedValue ? ((ASTQMLNamedValue) e).getValue()
					: e instanceof ASTQMLProperty ? ((ASTQMLProperty) e).getPropertyValue() : null;
			boolean inValue = value != null && (child == null || child == value);
			ASTElement owner = e.getType() == QMLParser.FUNCTION ? e : inValue ? value : null;
			if (owner != null) {
				for (Map.Entry<String, ASTSimpleName> entry : getDeclarations(owner).entrySet()) {
					if (!variables.containsKey(entry.getKey())) {
						variables.put(entry.getKey(), entry.getValue());
					}
				}
			}
			SemanticInfo handler = inValue ? infos.get(e) : null;
			if (handler != null && handler.getModelElementInfo() instanceof ISignalInfo) {
				for (IParameterInfo parameter : ((ISignalInfo) handler.getModelElementInfo()).getParameterInfoList()) {
					if (!variables.containsKey(parameter.getParameterName())) {
						variables.put(parameter.getParameterName(), parameter);
					}
				}
			}
		}
		return variables;
	}

	/**
	 * The names declared in a function or a binding value: variables, parameters, catch
	 * parameters and nested functions, but not what nested functions declare.
	 */
	private Map<String, ASTSimpleName> getDeclarations(final ASTElement owner) {
		Map<String, ASTSimpleName> names = declarations.get(owner);
		if (names == null) {
			final Map<String, ASTSimpleName> found = new LinkedHashMap<String, ASTSimpleName>();
			owner.accept(new ASTVisitor.Adapter() {
				@Override
				public State visit(ASTSimpleName element) {
					ASTElement parent = element.getParent();
					if (parent instanceof ASTVarDeclarationFragment
							&& ((ASTVarDeclarationFragment) parent).getVariableName() == element
							|| parent instanceof ASTList && parent.getParent() == owner
							&& ((ASTList<?>) parent).getKind() == ASTList.Kind.PARAMETERS
							|| parent instanceof ASTStatement && parent.getType() == QMLParser.CATCH) {
						add(element);
					}
					return State.CONTINUE;
				}

				@Override
				public State visit(ASTOperation element) {
					if (element == owner || element.getType() != QMLParser.FUNCTION) {
						return State.CONTINUE;
					}
					List<ASTElement> operands = element.getOperands();
					if (!operands.isEmpty() && operands.get(0) instanceof ASTSimpleName) {
						add((ASTSimpleName) operands.get(0));
					}
					return State.SKIP;
				}

				@Override
				public State visit(ASTQMLObject element) {
					return State.SKIP;
				}

				private void add(ASTSimpleName name) {
					if (!found.containsKey(name.getID())) {
						found.put(name.getID(), name);
					}
				}
			});
			names = found;
			declarations.put(owner, names);
		}
		return names;
	}
}
