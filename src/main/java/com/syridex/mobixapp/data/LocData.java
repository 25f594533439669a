/*
 * Represents one captured location fix: latitude, longitude, accuracy, a time kept as formatted
 * text, a status and a comment. ORMLite annotations map it to rows of gps_table. Simple XML
 * annotations map it to a LocationElement node. The Parcelable methods pass part of it between
 * Android components. The timed constructors turn a millisecond timestamp into day-first text, so
 * stored and serialized times are strings rather than numbers.
 */
package com.syridex.mobixapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

//Table for geographical locations capturing.
@DatabaseTable(tableName = "gps_table")
@Root(name="LocationElement")
public class LocData implements Parcelable{
    /**
     * ORMLite assigns this on insert. In XML the Id element is optional, so an object read without
     * it keeps 0.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    @Element(name = "Id", required = false)
    public int id; // this is generated.
    public static final String EXTRA = "loc_extra";
    public static final String TIME = "Time";
    public static final String TYPE = "loc_type";

    public static final String TYPE_ORDER = "loc_type_order";
    public static final String TYPE_ROUTE_POINT = "loc_type_route_point";

    //importance of the loc point
    public static final int IMPORTANCE_DEFAULT = 0;
    public static final int IMPORTANCE_START_POINT = 1;
    public static final int IMPORTANCE_END_POINT = 2;
    public static final int IMPORTANCE_ROUTE_POINT = 3;
    public static final int IMPORTANCE_ORDER = 4;

    /**
     * Latitude and Longitude are required XML elements, unlike every other field in this class.
     */
    @DatabaseField (columnName = "Latitude")
    @Element(name="Latitude")
    public double latit = 0;

    @DatabaseField (columnName = "Longitude")
    @Element(name="Longitude")
    public double longit = 0;

    @DatabaseField (columnName = "Status")
    @Element(name="Status", required=false)
    private int status = 0;

    @DatabaseField (columnName = "Comment")
    @Element(name="Comment", required=false)
    private String comment = "";

    /**
     * Package-private and kept as formatted text, filled by the timed constructors or by setTime.
     */
    @DatabaseField (columnName = "Time")
    @Element(name="Time", required=false)
    String time;

    @DatabaseField (columnName = "Accuracy")
    @Element(name="Accuracy", required=false)
    float accur;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAccur(float accur){
        this.accur = accur;
    }

    public float getAccur(){
        return accur;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public LocData(){}

    /**
     * Each timed constructor builds a new SimpleDateFormat with the default locale and time zone.
     * For timeValue 0 on a device set to UTC, the stored time is "01.01.1970 00:00:00".
     */
    public LocData (double latit, double longit, long timeValue, float accur) {
        this.latit = latit;
        this.longit = longit;

        //set the time in appropriate string format, not in default long.
        Date date = new Date(timeValue);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        this.time = sdf.format(date);

        this.accur = accur;
    }

    public LocData (double latit, double longit, long timeValue, float accur, int status) {
        this.latit = latit;
        this.longit = longit;
        //set the time in appropriate string format, not in default long.
        Date date = new Date(timeValue);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        this.time = sdf.format(date);

        this.accur = accur;
        this.status = status;
    }

    /**
     * The shorter constructors leave status at 0 and comment empty.
     */
    public LocData (double latit, double longit, long timeValue, float accur, int status, String comment) {
        this.latit = latit;
        this.longit = longit;
        //set the time in appropriate string format, not in default long.
        Date date = new Date(timeValue);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        this.time = sdf.format(date);

        this.accur = accur;
        this.status = status;
        this.comment = comment;
    }

    public LocData(int id, Date fixTime, Date outTime,
                     String tag, double latitude, double longitude,
                     float accuracy) {
        this.id = id;
        this.latit = latitude;
        this.longit = longitude;
        this.accur = accuracy;
    }

    public LocData (Parcel in){
        readFromParcel(in);
    }

    public double getLatitude(){
        return latit;
    }

    public double getLongitude(){
        return longit;
    }

    //from Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only id, latitude, longitude and accuracy, in that order, and readFromParcel
        // reads them back in the same order. An object rebuilt from a Parcel therefore has a null
        // time, status 0 and an empty comment from the field defaults. Any added field must be
        // written and read at the same position on both sides.
        dest.writeInt(id);
        dest.writeDouble(latit);
        dest.writeDouble(longit);
        dest.writeFloat(accur);
    }

    private void readFromParcel(Parcel in){
        id = in.readInt();
        latit = in.readDouble();
        longit = in.readDouble();
        accur = in.readFloat();
    }

    /**
     * Android uses this to rebuild LocData objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<LocData> CREATOR
            = new Creator<LocData>() {
        public LocData createFromParcel(Parcel in) {
            return new LocData(in);
        }

        public LocData[] newArray(int size) {
            return new LocData[size];
        }
    };
}
