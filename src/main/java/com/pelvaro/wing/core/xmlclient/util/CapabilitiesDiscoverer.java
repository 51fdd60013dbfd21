/*
 * Asks an XML service for its optional capabilities at most once per service object. The first
 * call runs a Capabilities request with an empty body, turns the reply's capability names into
 * capability types, and stores that list on the service. Later calls return the stored list
 * without contacting the service.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Finds out once which optional requests an XML service supports, and keeps the answer on the
 * service.
 */
public class CapabilitiesDiscoverer
{
    private CapabilitiesDiscoverer()
    {
    }

    /**
     * Returns the service's capabilities (MPSServiceCapabilityType), asking the service when they
     * are not yet known. Throws WireException or TransactionStatusException when asking fails.
     */
    public static List discoverCapabilities(MPSService service, IOConfig io)
    {
        List known = service.getCapabilities();
        // Any non-null list counts as known, including an empty one, so a service that reported no
        // capabilities is not asked again.
        if (known != null)
        {
            return known;
        }
        // Declared final so the anonymous transaction's readReply can add to it.
        final List found = new ArrayList();
        new XmlTransaction(io, service.getConnectionConfig(), "Capabilities")
        {
            protected void writeRequest(Element root)
            {
                // The request has no elements of its own.
            }

            protected void readReply(Element reply)
            {
                List names = texts(reply, "capability");
                for (int i = 0; i < names.size(); i++)
                {
                    MPSServiceCapabilityType type =
                        MPSServiceCapabilityType.fromString((String) names.get(i));
                    // Names that fromString returns null for are dropped without notice.
                    if (type != null)
                    {
                        found.add(type);
                    }
                }
            }
        }.Transact();
        // The list is stored only after Transact returns normally. If Transact throws, nothing is
        // stored and the next call asks the service again.
        service.setCapabilities(found);
        return found;
    }
}
