/*
 * Negates the one subtree that follows it in the token list, e.g. ["not","false"] evaluates true;
 * the constructor consumes exactly that subtree.
 */
package com.company.product.services.home.pql.core.expression;

class NotPqlExpression extends AbstractPqlExpression {

    AbstractPqlExpression arg1;

    public NotPqlExpression() {
        arg1 = AbstractPqlExpression.createPqlExpression();
    }

    @Override
    public boolean evaluate() {
        return !arg1.evaluate();
    }

    @Override
    public boolean evaluate(Object value) {
        return !arg1.evaluate(value);
    }
}
