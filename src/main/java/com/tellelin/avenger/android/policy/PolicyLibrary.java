/*
 * Holds one policy library entry (a path, a sub-library flag and three numeric ids) and copies it
 * to and from an Android Bundle under fixed string keys. Equality and hashing use only the path
 * and the flag, so two entries that differ only in their ids count as the same element in a
 * HashSet or HashMap. A Bundle built by loadToBundle restores every field through loadFromBundle
 * because both methods use the same five keys.
 */
package com.tellelin.avenger.android.policy;

import android.os.Bundle;

import com.tellelin.avenger.android.util.BundleLoader;

public class PolicyLibrary implements BundleLoader {

    /**
     * container id.
     */
    private long containerId;

    /**
     * database id.
     */
    private long dbId;

    /**
     * entity db id.
     */
    private long entityDbId;

    /**
     * given path.
     */
    private String path;

    /**
     * is going to include sub-libraries or not.
     */
    private boolean includeSubLibraries;

    public long getContainerId() {
        return containerId;
    }

    public void setContainerId(long containerId) {
        this.containerId = containerId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public long getEntityDbId() {
        return entityDbId;
    }

    public void setEntityDbId(long entityDbId) {
        this.entityDbId = entityDbId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isIncludeSubLibraries() {
        return includeSubLibraries;
    }

    public void setIncludeSubLibraries(boolean includeSubLibraries) {
        this.includeSubLibraries = includeSubLibraries;
    }

    /**
     * The ids are ignored here, and a null path matches only another null path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PolicyLibrary)) {
            return false;
        }
        PolicyLibrary that = (PolicyLibrary) o;
        return (that.path == null ? this.path == null : that.path.equals(this.path))
                && that.includeSubLibraries == this.includeSubLibraries;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects share a hash; for a null path with
        // the flag true the result is 31 * 0 + 1 = 1.
        int result = path != null ? path.hashCode() : 0;
        return 31 * result + (includeSubLibraries ? 1 : 0);
    }

    @Override
    public void loadFromBundle(Bundle bundle) {
        // Keys missing from the bundle leave Bundle defaults: a null path, false for the flag and
        // 0 for each id.
        path = bundle.getString("path");
        includeSubLibraries = bundle
                .getBoolean("includeSubLibraries");
        containerId = bundle.getLong("containerId");
        dbId = bundle.getLong("dbId");
        entityDbId = bundle.getLong("entityDbId");
    }

    @Override
    public Bundle loadToBundle() {
        // These keys must stay identical to the ones read in loadFromBundle, or a round trip loses
        // fields.
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("includeSubLibraries",
                includeSubLibraries);
        bundle.putLong("containerId", containerId);
        bundle.putLong("dbId", dbId);
        bundle.putLong("entityDbId", entityDbId);
        return bundle;
    }

}
