/*
 * Top-level wrapper of a parsed client document; its single child element holds the
 * ContragentsGroup.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "КлиентыСети")
@DatabaseTable(tableName = ContragentsDataGroup.TABLE_NAME)
public class ContragentsDataGroup {

	/**
	 * Required, so parsing fails when the element is missing.
	 */
	@Element(name = "Контрагенты")
	private ContragentsGroup contragentsGroup;
	
	public ContragentsGroup getContragentsGroup() {
		return contragentsGroup;
	}
	
	static final String TABLE_NAME = "datagroup_table";
	
	
}
