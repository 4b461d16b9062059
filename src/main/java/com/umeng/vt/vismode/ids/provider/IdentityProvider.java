/*
 * Looks up view ids by entry name in the given package through the context's Resources.
 */
package com.umeng.vt.vismode.ids.provider;

import android.content.Context;

/**
 * Resolves resource entry names of the app's package to their ids.
 */
public class IdentityProvider {

    private final String packageName;
    private final Context context;

    public IdentityProvider(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }

    /**
     * @return the id of the entry, 0 when the app has none of that name
     */
    public int getId(String entryName) {
        // Resources.getIdentifier returns 0 for an unknown name, which Pathfinder treats as no
        // match.
        return context.getResources().getIdentifier(entryName, "id", packageName);
    }
}
