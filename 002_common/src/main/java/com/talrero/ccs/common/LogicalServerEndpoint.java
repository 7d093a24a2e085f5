/*
 * Holds one endpoint of a logical server. It carries the IDs linking it to that server, an
 * endpoint reference and an assignment, plus port, protocol, user, path and container, and a
 * direction that is INBOUND or OUTBOUND. The password is kept only as bytes sealed by
 * SealedObjectUtility and is unsealed on each read. Setters raise dirty when an already-set value
 * changes; -1 means unset for port and the reference ID, and null means unset for the strings.
 * clone keeps every ID, while cloneForCopy zeroes id and logicalServerID but keeps the reference
 * and assignment IDs.
 */
package com.talrero.ccs.common;

import com.talrero.optimize.util.SealedObjectUtility;

/**
 * Represents an endpoint that is part of a logical server.
 */
public class LogicalServerEndpoint {

    /**
     * The no-argument constructor leaves direction at 0, which is neither constant, so isInbound
     * and isOutbound both return false.
     */
    public static final int INBOUND = 1;
    public static final int OUTBOUND = 2;

    /**
     * Package-private with default 0, so code in the same package can set them without the
     * setters.
     */
    long id, logicalServerID, assignmentID;
    /**
     * The -1 default lets the setter tell a first assignment from a change.
     */
    long endpointReferenceID = -1;
    long port = -1;
    private String name, type, protocol, user, path, container;
    private byte password[];
    private int direction;
    private boolean dirty = false;
    private long created, updated;

    public LogicalServerEndpoint() {
    }

    public LogicalServerEndpoint(String name, String type, int direction) {
        this.name = name;
        this.type = type;
        this.direction = direction;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public long getLogicalServerID() {
        return logicalServerID;
    }

    public void setLogicalServerID(long logicalServerID) {
        this.logicalServerID = logicalServerID;
    }

    public long getAssignmentID() {
        return assignmentID;
    }

    public void setAssignmentID(long assignmentID) {
        this.assignmentID = assignmentID;
    }

    public long getEndpointReferenceID() {
        return endpointReferenceID;
    }

    public void setEndpointReferenceID(long endpointReferenceID) {
        // Going from -1 to 5 stays clean. Going from 5 to 7 marks dirty, and setting 5 again
        // leaves the flag as it was.
        if (this.endpointReferenceID != -1 && this.endpointReferenceID != endpointReferenceID)
            dirty = true;
        this.endpointReferenceID = endpointReferenceID;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * The long field is boxed to Long on return, so the result is never null.
     */
    public Long getPort() {
        return port;
    }

    public void setPort(Long port) {
        // The Long argument is unboxed both here and in the assignment, so passing null throws
        // NullPointerException. Going from -1 to 80 stays clean; going from 80 to 8080 marks
        // dirty.
        if (this.port != -1 && this.port != port)
            dirty = true;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        if (this.protocol != null && !this.protocol.equals(protocol))
            dirty = true;
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (this.name != null && !this.name.equals(name))
            dirty = true;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (this.type != null && !this.type.equals(type))
            dirty = true;
        this.type = type;
    }

    public String getPassword() {
        // Unseals the stored bytes on each call; a null field gives null.
        return password != null ? SealedObjectUtility.unsealStringBytes(password) : null;
    }

    public void setPassword(String password) {
        // Unseals the stored bytes to compare them. Replacing a stored password with null marks
        // dirty, because equals(null) is false, and then clears the bytes.
        if (this.password != null && !SealedObjectUtility.unsealStringBytes(this.password).equals(password))
            dirty = true;
        this.password = password != null ? SealedObjectUtility.sealToBytes(password) : null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        if (this.path != null && !this.path.equals(path))
            dirty = true;
        this.path = path;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        if (this.container != null && !this.container.equals(container))
            dirty = true;
        this.container = container;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        if (this.user != null && !this.user.equals(user))
            dirty = true;
        this.user = user;
    }

    public boolean isInbound() {
        return direction == INBOUND;
    }

    public boolean isOutbound() {
        return direction == OUTBOUND;
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    public boolean isDirty() {
        return dirty;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Object clone() {

        LogicalServerEndpoint newObj = new LogicalServerEndpoint();

        newObj.id = id; // Must copy ID.
        newObj.logicalServerID = logicalServerID;
        newObj.endpointReferenceID = endpointReferenceID;
        newObj.assignmentID = assignmentID;
        newObj.name = name == null ? null : name;
        newObj.type = type == null ? null : type;
        newObj.port = port;
        newObj.protocol = protocol == null ? null : protocol;
        newObj.user = user == null ? null : user;
        // The sealed password byte array is shared by the original and the clone, not duplicated.
        newObj.password = password == null ? null : password;
        newObj.path = path == null ? null : path;
        newObj.container = container == null ? null : container;
        newObj.direction = direction;
        newObj.dirty = dirty;

        return newObj;
    }

    public Object cloneForCopy() {

        LogicalServerEndpoint newObj = new LogicalServerEndpoint();

        newObj.id = 0; // must be 0 for copy operations
        newObj.logicalServerID = 0; // must be 0 for copy operations
        // The reference and assignment IDs are kept, so the copy still points at the same
        // reference and assignment as the source.
        newObj.endpointReferenceID = endpointReferenceID;
        newObj.assignmentID = assignmentID;
        newObj.name = name == null ? null : name;
        newObj.type = type == null ? null : type;
        newObj.port = port;
        newObj.protocol = protocol == null ? null : protocol;
        newObj.user = user == null ? null : user;
        newObj.password = password == null ? null : password;
        newObj.path = path == null ? null : path;
        newObj.container = container == null ? null : container;
        newObj.direction = direction;
        newObj.dirty = dirty;

        return newObj;
    }

    public String toString() {
        // The password is left out of the text. Direction prints as its number, for example 1 for
        // INBOUND.
        return name + ":" + protocol + ":" + port + ":" + path + ":" + direction;
    }
}
