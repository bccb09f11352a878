package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.landlord.LeasedResource;

import net.jini.id.Uuid;

public class StoreLeaseData implements LeasedResource, Comparable {

    private final Uuid id;
    private final Uuid storeID;
    private long expiration;

    /**
     * Expiration starts at 0 until setExpiration is called.
     */
    StoreLeaseData(Uuid id, Uuid storeID) {
        this.id = id;
        this.storeID = storeID;
    }

    /*
     * Inherit javadoc
     */
    public synchronized void setExpiration(long newExpiration) {
        this.expiration = newExpiration;
    }

    /*
     * Inherit javadoc
     */
    public synchronized long getExpiration() {
        return expiration;
    }

    /*
     * Inherit javadoc
     */
    public synchronized Uuid getCookie() {
        return id;
    }

    /*
     * Return the store id this lease is associated with.  A StoreLeaseData contains
     * two ids, cookie and storeID.  This differentiates the lease itself from the object
     * leased.
     */
    public synchronized Uuid getStoreID() {
        return storeID;
    }

    /**
     * Orders by expiration, so leases that expire sooner come first. Ties are broken by the
     * cookie's most and then least significant bits. Returns 0 only for the same object.
     */
    public int compareTo(Object obj) {
        StoreLeaseData sld = (StoreLeaseData)obj;
        if (this == sld)
            return 0;
        if (expiration < sld.expiration)
            return -1;
        if (expiration == sld.expiration) {
            long ourMSW = id.getMostSignificantBits();
            long theirMSW = sld.id.getMostSignificantBits();
            if (ourMSW < theirMSW)
                return -1;
            if (ourMSW == theirMSW) {
                long ourLSW = id.getLeastSignificantBits();
                long theirLSW = sld.id.getLeastSignificantBits();
                if (ourLSW < theirLSW)
                    return -1;
            }
        }
        return 1;
    }

}
