/*
 * Top-level "Заказы" XML wrapper that writes each order in ordersList as a sibling node, with no
 * enclosing list element.
 */
package com.syridex.mobixapp.data;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Заказы")
public class Orders {
    @ElementList(inline = true)
    private Collection<Order> ordersList;

    public Collection<Order> getOrdersList(){
        return ordersList;
    }

    public void setOrdersList(Collection<Order> orders){
        ordersList = orders;
    }
}
