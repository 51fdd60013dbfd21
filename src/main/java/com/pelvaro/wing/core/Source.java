/*
 * Declares what every source offers the host: a name, password changes through an access token,
 * and resource lookup for a query in a context. Its lifecycle and component roles come from
 * Disposable and Component.
 */
package com.pelvaro.wing.core;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.Component;
import com.pelvaro.wing.Disposable;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.types.ChangePasswordResult;

/**
 * A provider of resources to the host, which also checks and changes users' passwords.
 */
public interface Source extends Disposable, Component {

    String getName();

    ChangePasswordResult changePassword(AccessToken token, String oldPassword, String newPassword) throws SourceIOException;

    QueryResult findResources(Query query, Context ctx) throws SourceIOException, AccessTokenException;
}
