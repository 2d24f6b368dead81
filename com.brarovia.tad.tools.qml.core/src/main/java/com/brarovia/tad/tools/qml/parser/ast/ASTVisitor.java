package com.brarovia.tad.tools.qml.parser.ast;

/**
 * Visitor of the AST. accept calls visit on the receiver first, then, for CONTINUE, walks the
 * children and extras in source order, and calls leave after them. SKIP leaves out the children
 * but goes on with the siblings; ABORT ends the whole walk, without further visit or leave calls.
 */
public interface ASTVisitor {

	enum State {
		CONTINUE, SKIP, ABORT
	}

	State visit(ASTQML element);

	State visit(ASTList<?> element);

	State visit(ASTError element);

	State visit(ASTComment element);

	State visit(ASTQMLImport element);

	State visit(ASTQMLVersion element);

	State visit(ASTQMLObject element);

	State visit(ASTQMLNamedValue element);

	State visit(ASTQMLProperty element);

	State visit(ASTQMLPropertyType element);

	State visit(ASTQMLSignal element);

	State visit(ASTQMLFunction element);

	State visit(ASTSimpleName element);

	State visit(ASTQualifiedName element);

	State visit(ASTString element);

	State visit(ASTNumber element);

	State visit(ASTArray element);

	State visit(ASTFieldAccess element);

	State visit(ASTMethodInvocation element);

	State visit(ASTAssignment element);

	State visit(ASTOperation element);

	State visit(ASTBlock element);

	State visit(ASTStatement element);

	State visit(ASTVarDeclarationFragment element);

	/**
	 * Called after the children of element were walked.
	 */
	State leave(ASTElement element);

	/**
	 * Visitor whose specific visit methods all go to visit(ASTElement), which continues.
	 * ASTQMLListType goes to visit(ASTQMLPropertyType); ASTExpressionStatement, ASTVarDeclaration
	 * and ASTBranch go to visit(ASTStatement).
	 */
	class Adapter implements ASTVisitor {

		public State visit(ASTElement element) {
			return State.CONTINUE;
		}

		@Override
		public State visit(ASTQML element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTList<?> element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTError element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTComment element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLImport element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLVersion element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLObject element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLNamedValue element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLProperty element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLPropertyType element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLSignal element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQMLFunction element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTSimpleName element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTQualifiedName element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTString element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTNumber element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTArray element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTFieldAccess element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTMethodInvocation element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTAssignment element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTOperation element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTBlock element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTStatement element) {
			return visit((ASTElement) element);
		}

		@Override
		public State visit(ASTVarDeclarationFragment element) {
			return visit((ASTElement) element);
		}

		@Override
		public State leave(ASTElement element) {
			return State.CONTINUE;
		}
	}
}
