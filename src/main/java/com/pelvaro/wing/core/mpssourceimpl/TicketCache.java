package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.util.Cache;
import com.pelvaro.wing.util.MapCache;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** A per-user cache of ticket tags and their tickets, each with an expiry time. **/
public class TicketCache {
    
    private LinkedList ticketsAndTags = null;

    private TicketCache() {
        this.ticketsAndTags = new LinkedList();
    }
    
    /** Given a UserEnvironmentAdaptor, source name, and userIdentityToken, return the relevant TicketCache for that tuple. **/
    public static TicketCache getTicketCache(UserEnvironmentAdaptor userAdaptor, String sourceName, AccessToken userIdentityToken) {
        
        Map sessionState = null;
        
        try {
            sessionState = userAdaptor.getSessionState();
        } catch (Exception ex) {
            // no session state available
        }
        
        if (sessionState == null) return null;
        
        // For example, source "Farm1" gives the key "Citrix.MPSSource.Farm1.UserTicketCache".
        String key = new StringBuffer().append("Citrix.MPSSource.").append(sourceName).append(".").append("UserTicketCache").toString();
        Cache userTicketCache = null;
        
        // Locking the session map makes concurrent first calls share a single per-source map.
        synchronized (sessionState) {
            userTicketCache = (Cache)sessionState.get(key);
            
            if (userTicketCache == null) {
                // The per-source map is backed by a WeakHashMap.
                userTicketCache = new MapCache(new WeakHashMap());
                sessionState.put(key.intern(), userTicketCache);
            }
        }
        
        TicketCache ticketTagCache = null;
        
        // Locking the per-source map ensures there is one TicketCache per identity token.
        synchronized(userTicketCache){
            
            ticketTagCache = (TicketCache) userTicketCache.get(userIdentityToken, null );
            if( ticketTagCache == null ) {
                ticketTagCache = new TicketCache();
                userTicketCache.put(userIdentityToken, null, ticketTagCache);
            }
            
        }
        
        return ticketTagCache; 
        
    }
    
    /**
     * @return a list of String[] objects, newest first, in which the first String is
     * the ticket tag and the second is the ticket.
     **/
    public  synchronized List getTicketsAndTags() {
        
        // make sure that there aren't any expired tickets in the ticketsAndTags
        // linked list
        removeExpiredTickets();
        
        Iterator ticketIter = this.ticketsAndTags.iterator();
        LinkedList list = new LinkedList();

        while (ticketIter.hasNext()) {
            TicketStore ticketStore = (TicketStore) ticketIter.next();
            // addFirst reverses storage order, which puts the newest ticket first.
            list.addFirst(new String[]{ticketStore.ticketTag, ticketStore.ticket});
        }
        
        return list; 
    }
    
    /** Stores a ticket tag and its ticket, valid for the given number of seconds. **/
    public  synchronized void storeTicketAndTag(String ticketTag, String internalTicket, int validTimeSeconds) {
        removeExpiredTickets();
        // Expiry is in whole seconds. For example, now at 1000 s with validTimeSeconds 60 gives
        // 1060.
        long expirationTime = (System.currentTimeMillis() / 1000) + validTimeSeconds;
        
        TicketStore ticketStore = new TicketStore(ticketTag, internalTicket, expirationTime);
        
        this.ticketsAndTags.add(ticketStore);
        
    }
    
    /**
     * Callers must hold this object's lock. A ticket is still kept at exactly its expiry second
     * and removed only after it.
     */
    private void removeExpiredTickets() {
        long nowSeconds = (System.currentTimeMillis() / 1000);
        
        Iterator mapIter = this.ticketsAndTags.iterator();
        while (mapIter.hasNext()) {
           TicketStore ticketStore = (TicketStore)mapIter.next();
            if (nowSeconds > ticketStore.expiryTimeSec) {
                mapIter.remove();
            }
        }    
    }
    
}
