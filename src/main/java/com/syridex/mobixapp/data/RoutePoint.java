/*
 * Describes one planned stop of a route: the contragent and object it targets by GUID, a planned
 * date-time string, a visit flag and time, and a comment. ORMLite stores it in routepoints_table
 * with foreign links to its contragent, object and parent RouteSet. Simple XML reads it from a
 * "Точка" node. The date-time is kept as the text it arrived with and is parsed again on demand by
 * the getters, each falling back differently when the text does not parse.
 */
package com.syridex.mobixapp.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = RoutePoint.TABLE_NAME)
@Root(name = "Точка")
public class RoutePoint implements Serializable {

    /**
     * Shared by every instance for getDate and getDateStr; it uses the default locale and time
     * zone.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

    public static final String TABLE_NAME = "routepoints_table";
    public static final String CONTRAGENT = "contragent_link";//id of contragent.
    public static final String OBJECT_ID = "object_id";
    public static final String PARENT = "parent_routeset";
    public static final String DATE_TIME = "date_column";
    public static final String COMMENT = "comment";

    public static final String OBJECT = "object";

    // this is guid of contragent from which this point was taken (i.e. contragent's point)
    public static final String CONTRAGENT_GUID = "contragent_guid";

    //this means that this point was visited by agent
    public static final String VISITED = "visited";
    public static final int VISITED_TRUE = 1;

    public static final String _ID = "_id";

    /* Note: dbRoutePointId is set once, when routePoint is stored in db,
    and it is unique to this app, this field corresponds to "_id" column.
    The java field has a different name, so queries must use "_id". */
    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbRoutePointId;

    /**
     * Foreign without auto-refresh, so a point loaded from the database holds a ContragentDetails
     * with only its id filled in until that object is refreshed through its own DAO. tradePoint
     * behaves the same way.
     */
    @DatabaseField (columnName = CONTRAGENT,
            foreign = true)
    private ContragentDetails contragentDetails; //contragent of this point

    @DatabaseField (columnName = CONTRAGENT_GUID)
    @Element(name = "Контрагент")
    private String contragentGuid;

    public String getContragentGuid() {
        return contragentGuid;
    }

    public void setContragentGuid(String contragentGuid) {
        this.contragentGuid = contragentGuid;
    }

    public TradePoint getTradePoint() {
        return tradePoint;
    }

    public void setTradePoint(TradePoint tradePoint) {
        this.tradePoint = tradePoint;
    }

    @DatabaseField (columnName = OBJECT,
            foreign = true)
    private TradePoint tradePoint; // object of the point.

    /**
     * Required in XML, so deserializing a point node without "Объект" fails. The contragent and
     * date-time elements are also required, because their annotations keep the default.
     */
    @DatabaseField (columnName = OBJECT_ID)
    @Element(name = "Объект", required = true)
    private String objectGUID;//guid is string

    @DatabaseField (columnName = PARENT,
            foreign = true, 
            foreignAutoRefresh = true)
    public RouteSet parentRouteSet;

    //This field should store user inserted data.
    @DatabaseField(columnName = "comment")
    @Element( name = "Комментарий", required = false )
    private String comment = "";

    /**
     * VISITED_TRUE is the value 1 defined for this column; the field defaults to 0 when the XML
     * omits it.
     */
    @DatabaseField(columnName = VISITED)
    @Element(name = "Посещено", required = false)
    public int visited;

    @DatabaseField(columnName = DATE_TIME)
    @Element(name = "ДатаВремя")
    private String dateTime;

    @DatabaseField(columnName = "visited_time")
    @Element(name = "ПосещеноДата", required = false)
    public String visitedTime; // so here goes visited time, or NULL

    public void setObjectGUID(String string){
        objectGUID = string;
    }

    public String getObjectGUID(){
        return objectGUID;
    }

    /**
     * Drops the seconds, for example "05.03.2021 14:07:09" becomes "05.03.2021 14:07"; null or text
     * that does not match is returned as it is.
     */
    public String getDateTime() {
        if (dateTime == null)
            return null;
        String fromDBFormat = "dd.MM.yyyy HH:mm:ss";
        String toDBFormat = "dd.MM.yyyy HH:mm";
        try {
            SimpleDateFormat format = new SimpleDateFormat(fromDBFormat);
            Date dateObj = format.parse(dateTime);
            format = new SimpleDateFormat(toDBFormat, Locale.getDefault());
            return format.format(dateObj);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Tries the short "HH:mm" form first, then the full "dd.MM.yyyy HH:mm:ss" form, and returns
     * the current time when dateTime is null or neither form fits. For "05.03.2021 14:07:09" the
     * first parse reads hour 05 and fails at the dot, so the second parse succeeds. For "14:07"
     * the first parse succeeds and yields 14:07 on 1 January 1970 in the default time zone.
     */
    public Date getDateTimeParsed() {
        if (dateTime == null)
            return new Date();

        String serverTimeFormat = "HH:mm";
        String clientTimeFormat = "dd.MM.yyyy HH:mm:ss";
        try {
            SimpleDateFormat format = new SimpleDateFormat(serverTimeFormat, Locale.getDefault());
            Date dateObj = format.parse(dateTime);
            return dateObj;
        } catch (ParseException | IllegalArgumentException e) {
            Log.w("dataParse", "data doesn't satisty " + serverTimeFormat + " template");
            try {
                SimpleDateFormat format = new SimpleDateFormat(clientTimeFormat, Locale.getDefault());
                Date dateObj = format.parse(dateTime);
                return dateObj;
            } catch (ParseException | IllegalArgumentException e1) {
                Log.w("dataParse", "data doesn't satisty even " + clientTimeFormat + " template");
                e1.printStackTrace();
            }
        }
        return new Date();
    }

    public String getDateTimeWithoutParse(){
        return dateTime;
    }

    /**
     * Stores the visit moment as "dd.MM.yyyy HH:mm:ss" text in the default locale; a null date
     * clears it to null.
     */
    public void setVisitedTime(Date date){
        if (date != null) {
            String toDBFormat = "dd.MM.yyyy HH:mm:ss";
            SimpleDateFormat format = new SimpleDateFormat(toDBFormat, Locale.getDefault());
            visitedTime = format.format(date);
        } else
            visitedTime = null;
    }

    public ContragentDetails getContragentDetails() {
        return contragentDetails;
    }

    public void setContragentDetails(ContragentDetails contragentDetails) {
        this.contragentDetails = contragentDetails;
    }

    public void setParent (RouteSet route){
        parentRouteSet = route;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("dateTime=");
        builder.append(this.dateTime);
        builder.append(" Contragent=");
        builder.append(this.contragentGuid);
        builder.append(" objectGUID=");
        builder.append(this.objectGUID);

        return builder.toString();
    }

    /**
     * Reduces dateTime to its day part through the shared formatter, whose parse stops after the
     * year, so "05.03.2021 14:07:09" yields "05.03.2021". A null dateTime stays null, and
     * unparsable text is returned unchanged because getDate then gives null.
     */
    public String getDateStr(){
        // dateTime is a string, so it is parsed before formatting
        Date date = dateTime != null ? getDate() : null;
        return date != null ? formatter.format(date) : dateTime;
    }

    /**
     * Returns null when the text does not start with a day-first date. The parse call has no null
     * guard, so dateTime must be set before this is called directly.
     */
    public Date getDate() {
        Date date = null;
        try {
            date = formatter.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public String getComment() {
        return comment;
    }

    //Method used to get ID of the parent routeset entry in data base.
    public int getParentRoutesetId(){
        return parentRouteSet.getRoutesetId();
    }

    public String getParentRoutesetGuid(){
        return parentRouteSet.getRoutesetGuid();
    }

    public void setDateTime(String dateTime){
        this.dateTime = dateTime;
    }
}
