package com.brarovia.tad.tools.qml.core.internal.model.semantic;

import com.brarovia.tad.tools.qml.core.internal.model.MasterModel;
import com.brarovia.tad.tools.qml.core.model.ISimpleValue;
import com.brarovia.tad.tools.qml.core.model.IValueOwner;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTNumber;
import com.brarovia.tad.tools.qml.parser.ast.ASTOperation;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.internal.QMLParser;

/**
 * A literal value: a String for a string literal, a Double for a number, a Boolean for true or
 * false.
 */
public class SimpleValue extends Value implements ISimpleValue {

	private final Object value;

	SimpleValue(MasterModel model, IValueOwner owner, Object value) {
		super(model, owner);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The value of a literal expression, or null for any other expression.
	 */
	static Object getLiteral(ASTExpression expression) {
		if (expression instanceof ASTString) {
			return ASTString.decode(((ASTString) expression).getValue());
		}
		if (expression instanceof ASTNumber) {
			String number = ((ASTNumber) expression).getValue();
			try {
				if (number.startsWith("0x") || number.startsWith("0X")) { //$NON-NLS-1$ //$NON-NLS-2$
					return Double.valueOf(Long.parseLong(number.substring(2), 16));
				}
				return Double.valueOf(number);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (expression instanceof ASTOperation && expression.getType() == QMLParser.LITERAL) {
			String keyword = ((ASTOperation) expression).getOperator();
			if ("true".equals(keyword) || "false".equals(keyword)) { //$NON-NLS-1$ //$NON-NLS-2$
				return Boolean.valueOf(keyword);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
