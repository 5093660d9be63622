// Stand-in for the Amazon policy SDK (device firmware): PolicyAttribute, one named value of a
// policy. Plain stand-in: it keeps what is set.
package com.amazon.policy;

public class PolicyAttribute {
    final String name;
    final Object value;

    private PolicyAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static PolicyAttribute newBoolAttribute(String name, boolean value) {
        return new PolicyAttribute(name, value);
    }

    public static PolicyAttribute newListAttribute(String name, java.util.Set<String> values) {
        return new PolicyAttribute(name, new java.util.TreeSet<String>(values));
    }
}
