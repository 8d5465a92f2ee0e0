/*
 * Strict comparison on a number's intValue: greaterthan(3) rejects 3 and accepts 4, and 3.9
 * truncates to 3 and fails. evaluate() throws, so only checkValue can use it.
 */
package com.company.product.services.home.pql.core.expression;

class GreaterThanPqlExpression extends AbstractPqlExpression {

    int arg1;

    public GreaterThanPqlExpression(String[] parameters) {
        arg1 = Integer.valueOf(parameters[0]);
    }

    @Override
    public boolean evaluate() {
        throw new IllegalArgumentException("Not supported!");
    }

    @Override
    public boolean evaluate(Object value) {
        int number = ((Number) value).intValue();
        return number > arg1;
    }

}
