/*
 * Maps one agent record both from XML, through Simple XML annotations whose element names come
 * from ContstantsXML, and to an ORMLite table, so a parsed instance can be stored directly.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name ="Агент")
@DatabaseTable(tableName = AgentInfo.TABLE_NAME)
public class AgentInfo {

    /**
     * Filled by the database on insert; it stays 0 on an object that was only parsed from XML.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbAgentId;

    static final String TABLE_NAME = "agents_table";


	
	@Element(name = ContstantsXML.AGENTINFO_GUID)
	@DatabaseField(columnName= "agent_guid", unique = true)
	private String agentGuid;

	@Element(name = ContstantsXML.AGENTINFO_NAME)
	@DatabaseField(columnName= "agent_name")
	private String agentName;
	
	public String getAgentGuid() {
		return agentGuid;
	}
	
	public String toString(){
		String str = "agentGUID = " + agentGuid + " agentName = " + agentName;
		return str;
	}
	
}
