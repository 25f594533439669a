/*
 * Holds a network's name and GUID, stored in networkinfo_table and read from a "Сеть" XML node;
 * both default to empty text when the XML omits them. Each row links back to its owning
 * ContragentDetails through a foreign column that XML does not fill, so that link is set with
 * setParent rather than by deserialization.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = NetworkInfo.TABLE_NAME)
@Root(name="Сеть")
public class NetworkInfo {
    static final String TABLE_NAME = "networkinfo_table";
    public static final String PARENT = "parent_contragent";
    public static final String _ID = "network_id";


    /**
     * Generated by ORMLite on insert; the column is named by the network_id constant rather than
     * "_id".
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    public int dbNetworkId;

    //This field is the foreign entity in the collection of the network entity.
    @DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
    public ContragentDetails parentContragent;

    public void setParent(ContragentDetails parent){
        parentContragent = parent;
    }

    public ContragentDetails getParentContragent(){
        return parentContragent;
    }

    @DatabaseField(columnName = "network_name")
    @Element(name="Наименование", required = false)
    public String networkName = "";

    @DatabaseField(columnName = "network_guid")
    @Element(name="ГУИД",required = false)
    public String networkGuid = "";

    /**
     * Produces two lines: name "North" and GUID "g1" give "NetworkName = North" followed by "
     * NetworkGuid = g1", with a leading space.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("NetworkName = ");
        builder.append(networkName);
        builder.append("\n");
        builder.append(" NetworkGuid = ");
        builder.append(networkGuid);

        return builder.toString();
    }

    public String getNetworkName(){
        return networkName;
    }

    public String getNetworkGuid(){
        return networkGuid;
    }
}
