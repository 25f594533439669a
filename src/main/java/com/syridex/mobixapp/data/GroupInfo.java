/*
 * Describes a contragent group by name, GUID and parent reference, all three required when it is
 * parsed as a nested element; toString prints them.
 */
package com.syridex.mobixapp.data;

import org.simpleframework.xml.Element;

public class GroupInfo {
	
	
	@Element(name = "Наименование")
	private String groupName;
	
	@Element(name = "ГУИД")
	private String guid;

	@Element(name = "Родитель")
	private String parentId;
	
	public String toString() {
		String str = "ГУИД = " + guid + " Родитель = " + parentId + " Наименование = " +groupName;
		return str;
	}
	
}
