/*
 * True inside an open time window: the start must be before and the end after the moment checked,
 * so a moment equal to either bound fails. evaluate() uses the current time, and evaluate(value)
 * needs a DateTime.
 */
package com.company.product.services.home.pql.core.expression;

import java.text.ParseException;

import org.joda.time.DateTime;

class OnSchedulePqlExpression extends AbstractPqlExpression {

    DateTime arg1;
    DateTime arg2;

    public OnSchedulePqlExpression(String[] parameters) throws ParseException {
        this.arg1 = DateTime.parse(parameters[0]);
        this.arg2 = DateTime.parse(parameters[1]);
    }

    @Override
    public boolean evaluate() {
        return arg1.isBeforeNow() && arg2.isAfterNow();
    }

    @Override
    public boolean evaluate(Object value) {
        DateTime now = (DateTime) value;
        return this.arg1.isBefore(now) && this.arg2.isAfter(now);
    }

}
