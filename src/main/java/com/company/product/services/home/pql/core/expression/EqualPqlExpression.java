/*
 * Compares String.valueOf(value) with the lowercased argument, so a value "Pro" never matches
 * equal(pro) and null matches only "null". evaluate() throws.
 */
package com.company.product.services.home.pql.core.expression;

class EqualPqlExpression extends AbstractPqlExpression {

    String arg1;

    public EqualPqlExpression(String[] parameters) {
        arg1 = parameters[0];
    }

    @Override
    public boolean evaluate() {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public boolean evaluate(Object value) {
        String tmp = String.valueOf(value);
        return this.arg1.equals(tmp);
    }

}
