/*
 * Maps one route, a set of route points, both to an ORMLite table and to a Simple XML element, so
 * the same object can be filled by parsing and then saved. In XML the points sit under a wrapper
 * element, and from the database they come back as an eagerly loaded foreign collection. The
 * parent route group is not part of the XML, so only setParent sets it. The date of the whole
 * route is the date of its first point.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "routesets_table")
@Root(name = "Маршрут")
public class RouteSet {
    /**
     * Same value as the tableName in the annotation above, so the two must change together.
     */
    static final String TABLE_NAME = "routesets_table";

    public final static String ZERO_GUID = "00000000-00000000-00000000-00000000-00000000";


    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbRoutesetId;
    @DatabaseField(columnName = "routeset_guid")
    @Element(name = "ГУИД", required = false)
    private String routesetGuid = ZERO_GUID;
    @DatabaseField(columnName = "routeset_comment")
    @Element(name = "Комментарий", required = false)
    private String comment;
    @DatabaseField(columnName = "parent_group", foreign = true)
    private RouteGroup parentRouteGroup;
    @DatabaseField(columnName = "editable")
    private boolean editable = true;

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Eager loading fills the points when the route is read, so getRoutepointCount and
     * getRoutesetDateTime can read them straight away.
     */
    @ForeignCollectionField(eager = true)
    @ElementList(inline = true)
    @Path("Точки")
    private Collection<RoutePoint> rPoints;

    public void setrPoints(Collection<RoutePoint> rPoints) {
        this.rPoints = rPoints;
    }

    public String getRoutesetGuid() {
        return routesetGuid;
    }

    public int getRoutesetId() {
        return dbRoutesetId;
    }

    public int getRoutepointCount() {
        // A null collection counts as zero points rather than throwing.
        return (rPoints != null)? rPoints.size() : 0;
    }

    /**
     * Follows the collection's iteration order and returns the first point's date. It returns the
     * epoch, Date(0), when the list is null, empty or starts with a null entry.
     */
    public Date getRoutesetDateTime() {
        Date d;

        if(rPoints != null) {
            Object [] points = rPoints.toArray();
            if(points.length > 0 && points[0] != null) {
                d = ((RoutePoint) points[0]).getDate();
            } else d = new Date(0);
        } else d = new Date(0);

        return d;
    }

    public Collection<RoutePoint> getRoutePoints() {
        return rPoints;
    }

    public void setParent(RouteGroup pr) {
        parentRouteGroup = pr;
    }

    @Override
    public String toString(){
        String s = " RouteSetGuid:" + routesetGuid + "\nRoutepoints:" + rPoints + " parentRouteGroup: "+parentRouteGroup;
        return s;
    }
}
