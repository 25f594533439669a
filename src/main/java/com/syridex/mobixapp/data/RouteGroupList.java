/*
 * Top-level "Маршруты" XML node holding route groups as repeated inline elements; it is not a
 * database table.
 */
package com.syridex.mobixapp.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Маршруты")
public class RouteGroupList {
    @ElementList(inline = true, name = "Маршрут")
    public List<RouteGroup> routeGroups = new ArrayList<>();
}
