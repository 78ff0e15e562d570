package org.galteza.pdf2.xfa;

/**
 * <p>A compiled Scripting Object Model value expression.
 */
public abstract class SOMExpression {

	/**
	 * Evaluate the expression against the given context.
	 * @param arg the context to evaluate against
	 */
	public abstract Object evaluate(Object arg);
	
}
