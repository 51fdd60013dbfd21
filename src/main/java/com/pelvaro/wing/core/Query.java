/*
 * Holds conditions keyed by attribute name, each with a list of accepted strings, and keeps the
 * resources that satisfy every one of them. The conditions live in a LinkedHashMap, so they are
 * checked and printed in the order they were added. A Query with no conditions matches every
 * resource.
 */
package com.pelvaro.wing.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of conditions "attribute is one of these values"; a resource matches when it meets all.
 */
public class Query {

    /** attribute name -> String[] of accepted values, in the order added */
    private Map conditions = new LinkedHashMap();

    public Query() {
    }

    /** Adds a condition, replacing any earlier one on the same attribute. */
    public void addCondition(String attribute, String[] values) {
        conditions.put(attribute, values);
    }

    /** @return the values accepted for the attribute, or null when there is no condition on it */
    public String[] getValues(String attribute) {
        return (String[]) conditions.get(attribute);
    }

    /**
     * @return the resources meeting every condition; a condition is met when the String.valueOf
     * of some value of the attribute equals one of the condition's values
     */
    public Resource[] filter(Resource[] resources) {
        List kept = new ArrayList();
        for (int i = 0; i < resources.length; i++) {
            if (matches(resources[i])) kept.add(resources[i]);
        }
        // Kept resources stay in input order, and an empty input gives an empty array.
        return (Resource[]) kept.toArray(new Resource[kept.size()]);
    }

    private boolean matches(Resource resource) {
        Iterator it = conditions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry condition = (Map.Entry) it.next();
            Object[] values = resource.getAttributeValues((String) condition.getKey());
            List accepted = Arrays.asList((String[]) condition.getValue());
            boolean met = false;
            // A missing attribute (null values) never meets a condition. Values are compared as
            // strings, so an attribute value of 5 meets a condition that accepts "5".
            for (int i = 0; !met && values != null && i < values.length; i++) {
                met = accepted.contains(String.valueOf(values[i]));
            }
            // One failed condition rejects the resource at once, and the conditions after it are
            // not checked.
            if (!met) return false;
        }
        return true;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Query{");
        Iterator it = conditions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry condition = (Map.Entry) it.next();
            // One condition on "a" with values x and y prints as "Query{a in [x, y]}".
            sb.append(condition.getKey()).append(" in ").append(Arrays.asList((String[]) condition.getValue()));
            if (it.hasNext()) sb.append(", ");
        }
        return sb.append('}').toString();
    }
}
