/*
 * Describes one stock as parsed from XML and stored as a row in stocks_table; it exposes only
 * getters, so its values come from parsing or from the database.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Склад")
@DatabaseTable(tableName = "stocks_table")
public class ComObject {

	@DatabaseField(columnName = "_id", generatedId = true)
	public int dbGoodId;

	public static final String _ID = "_id";
	public static final String TITLE = "title";
	public static final String RESPONSIBLE = "responsible";
	public static final String GUID = "guid";
	public static final String ZERO_GUID = "00000000-00000000-00000000-00000000-00000000";

	/**
	 * Every XML element here is optional: a missing code leaves 0 and missing text fields keep
	 * their empty-string defaults, but stockGUID stays null.
	 */
	@Element(name = "Код", required = false)
	@DatabaseField(columnName = "code")
	private int code;

	/**
	 * Unique in the table, so inserting a second stock with the same GUID fails in the database.
	 */
	@Element(name = "ГУИД", required = false)
	@DatabaseField(columnName = GUID, unique = true)
	private String stockGUID;

	@Element(name = "Наименование", required = false)
	@DatabaseField(columnName = TITLE)
	private String title = "";

	@Element(name = "Ответственный", required = false)
	@DatabaseField(columnName = RESPONSIBLE)
	private String responsible = "";

	@Element(name = "Комментарий", required = false)
	@DatabaseField(columnName = "comment")
	private String comment = "";

	// -----------------------------------------------------------------//
	// ------------------------- GETTERS -------------------------------//
	// -----------------------------------------------------------------//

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
