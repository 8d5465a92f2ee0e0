/*
 * Tests whether a number's intValue is at least the argument: greaterthanorequal(3) accepts 3 and
 * 4 and rejects 2. A non-Number value causes a ClassCastException; evaluate() throws.
 */
package com.company.product.services.home.pql.core.expression;

class GreaterThanOrEqualPqlExpression extends AbstractPqlExpression {

    int arg1;

    public GreaterThanOrEqualPqlExpression(String[] parameters) {
        arg1 = Integer.valueOf(parameters[0]);
    }

    @Override
    public boolean evaluate() {
        throw new IllegalArgumentException("Not supported!");
    }

    @Override
    public boolean evaluate(Object value) {
        int number = ((Number) value).intValue();
        return number >= arg1;
    }

}
