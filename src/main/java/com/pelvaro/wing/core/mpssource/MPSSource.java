package com.pelvaro.wing.core.mpssource;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wing.AccessTokenValidity;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.core.Source;

import java.util.Collection;
import java.util.Map;

/**
 * A source backed by one farm: besides finding resources it checks credentials and looks up
 * account and identity information.
 */
public interface MPSSource extends Source {

    /** Checks a token, reporting password expiry too. */
    AccessTokenValidity checkAccessTokenWithExpiry(AccessToken token) throws SourceIOException;

    /** Returns requested account name -> account information for the given names. */
    Map getFullAccountInfo(Collection logonServers) throws SourceIOException;

    /** Checks a token and fills in its user and group SIDs. */
    AccessTokenValidity checkAccessTokenWithAccountInfo(SIDBasedToken token) throws SourceIOException;

    /** Fills in the token's user and group SIDs without checking a password. */
    void fillInUserIdentityInfo(SIDBasedToken identity) throws SourceIOException;
}
