/*
 * Inclusive range test on a number's intValue: between(1,5) accepts 1 and 5 and rejects 6, and 5.9
 * truncates to 5 and passes. Only evaluate(Object) works; evaluate() throws.
 */
package com.company.product.services.home.pql.core.expression;

class BetweenPqlExpression extends AbstractPqlExpression {

    int arg1;
    int arg2;

    public BetweenPqlExpression(String[] parameters) {
        arg1 = Integer.valueOf(parameters[0]);
        arg2 = Integer.valueOf(parameters[1]);
    }

    @Override
    public boolean evaluate(Object value) {
        int number = ((Number) value).intValue();
        return number >= arg1 && number <= arg2;
    }

    @Override
    public boolean evaluate() {
        throw new IllegalArgumentException("Not supported!");
    }

}
