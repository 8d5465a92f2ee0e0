/*
 * Tests whether a number's intValue is at most the argument: lesserthanorequal(3) accepts 3 and
 * rejects 4, while 3.9 truncates to 3 and passes. evaluate() throws.
 */
package com.company.product.services.home.pql.core.expression;

class LesserThanOrEqualPqlExpression extends AbstractPqlExpression {

    int arg1;

    public LesserThanOrEqualPqlExpression(String[] parameters) {
        arg1 = Integer.valueOf(parameters[0]);
    }

    @Override
    public boolean evaluate(Object value) {
        int number = ((Number) value).intValue();
        return number <= arg1;
    }

    @Override
    public boolean evaluate() {
        throw new IllegalArgumentException("Not supported!");
    }
}
