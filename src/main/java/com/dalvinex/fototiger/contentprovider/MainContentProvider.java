/*
 * Supplies the inherited content provider with this app's database name and the authority under
 * which its content URIs resolve.
 */
package com.dalvinex.fototiger.contentprovider;

import com.dalvinex.fototiger.library.contentprovider.FotobounceContentProvider;

public class MainContentProvider extends FotobounceContentProvider {

    @Override
    protected String getDatabaseName() {
        return "fototiger";
    }

    @Override
    public String getAuthority() {
        return "com.dalvinex.fototiger.contentprovider";
    }
}
