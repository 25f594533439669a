/*
 * Builds a Serializable snapshot of a route point for display. It copies names, guids, address,
 * time and comment into plain public strings. The values come either from the caller or from the
 * point's contragent details and trade point.
 */
package com.syridex.mobixapp.data;

import java.io.Serializable;
import java.text.DateFormat;

public class Visit implements Serializable {
    public String contragentName;
    public String contragentGuid;
    public String objectName;
    public String objectGuid;
    public String objectAddress;
    public String dateTime;
    public String comment;
    public String parentRouteSetId;
    public int routepointID;
    static DateFormat format = DateFormat.getInstance();


    /**
     * The caller supplies names, address and guids. parentRouteSetId is not set here and stays
     * null.
     */
    public Visit(RoutePoint rPoint, String contragentName, String objectName, String objectAddress, String contragentGuid, String objectGuid) {
        this.routepointID = rPoint.dbRoutePointId;
        this.contragentName = contragentName;
        this.objectName = objectName;
        this.objectAddress = objectAddress;
        this.dateTime = rPoint.getDateTime();
        this.comment = rPoint.getComment();
        this.contragentGuid = contragentGuid;
        this.objectGuid = objectGuid;
    }

    /**
     * Requires the point's contragent details and trade point to be non-null. The address shown is
     * the trade point's, or the contragent's when the trade point has none.
     */
    public Visit(RoutePoint rPoint) {
        this.routepointID = rPoint.dbRoutePointId;
        this.contragentName = rPoint.getContragentDetails().getName();
        this.objectName = rPoint.getTradePoint().getName();
        // The equality test works because TradePoint.getAddress returns NULL_ADDRESS unchanged.
        // Any other address comes back with its region segment removed.
        this.objectAddress = !rPoint.getTradePoint().getAddress().equals(TradePoint.NULL_ADDRESS)
                ? rPoint.getTradePoint().getAddress() : rPoint.getContragentDetails().getContragentAddress();
        this.dateTime = rPoint.getDateTime();
        this.comment = rPoint.getComment();
        this.objectGuid = rPoint.getTradePoint().getGuid();
        this.contragentGuid = rPoint.getContragentDetails().getContragentGuid();
        // Stored as text, so route set id 12 becomes "12".
        this.parentRouteSetId = Integer.toString(rPoint.getParentRoutesetId());
    }

    /**
     * Leaves out guids and ids.
     */
    @Override
    public String toString() {
        String s = "contragentName==" + contragentName +
                " objectName==" + objectName + " objectAddress==" +
                objectAddress + " dateTime==" + dateTime + " comment==" +
                comment;
        return s;
    }
}
