/*
 * Wraps the list of goods parsed from XML; the elements are inline and optional, so the list can
 * be null when none are present.
 */
package com.syridex.mobixapp.data;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Товары")
public class Goods {

	@ElementList(inline = true, required = false )
	private Collection<SingleGood> goodsList;

	public Collection<SingleGood> getGoodsList() {
		return goodsList;
	}
	
}
