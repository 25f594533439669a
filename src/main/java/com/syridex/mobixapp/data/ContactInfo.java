/*
 * One typed contact entry, such as an address or a phone, belonging to a contragent;
 * ContragentDetails reads its type to find the address.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Контакт")
@DatabaseTable(tableName = "contacts_table")
public class ContactInfo {
	
	public static final String TYPE_ADDRESS = "Адрес";
	public static final String TYPE_PHONE = "Телефон";
	
	public static final String PARENT = "parent_contragent";
	

	/**
	 * Required in XML and compared with TYPE_ADDRESS or TYPE_PHONE, so the text must match those
	 * constants exactly.
	 */
	@Element(name = "Тип")
	@DatabaseField(columnName = "contact_type")
	private String type;

	@Element(name = "Значение", required = false)
	@DatabaseField(columnName = "contact_value")
	private String value;

	
	@DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
	public ContragentDetails conragentDetails;

	
	
	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		String str = "contact_type = " + type +
				     "\n contact_value = "+ value;
		return str;
	}

	/**
	 * Must be set before the contact is inserted so that the owner's contactInfo collection finds
	 * it through parent_contragent.
	 */
	public void setParent(ContragentDetails details) {
		this.conragentDetails = details;
	}

}
