/*
 * Holds one price of a good: a numeric value, a currency and a price type. It is stored in
 * prices_table and read from a "Цена" XML node in which every element is optional. Each row links
 * to its owning SingleGood through the parent column. That column is auto-refreshed on load, but
 * it must be set with setSingleGood because XML does not fill it.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "prices_table")
@Root(name = "Цена")
public class Price {
    //Names of columns in db
    public static final String PARENT = "parent";
    public static final String VALUE = "value";
    public static final String _ID = "_id";

    // Implements id for db storing.
    @DatabaseField(columnName = _ID, generatedId = true)
    public int dbGoodId;

    @DatabaseField(columnName = "value")
    @Element(name = "Значение", required = false)
    private double value = 0;
    public double getValue() {
        return value;
    }

    @DatabaseField(columnName = "currency")
    @Element(name = "Валюта", required = false)
    private String currency;
    public String getCurrency() {
        return currency;
    }

    @DatabaseField(columnName = "price_type")
    @Element(name = "ТипЦены", required = false)
    private String priceType = "";
    public String getPriceType() {
        return priceType;
    }

    //foreignAutoRefresh - means to cascadly get SingleGood from prices' call.
    @DatabaseField (columnName = PARENT, foreign = true, foreignAutoRefresh = true)
    private SingleGood singleGood = null;
    public SingleGood getSingleGood(){
        return singleGood;
    }
    public void setSingleGood(SingleGood parent){
        singleGood = parent;
    }

    //Method returns string info about this price
    public String priceToString(){
        // Joins type, value and currency with spaces. Currency has no default, so type "retail",
        // value 12.5 and no currency give "retail 12.5 null".
        return priceType + " " + value + " " + currency;
    }
}
