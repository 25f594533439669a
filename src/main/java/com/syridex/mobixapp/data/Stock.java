/*
 * Holds one warehouse entry from the XML list and stores it in stocks_table, with the guid as a
 * unique column. Text fields default to empty strings, so their getters return "" rather than null
 * when the XML omits them.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "stocks_table")
@Root(name = "Склад")
public class Stock {
    /**
     * These constants match the columnName values in the annotations below.
     */
    public final static String TITLE = "title";
    public final static String GUID = "guid";
    public final static String RESPONSIBLE = "responsible";
    public final static String _ID = "_id";

    public final static String ZERO_GUID = "00000000-00000000-00000000-00000000-00000000";

    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbGoodId;
    /**
     * Unique: the database rejects a duplicate guid. With no default, the guid stays null when the
     * XML has no guid element.
     */
    @DatabaseField(columnName = "guid", unique = true)
    @Element(name = "ГУИД", required = false)
    private String stockGUID;
    @DatabaseField(columnName = "title")
    @Element(name = "Наименование", required = false)
    private String title = "";
    @DatabaseField(columnName = "responsible")
    @Element(name = "Ответственный", required = false)
    private String responsible = "";
    @DatabaseField(columnName = "comment")
    @Element(name = "Комментарий", required = false)
    private String comment = "";
    /**
     * Stays 0 when the element is missing.
     */
    @DatabaseField(columnName = "code")
    @Element(name = "Код", required = false)
    private int code;

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getComment() {
        return comment;
    }

    public String getStockGUID() {
        return stockGUID;
    }

}
