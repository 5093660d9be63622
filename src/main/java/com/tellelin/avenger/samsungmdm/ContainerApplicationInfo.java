/*
 * Holds an app's total size, name, version string and version code, as filled in by
 * Container.getApplicationInfo.
 */
package com.tellelin.avenger.samsungmdm;

public class ContainerApplicationInfo {
    public long size;
    public String name;
    public String version;
    public int versionCode;
}
