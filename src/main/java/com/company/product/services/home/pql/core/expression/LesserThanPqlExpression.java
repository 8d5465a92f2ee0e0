/*
 * Strict comparison on a number's intValue: lesserthan(3) accepts 2 and rejects 3, and -0.5
 * truncates to 0 and passes. evaluate() throws.
 */
package com.company.product.services.home.pql.core.expression;

class LesserThanPqlExpression extends AbstractPqlExpression {

    int arg1;

    public LesserThanPqlExpression(String[] parameters) {
        arg1 = Integer.valueOf(parameters[0]);
    }

    @Override
    public boolean evaluate(Object value) {
        int number = ((Number) value).intValue();
        return number < arg1;
    }

    @Override
    public boolean evaluate() {
        throw new IllegalArgumentException("Not supported!");
    }
}
