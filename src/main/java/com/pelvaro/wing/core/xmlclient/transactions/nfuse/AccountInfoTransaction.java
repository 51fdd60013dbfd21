/*
 * Sends each requested account name as an account-name element. After Transact it exposes a map
 * from the name echoed in the reply to an AccountInformation, and a list of the names reported as
 * failures. Both results stay null until a successful Transact, and each call rebuilds them.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;
import com.pelvaro.wing.core.xmlclient.types.AccountInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Looks up accounts by name, with or without a domain, and reads their SIDs, keeping the names
 * the service could not resolve.
 */
public class AccountInfoTransaction extends XmlTransaction
{
    private Collection users;
    private Map accounts;
    private List failures;

    /** The token may be null: the request is then sent without credentials. */
    public AccountInfoTransaction(IOConfig io, MPSService service, AccessToken token, Collection users)
    {
        super(io, service.getConnectionConfig(), "AccountInfo");
        setAccessToken(token);
        this.users = users;
    }

    protected void writeRequest(Element root)
    {
        // A null collection sends no names. Each entry is written through toString, and null
        // entries are skipped.
        addTexts(root, "account-name", users == null ? null : users.toArray());
    }

    protected void readReply(Element reply)
    {
        accounts = new HashMap();
        List list = children(reply, "account");
        for (int i = 0; i < list.size(); i++)
        {
            Element a = (Element) list.get(i);
            // Group SIDs keep document order; an account with none gets an empty array, not null.
            String[] groups = (String[]) texts(a, "group-sid").toArray(new String[0]);
            // Keyed by the reply's name attribute. Two accounts with the same name keep only the
            // last, and one with no name attribute is stored under a null key.
            accounts.put(attr(a, "name"), new AccountInformation(attr(a, "user"), attr(a, "domain"),
                                                                 attr(a, "user-sid"), groups));
        }
        failures = new ArrayList();
        list = children(reply, "failure");
        for (int i = 0; i < list.size(); i++)
        {
            Element f = (Element) list.get(i);
            failures.add(new Object[] { attr(f, "name"), attr(f, "domain"), attr(f, "account"),
                                        attr(f, "reason") });
        }
    }

    /** Requested name to AccountInformation, for each name the service resolved. */
    public Map getFullAccountInfoMap()
    {
        return accounts;
    }

    /** One Object[]{name, domain, account, reason} for each name the service could not resolve. */
    public List getLookupFailures()
    {
        return failures;
    }
}
