/*
 * Conjunction node: the constructor builds the left operand and then the right from the shared
 * token list, and evaluation short-circuits, so arg2 is not evaluated when arg1 is false.
 */
package com.company.product.services.home.pql.core.expression;

/*
 * AND and OR take the next two expressions as operands.
 */
class AndPqlExpression extends AbstractPqlExpression {

    AbstractPqlExpression arg1;
    AbstractPqlExpression arg2;

    public AndPqlExpression() {
        arg1 = AbstractPqlExpression.createPqlExpression();
        arg2 = AbstractPqlExpression.createPqlExpression();
    }

    @Override
    public boolean evaluate() {
        return arg1.evaluate() && arg2.evaluate();
    }

    @Override
    public boolean evaluate(Object value) {
        return arg1.evaluate(value) && arg2.evaluate(value);
    }
}
