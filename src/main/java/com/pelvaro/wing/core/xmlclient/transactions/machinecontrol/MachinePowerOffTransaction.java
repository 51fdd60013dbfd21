/*
 * Sends a MachinePowerOff request naming a machine and a desktop display name, both set through
 * setters before Transact. Completion shows only as Transact returning normally.
 */
package com.pelvaro.wing.core.xmlclient.transactions.machinecontrol;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import org.w3c.dom.Element;

/**
 * Asks the service to power off the machine behind a user's desktop.
 */
public class MachinePowerOffTransaction extends XmlTransaction
{
    private String machineName;
    private String desktopDisplayName;

    public MachinePowerOffTransaction(IOConfig io, AccessToken token, MPSService service)
    {
        // The connection is taken from the service once, at construction.
        super(io, service.getConnectionConfig(), "MachinePowerOff");
        setAccessToken(token);
    }

    public void setMachineName(String name)
    {
        machineName = name;
    }

    public void setDesktopDisplayName(String name)
    {
        desktopDisplayName = name;
    }

    protected void writeRequest(Element root)
    {
        // Each name is optional: one never set sends no element, so a request may carry either,
        // both or neither.
        addText(root, "machine-name", machineName);
        addText(root, "desktop-display-name", desktopDisplayName);
    }

    protected void readReply(Element reply)
    {
        // A success reply carries nothing.
    }
}
