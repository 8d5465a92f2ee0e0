/*
 * Wraps a lowercased copy of a value list whose first element may be include, except or all. The
 * constructor takes that keyword as the type and drops it; without one, the type is INCLUDE and
 * every element stays. contains then reports whether any given value is in the list, inverted for
 * EXCEPT and always true for ALL.
 */
package com.company.product.services.home.pql.core.expression;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class PqlList {

    public static enum TYPE {

        INCLUDE("include"),
        EXCEPT("except"),
        ALL("all");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public static TYPE fromValue(String v) {
            for (TYPE c : TYPE.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

        public static boolean contains(String v) {
            for (TYPE c : TYPE.values()) {
                if (c.value.equals(v)) {
                    return true;
                }
            }
            return false;
        }

    }

    private TYPE type;
    private List<String> list;

    public PqlList(List<String> listOfValues) {

        this.list = this.lowercase(listOfValues);

        // The list must hold at least one element; only this first one is checked for a keyword,
        // so a later "all" is an ordinary item.
        String value = list.get(0);

        try {
            this.type = TYPE.fromValue(value.toLowerCase());
            list.remove(0);
        } catch (IllegalArgumentException ex) {
            //no type keyword present, it has to be list of items
            this.type = TYPE.INCLUDE;
        }

    }

    public TYPE getType() {
        return this.type;
    }

    /**
     * ALL is never empty, while ["except"] leaves an EXCEPT list with no items, which counts as
     * empty.
     */
    public boolean isEmpty() {
        return !TYPE.ALL.equals(this.type) && this.list.isEmpty();
    }

    public boolean contains(String value) {
        // A null or empty string returns false before the type is checked, even for ALL.
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        List<String> values = new ArrayList<>();
        values.add(value);
        return this.contains(values);
    }

    public boolean contains(List<String> values) {

        if (CollectionUtils.isEmpty(values)) {
            return false;
        }

        // Both sides are lowercased, so matching ignores case.
        values = this.lowercase(values);

        boolean reverseFlag = false;
        boolean containFlag = false;

        // There is no INCLUDE case; it falls through to the loop with reverseFlag false.
        switch (this.getType()) {
            case ALL:
                return true;
            case EXCEPT:
                reverseFlag = true;
                break;
        }

        for (String value : values) {
            boolean result = this.list.contains(value);
            if (result) {
                containFlag = true;
                break;
            }
        }

        // Exclusive or of the two flags: for ["except","trial"], "pro" gives true and "trial"
        // gives false.
        return reverseFlag != containFlag;
    }

    @Override
    public String toString() {
        // Gives e.g. "EXCEPT [trial]", or just "ALL".
        return this.type.toString() + (TYPE.ALL.equals(this.type) ? "" : " " + this.list.toString());
    }

    private List<String> lowercase(List<String> list) {

        List<String> tmp = new LinkedList<>();

        for (String value : list) {
            tmp.add(value.toLowerCase());
        }

        return tmp;
    }

}
