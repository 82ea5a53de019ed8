/*
 * An immutable holder that AccountStore.getAccount builds from the single account row, with the
 * values in ACCOUNT_COLUMNS order; callers check for a null account, not an empty one.
 */
package com.synolix.tvstreamingpro.model;

/* The stored login: the portal (server) URL and the account's credentials. */
public class ServerAccount {

    private final String serverUrl, username, password;

    public ServerAccount(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
