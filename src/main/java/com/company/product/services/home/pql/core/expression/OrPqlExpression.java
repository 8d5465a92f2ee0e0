/*
 * Disjunction node: both operands are always built and consume their tokens, but evaluation
 * short-circuits, so arg2 is not evaluated when arg1 is true.
 */
package com.company.product.services.home.pql.core.expression;

class OrPqlExpression extends AbstractPqlExpression {

    AbstractPqlExpression arg1;
    AbstractPqlExpression arg2;

    public OrPqlExpression() {
        this.arg1 = AbstractPqlExpression.createPqlExpression();
        this.arg2 = AbstractPqlExpression.createPqlExpression();
    }

    @Override
    public boolean evaluate() {
        return arg1.evaluate() || arg2.evaluate();
    }

    @Override
    public boolean evaluate(Object value) {
        return arg1.evaluate(value) || arg2.evaluate(value);
    }
}
