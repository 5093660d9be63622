// Stand-in for the Samsung Knox SDK (device firmware): EnterpriseContainerObject.
// Plain stand-in: it keeps what is set and answers from it.
package com.sec.enterprise.knox;

public class EnterpriseContainerObject {
    private final int id;
    EnterpriseContainerObject(int id) { this.id = id; }
    public int getContainerId() { return id; }
}
