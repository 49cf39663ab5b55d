// Stand-in for Google Play services' Scope (Play services can't be had here): an OAuth scope name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }
}
