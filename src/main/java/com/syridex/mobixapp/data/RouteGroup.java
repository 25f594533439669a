/*
 * Groups the routes for one agent. It is stored in routegroup_table and read from a
 * "ВыгрузкаМаршрута" node holding an optional agent element and repeated route entries, which
 * ORMLite keeps as an eagerly loaded foreign collection of RouteSet rows.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = RouteGroup.TABLE_NAME)
@Root(name="ВыгрузкаМаршрута")
public class RouteGroup {
    static final String TABLE_NAME = "routegroup_table";

    @DatabaseField(columnName = "_id", generatedId = true)
    private int dbRoutegroupId;

    /**
     * foreignAutoCreate makes ORMLite insert the AgentInfo row when the group is created and that
     * object has no id yet. Auto-refresh fills it in when the group is loaded.
     */
    @DatabaseField(columnName = "agent_info",
            foreign = true,
            foreignAutoCreate = true,
            foreignAutoRefresh = true)
    @Element(name = "Агент", required = false)
    private AgentInfo agentInfo;

    //Makes xml deserialized items to be stored in sql db once they where
    //this collection is deserialized (serialized)
    @ForeignCollectionField(eager = true)
    @ElementList(inline = true, name = "Маршрут")
    private Collection<RouteSet> rSets;

    public Collection<RouteSet> getRouteSets(){
        return rSets;
    }

    public void setRouteSets(Collection<RouteSet> routesetCollection){
        rSets = routesetCollection;
    }

    public int getRoutegroupId(){
        return dbRoutegroupId;
    }

    public AgentInfo getAgentInfo(){
        return agentInfo;
    }

    public void setAgentInfo(AgentInfo aInfo){
        agentInfo = aInfo;
    }

    @Override
    public String toString(){
        // Relies on the toString of AgentInfo and of the collection; a null agent or collection
        // prints "null".
        return "AgentInfo: " + agentInfo + " \nRouteSets:\n" + rSets;
    }
}
