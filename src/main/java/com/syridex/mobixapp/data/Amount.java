/*
 * Stores one quantity value per stock GUID for a good, read from XML and saved as a row that
 * points back to its owning SingleGood.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Количество")
@DatabaseTable(tableName = "amounts_table")
public class Amount {

	@DatabaseField(columnName = _ID, generatedId = true)
	public int dbGoodId;

	private static final String VALUE = "value";
	public static final String STOCK = "stock";
	public static final String PARENT = "parent";
	public static final String _ID = "_id";

	@Element(name = "Значение", required = false)
	@DatabaseField(columnName = VALUE)
	private double value = 0;

	@Element(name = "Склад", required = false)
	@DatabaseField(columnName = STOCK)
	private String stock_guid = "";

	/**
	 * Saved as the SingleGood's id in the parent column, and foreignAutoRefresh loads the whole
	 * SingleGood when the Amount is read. Call setSingleGood before inserting, or the column stays
	 * null.
	 */
	@DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
	private SingleGood singleGood = null;

	public double getValue() {
		return value;
	}

	public String getStock_guid() {
		return stock_guid;
	}

	public void setSingleGood(SingleGood singleGood) {
		this.singleGood = singleGood;
	}

}
