// Stand-in for the Amazon policy SDK (device firmware): Policy, a named set of attributes and
// actions. Plain stand-in: it keeps what is set.
package com.amazon.policy;

import java.util.ArrayList;
import java.util.List;

public class Policy {
    private final String name;
    final List<PolicyAttribute> attributes = new ArrayList<PolicyAttribute>();
    final List<PolicyMetadata> metadata = new ArrayList<PolicyMetadata>();

    private Policy(String name) {
        this.name = name;
    }

    public static Policy newPolicy(String name) {
        return new Policy(name);
    }

    public String getName() {
        return name;
    }

    public Policy addAttribute(PolicyAttribute attribute) {
        attributes.add(attribute);
        return this;
    }

    public Policy addMetadata(PolicyMetadata data) {
        metadata.add(data);
        return this;
    }
}
