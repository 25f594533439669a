/*
 * Root XML wrapper for the warehouse list; inline=true puts each stock element directly under the
 * root, with no extra list element.
 */
package com.syridex.mobixapp.data;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Склады")
public class Stocks {
    @ElementList(inline=true)
    private Collection<Stock> stocksList;

    public Collection<Stock> getStocksList() {
        return stocksList;
    }
}
