/*
 * Parses QML text directly through QMLParser and checks the resulting AST: the element kinds and
 * character offsets of each construct in one full document, the error elements and error list
 * produced by unfinished input, and the order in which an ASTVisitor.Adapter is called back,
 * including how SKIP and ABORT end a walk. The helpers wrap a string in a parser context and cut
 * out of DOCUMENT the text an element spans.
 */
package com.brarovia.tad.tools.qml.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.MissingTokenException;
import org.junit.jupiter.api.Test;

import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTComment;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTError;
import com.brarovia.tad.tools.qml.parser.ast.ASTParserError;
import com.brarovia.tad.tools.qml.parser.ast.ASTQML;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLFunction;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLImport;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLProperty;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLSignal;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor;
import com.brarovia.tad.tools.qml.parser.ast.ASTVisitor.State;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

public class QMLParserTest {

	/**
	 * Holds one of each construct the first test checks: two import forms, a comment, an id,
	 * typed, list and alias properties, a signal, a function, a handler block, an array of objects
	 * and a nested default child.
	 */
	private static final String DOCUMENT = "import bb.cascades 1.2\n" //
			+ "import \"js/util.js\" as Util\n" //
			+ "// a page\n" //
			+ "Page {\n" //
			+ "    id: page\n" //
			+ "    property int count: 2\n" //
			+ "    property list<Container> boxes\n" //
			+ "    property alias label: title.text\n" //
			+ "    signal picked(string name, int index)\n" //
			+ "    function twice(x) { var y = x * 2; if (y > 3) { return y; } return Util.zero(); }\n" //
			+ "    onCreationCompleted: { count += twice(1) }\n" //
			+ "    actions: [ ActionItem { title: \"A\" }, ActionItem {} ]\n" //
			+ "    Container { Label { id: title; text: \"Hello\" } }\n" //
			+ "}\n";

	private static ASTQML parse(String text, List<ASTParserError> errors) {
		// The context supplies only the text and leaves the write-access check empty.
		return QMLParser.parse(new IQMLParserContext() {
			@Override
			public String getText() {
				return text;
			}

			@Override
			public void assertWriteAccess() {
			}
		}, errors);
	}

	private static String text(ASTElement element) {
		// The stop index serves as the exclusive end of substring, and this helper only works for
		// elements parsed from DOCUMENT.
		return DOCUMENT.substring(element.getStartCharIndex(), element.getStopCharIndex());
	}

	@Test
	public void parsesEachConstructWithItsOffsets() {
		List<ASTParserError> errors = new ArrayList<>();
		ASTQML qml = parse(DOCUMENT, errors);
		assertTrue(errors.isEmpty(), errors.toString());

		ASTQMLImport cascades = (ASTQMLImport) qml.getHeaderItems().get(0);
		assertEquals("bb.cascades", cascades.getPathAsString());
		assertEquals("1.2", text(cascades.getVersion()));
		ASTQMLImport util = (ASTQMLImport) qml.getHeaderItems().get(1);
		assertEquals("Util", util.getAs().getID());

		ASTQMLObject page = qml.getRootObject();
		assertEquals(DOCUMENT.indexOf("Page {"), page.getStartCharIndex());
		// The root ends just past the last closing brace, which shows the stop index is exclusive.
		assertEquals(DOCUMENT.lastIndexOf('}') + 1, page.getStopCharIndex());
		assertEquals("Page", page.getObjectID().getID());
		List<ASTQMLMember> members = new ArrayList<>();
		page.getMembers().forEach(members::add);
		// Nine members: id, count, boxes, label, picked, twice, the handler, actions and the
		// unnamed Container child, in source order.
		assertEquals(9, members.size());
		assertEquals("id: page", text(members.get(0)));
		assertEquals("property int count: 2", text(members.get(1)));
		assertEquals("list<Container>", text(((ASTQMLProperty) members.get(2)).getPropertyType()));
		assertEquals("title.text", text(((ASTQMLProperty) members.get(3)).getPropertyValue()));
		assertEquals("picked", ((ASTQMLSignal) members.get(4)).getName().getID());
		assertEquals("twice", ((ASTQMLFunction) members.get(5)).getName().getID());
		ASTQMLNamedValue handler = (ASTQMLNamedValue) members.get(6);
		assertEquals("{ count += twice(1) }", text(handler.getValue()));
		assertInstanceOf(ASTArray.class, ((ASTQMLNamedValue) members.get(7)).getValue());
		ASTQMLNamedValue child = (ASTQMLNamedValue) members.get(8);
		// An object written without a name becomes a named value flagged as default.
		assertTrue(child.isDefault());
		assertEquals("Container { Label { id: title; text: \"Hello\" } }", text(child.getValue()));

		int inHello = DOCUMENT.indexOf("Hello");
		// An offset inside the word Hello yields the string literal with its quotes, not the
		// enclosing Label or Container.
		ASTElement atHello = ASTUtils.getElementAtIndex(qml, inHello);
		assertEquals("\"Hello\"", text(atHello));
		// Comments are in the tree too, so an offset inside one finds an ASTComment of type
		// COMMENT.
		ASTElement atComment = ASTUtils.getElementAtIndex(qml, DOCUMENT.indexOf("a page"));
		assertInstanceOf(ASTComment.class, atComment);
		assertEquals(QMLParser.COMMENT, atComment.getType());
	}

	@Test
	public void incompleteInputGivesErrorsInTheTreeAndInTheList() {
		List<ASTParserError> errors = new ArrayList<>();
		// The array, the Container and the Page are each left open.
		String text = "Page {\n    Container {\n        width: [1, 2\n";
		ASTQML qml = parse(text, errors);
		assertFalse(errors.isEmpty());
		for (ASTParserError error : errors) {
			// Error offsets must stay inside the text even though it ends partway through a
			// construct.
			assertTrue(error.getStartOffset() >= 0 && error.getEndOffset() <= text.length(), error.toString());
		}
		List<ASTError> treeErrors = new ArrayList<>();
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTError element) {
				treeErrors.add(element);
				return State.CONTINUE;
			}
		});
		// The unclosed array gives a missing-token error expecting the right bracket, and the
		// unclosed objects give a recovery error whose message names the missing brace.
		assertTrue(treeErrors.stream().anyMatch(e -> e.getError() instanceof MissingTokenException
				&& ((MissingTokenException) e.getError()).expecting == QMLParser.RBRACK));
		assertTrue(treeErrors.stream().anyMatch(e -> e.getError() instanceof QMLParser.ErrorRecoveryException
				&& ((QMLParser.ErrorRecoveryException) e.getError()).msg.contains("the '}' is missing")));
		// Recovery still builds the Page with its Container as first member.
		assertEquals("Container", ((ASTQMLObject) ((ASTQMLNamedValue) qml.getRootObject().getMembers().get(0)).getValue()).getObjectID().getID());

		List<ASTError> callErrors = new ArrayList<>();
		// Passing null for the error list is accepted; an unfinished call argument list gives a
		// missing-token error expecting the right parenthesis.
		parse("Page { onClicked: foo(1, \n}", null).accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTError element) {
				callErrors.add(element);
				return State.CONTINUE;
			}
		});
		assertTrue(callErrors.stream().anyMatch(e -> e.getError() instanceof MissingTokenException
				&& ((MissingTokenException) e.getError()).expecting == QMLParser.RPAREN));
	}

	@Test
	public void visitorGoesInSourceOrderAndHonoursSkipAndAbort() {
		ASTQML qml = parse("A { B { x: 1 } C { y: 2 } }", null);
		List<String> trace = new ArrayList<>();
		qml.getRootObject().accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLObject element) {
				trace.add("visit " + element.getObjectID().getID());
				// SKIP on B keeps its x member from being visited, yet B is still left.
				return "B".equals(element.getObjectID().getID()) ? State.SKIP : State.CONTINUE;
			}

			@Override
			public State visit(ASTQMLNamedValue element) {
				// B and C are unnamed default members, so only named values such as y are traced.
				if (!element.isDefault()) {
					trace.add("visit " + element.getName().getID());
				}
				return State.CONTINUE;
			}

			@Override
			public State leave(ASTElement element) {
				if (element instanceof ASTQMLObject) {
					trace.add("leave " + ((ASTQMLObject) element).getObjectID().getID());
				}
				return State.CONTINUE;
			}
		});
		assertEquals(List.of("visit A", "visit B", "leave B", "visit C", "visit y", "leave C", "leave A"), trace);

		List<String> aborted = new ArrayList<>();
		qml.accept(new ASTVisitor.Adapter() {
			@Override
			public State visit(ASTQMLObject element) {
				aborted.add(element.getObjectID().getID());
				// ABORT on B ends the whole walk: C is never visited and no leave call is made,
				// not even for B or A.
				return "B".equals(element.getObjectID().getID()) ? State.ABORT : State.CONTINUE;
			}

			@Override
			public State leave(ASTElement element) {
				if (element instanceof ASTQMLObject) {
					aborted.add("leave");
				}
				return State.CONTINUE;
			}
		});
		assertEquals(List.of("A", "B"), aborted);
	}
}
