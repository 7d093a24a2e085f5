package com.talrero.ccs.common.definition;

/**
 * Represents the <credentials> element of an endpoint
 * definition.  The password itself is kept in the password
 * manager under the handle.
 */
public class EndpointCredentials {
    private String user;
    /**
     * Only the handle is held here; the password itself is never a field of this class.
     */
    private String passwordHandle;

    public String getUser() {
        return user;
    }

    public String getPasswordHandle() {
        return passwordHandle;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPasswordHandle(String passwordHandle) {
        this.passwordHandle = passwordHandle;
    }
}
