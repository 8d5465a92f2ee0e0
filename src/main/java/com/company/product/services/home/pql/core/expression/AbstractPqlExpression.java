/*
 * Builds and evaluates boolean expressions written as token lists in prefix order.
 * createPqlExpression() pops the first token from a shared static list and picks a node type by
 * its operator name, and the AND, OR and NOT constructors call it again to take their operands, so
 * tokens are consumed left to right, depth first; tokens left over after the root are ignored. For
 * instance checkValue(["and","greaterthan(5)","lesserthan(10)"], 7) builds And(>5, <10) and
 * returns true. Because the token list is static, check and checkValue hold one lock while
 * building and evaluating.
 */
package com.company.product.services.home.pql.core.expression;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPqlExpression {

    //Not thread safe, use lock before use!
    private static List<String> processingExpression = null;
    /**
     * Set only by the two-argument createPqlExpression, so a build through the one-argument form
     * sees the parameters stored by the last two-argument call.
     */
    private static Map<String, Object> processingParameters = null;

    private static final Object PROCESSING_LOCK = new Object();

    /**
     * Non-greedy, so it captures the text inside the first pair of parentheses, e.g. "1, 5" from
     * "between(1, 5)".
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("\\((.*?)\\)");

    public enum OPERATOR {

        AND("and"),
        OR("or"),
        NOT("not"),
        BETWEEN("between"),
        EQUAL("equal"),
        GREATER_THAN("greaterthan"),
        GREATER_THAN_OR_EQUAL("greaterthanorequal"),
        LESSER_THAN("lesserthan"),
        LESSER_THAN_OR_EQUAL("lesserthanorequal"),
        ON_SCHEDULE("onschedule");

        private final String value;

        OPERATOR(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * The IllegalArgumentException thrown for an unknown name is what makes
         * createPqlExpression treat the token as a boolean literal.
         */
        public static OPERATOR fromValue(String v) {
            for (OPERATOR c: OPERATOR.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

        public static boolean contains(String v) {
            for (OPERATOR c: OPERATOR.values()) {
                if (c.value.equals(v)) {
                    return true;
                }
            }
            return false;
        }

    }

    public abstract boolean evaluate();

    public abstract boolean evaluate(Object value);

    protected Object getParameterValue(String key) {
        return processingParameters.get(key);
    }

    protected List<String> getProcessingExpression() {
        return processingExpression;
    }

    /**
     * expression is not thread save, use {@link AbstractPqlExpression#check(List, Map)} or
     * {@link AbstractPqlExpression#checkValue(List, Object)} instead!
     */
    public static AbstractPqlExpression createPqlExpression(List<String> expression, Map<String, Object> parameters) {
        // lowercase copies into a new list, so popping tokens never alters the caller's list.
        processingExpression = lowercase(expression);
        processingParameters = parameters;
        return createPqlExpression();
    }

    /**
     * expression is not thread save, use {@link AbstractPqlExpression#checkValue(List, Object)} instead!
     */
    public static AbstractPqlExpression createPqlExpression(List<String> expression) {
        processingExpression = lowercase(expression);
        return createPqlExpression();
    }

    protected static AbstractPqlExpression createPqlExpression() {

        String value = null;
        AbstractPqlExpression result = null;

        // Only an empty list at the top level reaches the caller: when an operator's operand is
        // missing, this exception is caught by the enclosing call, so ["and","true"] becomes
        // BooleanPqlExpression("and"), which evaluates false.
        if (processingExpression.isEmpty()) {
            throw new IllegalArgumentException("Pql expression is not valid!");
        }

        value = processingExpression.get(0);

        processingExpression.remove(0);

        OPERATOR operator = null;

        try {

            String lowerCaseValue = value.toLowerCase();

            Matcher m = PARAMETER_PATTERN.matcher(lowerCaseValue);
            String[] operatorParams = null;

            if (m.find()) {
                String list = m.group(1);
                // Splits on commas with any surrounding whitespace, so "1 , 5" gives ["1","5"];
                // without parentheses operatorParams stays null, and the comparison constructors
                // need it non-null.
                operatorParams = list.split("\\s*,\\s*");
            }

            // Greedy removal of the parenthesised part leaves the operator name, e.g.
            // "between(1,5)" gives "between".
            String operatorName = lowerCaseValue.replaceAll("\\(.*\\)", "");

            operator = OPERATOR.fromValue(operatorName);

            switch (operator) {
                case AND:
                    result = new AndPqlExpression();
                    break;

                case OR:
                    result = new OrPqlExpression();
                    break;

                case NOT:
                    result = new NotPqlExpression();
                    break;

                case BETWEEN:
                    result = new BetweenPqlExpression(operatorParams);
                    break;

                case EQUAL:
                    result = new EqualPqlExpression(operatorParams);
                    break;

                case GREATER_THAN:
                    result = new GreaterThanPqlExpression(operatorParams);
                    break;

                case GREATER_THAN_OR_EQUAL:
                    result = new GreaterThanOrEqualPqlExpression(operatorParams);
                    break;

                case LESSER_THAN:
                    result = new LesserThanPqlExpression(operatorParams);
                    break;

                case LESSER_THAN_OR_EQUAL:
                    result = new LesserThanOrEqualPqlExpression(operatorParams);
                    break;

                case ON_SCHEDULE:
                    result = new OnSchedulePqlExpression(operatorParams);
                    break;

                default:
                    throw new RuntimeException("Not supported!");

            }

            return result;
        } catch (IllegalArgumentException ex) {
            // Any IllegalArgumentException lands here, including an unknown operator, a missing
            // operand deeper in the tree and a NumberFormatException from a non-numeric argument,
            // and the whole token then becomes a literal.
            return new BooleanPqlExpression(value);
        } catch (ParseException ex) {
            // Only the OnSchedulePqlExpression constructor declares ParseException; it is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }

    }

    private static List<String> lowercase(List<String> expression) {

        List<String> tmp = new LinkedList<>();

        for (String value : expression) {
            tmp.add(value.toLowerCase());
        }

        return tmp;
    }

    /**
     * Case-insensitive: "Enable", "TRUE" and "active" give true, and anything else, or null, gives
     * false.
     */
    public static boolean isTrue(String value) {

        if (value == null) {
            return false;
        }

        String val = value.toLowerCase();
        return ("enable".equals(val) || "true".equals(val) || "active".equals(val));
    }

    /**
     * This is thread safe implementation of {@link AbstractPqlExpression} to check if expression is met.
     */
    public static boolean check(List<String> expression, Map<String, Object> parameters) {

        // A null or empty expression counts as met without building anything.
        if (expression == null || expression.isEmpty()) {
            return true;
        }

        // Building and evaluating happen under the same lock, so another call through check or
        // checkValue cannot replace the static list or parameters in between.
        synchronized (PROCESSING_LOCK) {
            AbstractPqlExpression root = createPqlExpression(expression, parameters);
            return root.evaluate();
        }
    }

    public static boolean checkValue(List<String> expression, Object value) {

        if (expression == null || expression.isEmpty()) {
            return true;
        }

        synchronized (PROCESSING_LOCK) {
            AbstractPqlExpression root = createPqlExpression(expression);
            return root.evaluate(value);
        }
    }

}
