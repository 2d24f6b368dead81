package com.brarovia.tad.tools.qml.core;

import com.brarovia.tad.tools.qml.core.model.IAtomInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IEnumInfo;
import com.brarovia.tad.tools.qml.core.model.IInvokableInfo;
import com.brarovia.tad.tools.qml.core.model.IParameterInfo;
import com.brarovia.tad.tools.qml.core.model.IPropertyInfo;
import com.brarovia.tad.tools.qml.core.model.ISignalInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfo;
import com.brarovia.tad.tools.qml.core.model.ITypeInfoRepository.TypeMatch;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTStatement;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Collects code completion proposals. The semantic analysis resolves what may stand at the caret
 * and hands each candidate to one of the insert methods.
 */
public interface IASTAssistHandler {

	/**
	 * SMART proposals fit the required type directly and are listed first.
	 */
	enum ProposalKind {
		SMART, OTHER
	}

	/**
	 * Sort order of proposals; a lower position comes first.
	 */
	enum Relevance {
		JS_VAR(0, 2), ID(1, 3), PROPERTY(2, 1), FUNCTION(3, 4), SIGNAL(4, 5), ENUM(5, 0), OBJECT(6, 6),
		ASSET_FOLDER(7, 7), ASSET_FILE(8, 8), IMPORT(9, 10), KEYWORD(10, 9);

		private final int orderPosition;
		private final int smartOrderPosition;

		private Relevance(int orderPosition, int smartOrderPosition) {
			this.orderPosition = orderPosition;
			this.smartOrderPosition = smartOrderPosition;
		}

		public int getOrderPosition() {
			return orderPosition;
		}

		/**
		 * Position among SMART proposals.
		 */
		public int getSmartOrderPosition() {
			return smartOrderPosition;
		}
	}

	/**
	 * The id of the QML object enclosing the caret.
	 */
	String getParentQMLObjectName();

	ASTElement getCurrentElement();

	ASTElement getPrevElement();

	int getCurrentIndex();

	boolean isCurrPropValue();

	boolean isInBlockObjListOrSigH();

	int hasPropOrSigName(ASTQMLProperty propElem, String sigName);

	ISignalInfo getSignal(ASTQMLNamedValue nv);

	int getCondClue();

	int condClueNeedVal(ASTStatement stmt);

	Set<IFile> getIndexedImageFiles();

	ITypeInfo getPrevExprType(ASTElement el);

	/**
	 * The type required at the caret, or null when unknown.
	 */
	ITypeInfo getReqType();

	void insertAsObjectName(IComponentInfo ci);

	void insertAsEnum(IEnumInfo enumInfo, TypeMatch tm);

	void insertAsDirectKeyword(String kw);

	void insertAsString(String path);

	void insertAsWordWithKeywordImage(String word, Relevance relevance);

	void insertAsWordWithKeywordImage(String word, Relevance relevance, IAtomInfo atomInfo);

	void insertAsWordWithKeywordImage(String word, TypeMatch typeMatch, Relevance relevance, IAtomInfo atomInfo);

	void insertAsWordWithKeywordImage(String word, String preCaretSuffix, String postCaretSuffix, String displaySuffix,
			TypeMatch typeMatch, Relevance relevance, IAtomInfo atomInfo);

	void insertAsWordWithVarImage(String word, TypeMatch typeMatch, Relevance relevance);

	void insertAsWordWithFunctionImage(String word, TypeMatch typeMatch, Relevance relevance, IAtomInfo info);

	void insertAsFunction(String qmlFunctionName, List<? extends IParameterInfo> parameters, boolean hasVarArgs,
			boolean inCode, TypeMatch typeMatch, Relevance relevance, IInvokableInfo iInfo);

	void insertAsProperty(String qmlName, String groupPrefix, boolean isGrouped, boolean inCode, TypeMatch tm,
			Relevance relevance, IPropertyInfo pInfo, boolean isRO);

	/**
	 * A property proposed with the help text of the id property.
	 */
	void insertAsPropertyWithIDInfo(String qmlName, String groupPrefix, boolean isGrouped, boolean inCode, TypeMatch tm,
			Relevance relevance, boolean isRO);

	void insertAsSignal(String qmlName, String qmlFunctionName, List<? extends IParameterInfo> parameters, boolean inCode,
			Relevance relevance, ISignalInfo sInfo);
}
