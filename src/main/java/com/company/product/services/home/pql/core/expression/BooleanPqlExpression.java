/*
 * Leaf for any token that is not an operator. evaluate() applies isTrue to the token;
 * evaluate(value) matches only a Boolean equal to that result, so "active" matches Boolean.TRUE
 * but never the String "true".
 */
package com.company.product.services.home.pql.core.expression;

class BooleanPqlExpression extends AbstractPqlExpression {

    String arg1; //token that is not an operator, evaluated with isTrue

    public BooleanPqlExpression(String value) {
        arg1 = value;
    }

    public String getValue() {
        return arg1;
    }

    @Override
    public boolean evaluate() {
        return AbstractPqlExpression.isTrue(arg1);
    }

    @Override
    public boolean evaluate(Object value) {
        return Boolean.valueOf(AbstractPqlExpression.isTrue(arg1)).equals(value);
    }

}
