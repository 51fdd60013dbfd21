/*
 * Describes a client device by its name and two addresses. getAddress returns the client-supplied
 * address only when the caller trusts it and it is non-null. Otherwise, including when trust is on
 * but no address was reported, it returns the connection address, which may itself be null.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.types.Address;

/** The client device of a request: its name, the address it connected from and the address it reported. */
public class DeviceInfo {

    private String clientName;
    private Address connectionAddress;
    private Address clientSuppliedAddress;

    public DeviceInfo(String clientName, Address connectionAddress, Address clientSuppliedAddress) {
        this.clientName = clientName;
        this.connectionAddress = connectionAddress;
        this.clientSuppliedAddress = clientSuppliedAddress;
    }

    public String getClientName() {
        return clientName;
    }

    /** @return the client-supplied address when trusted and known, else the connection address. */
    public Address getAddress(boolean trustClientSupplied) {
        if (trustClientSupplied && clientSuppliedAddress != null) {
            return clientSuppliedAddress;
        }
        return connectionAddress;
    }
}
