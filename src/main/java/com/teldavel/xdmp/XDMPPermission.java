/*
 * Pairs a capability code with a role name; toString() spells the code as READ, INSERT, UPDATE or
 * EXECUTE.
 */
package com.teldavel.xdmp;

public class XDMPPermission {

    public static final int READ = 3;
    public static final int INSERT = 2;
    public static final int UPDATE = 4;
    static final int EXECUTE = 1;
    private int capability = 0;
    private String role = null;

    public XDMPPermission (int capability, String role) {
	this.capability = capability;
	this.role = role;
    }
    
    public String getRole() {
	return role;
    }

    public int getCapability() {
	return capability;
    }

    /**
     * A capability outside 1 to 4 prints as ???, and a null role prints as null.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer(super.toString());
	buf.append("[");
	switch (capability) {
	case READ: buf.append("READ"); break;
	case INSERT: buf.append("INSERT"); break;
	case UPDATE: buf.append("UPDATE"); break;
	case EXECUTE: buf.append("EXECUTE"); break;
	default: buf.append("???");
	}
	buf.append(" ");
	buf.append(role);
	buf.append("]");
	return buf.toString();
    }

}
