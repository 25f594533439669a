/*
 * Describes one trade point of a contragent, read from XML and stored in tradepoints_table with a
 * foreign link to its ContragentDetails. Name and address have placeholder defaults. getAddress
 * returns NULL_ADDRESS unchanged, so callers such as Visit can compare against it to tell that no
 * address was set.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;

@DatabaseTable(tableName = "tradepoints_table")
@Element(name = "Объект", required = false)
public class TradePoint {

    public final static String GUID = "tradepoint_guid";
    public final static String PARENT_CONTRAGENT = "parent_contragent";
    public final static String ID = "_id";
    public final static String ZERO_GUID = "00000000-0000-0000-0000-000000000000";
    public final static String NULL_ADDRESS = "Адрес не задан";

    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbPointId;

    /**
     * Unique: the database rejects a second trade point with the same guid.
     */
    @DatabaseField(columnName = GUID, unique = true)
    @Element(name = "ГУИД")
    private String guid = ZERO_GUID;
    @DatabaseField(columnName = "tradepoint_name")
    @Element(name = "Наименование")
    private String name = "Имя не задано";
    @DatabaseField(columnName = "address")
    @Element(name = "Адрес", required = false)
    private String address = NULL_ADDRESS;
    @DatabaseField(columnName = "tradepoint_code")
    @Element(name = "Код", required = false)
    public int code = 0;
    /**
     * Not read from XML, so only setParent sets it. foreignAutoRefresh loads the contragent row
     * whenever a trade point is read.
     */
    @DatabaseField(columnName = PARENT_CONTRAGENT, foreign = true, foreignAutoRefresh = true)
    public ContragentDetails contrDet;


    public String getGuid() {
        return guid;
    }

    /**
     * Splits on commas, drops each segment that contains the uppercase word "ОБЛАСТЬ", and joins
     * the rest with spaces. Segments keep their leading spaces and the result ends in a space: "A
     * ОБЛАСТЬ, B, C" gives " B  C ".
     */
    public String getAddress() {
        String result = address;
        if (!address.equals(NULL_ADDRESS)) {
            // drop the region part of the address
            String[] separated = address.split(",");
            result = "";
            for (String s : separated) {
                if (!s.contains("ОБЛАСТЬ")) {
                    result += s + " ";
                }

            }
        }

        return result;
    }

    @Override
    public String toString() {

        String s = "Name = " + name + " Code = " + code + " Guid = " + guid;

        return s;
    }

    public void setParent(ContragentDetails cd) {
        contrDet = cd;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }
}
