/*
 * Holds an optional group description and the contragents listed directly under the root element,
 * inline, with no wrapping list element around them.
 */
package com.syridex.mobixapp.data;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Контрагенты")
public class ContragentsGroup {

	@Element(name = "Группа", required = false)
	private GroupInfo groupInfo;

	@ElementList(inline = true)
	private List<ContragentDetails> contragents;

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public List<ContragentDetails> getContragents() {
		return contragents;
	}

}
