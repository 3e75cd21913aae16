/*
 * Describes a chain of steps from a record to a value under an alias, where each step is a field
 * or a plain name. The step list is wrapped unmodifiable. Equality and hashing look only at the
 * steps, so paths with different aliases but equal steps compare equal.
 */
package com.salesforce.crm.datastore;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FieldPath {

    private final String alias;
    private final List<FieldPathElement> steps;

    FieldPath(String alias, FieldPathElement... steps) {
        this(alias, Arrays.asList(steps));
    }

    FieldPath(String alias, List<FieldPathElement> steps) {
        this.alias = alias;
        this.steps = Collections.unmodifiableList(steps);
    }

    /**
     * Builds a single-step path aliased by the field's column name.
     */
    FieldPath(SCField f) {
        this(f.getColumnName(), new FieldPathElement(f));
    }

    public String getAlias() {
        return alias;
    }

    public int size() {
        return steps.size();
    }

    public List<FieldPathElement> getPath() {
        return steps;
    }

    /**
     * Throws IndexOutOfBoundsException when the path has no steps.
     */
    public FieldPathElement getLastItem() {
        return steps.get(steps.size() - 1);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(64);
        b.append("FieldPath:");
        Joiner.on(",").appendTo(b, steps);
        return b.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((steps == null) ? 0 : steps.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FieldPath other = (FieldPath) obj;
        if (steps == null) {
            if (other.steps != null)
                return false;
        } else if (!steps.equals(other.steps))
            return false;
        return true;
    }
    
    /**
     * True when any field step has more than one entry in its references; name steps are skipped.
     */
    public boolean hasPolyFK() {
        for (FieldPathElement e : getPath()) {
            if (!e.isField()) continue;
            SCField f = e.getField();
            if (f.getReferences().size() > 1) {
                return true;
            }
        }
        return false;
    }
}
