/*
 * A contract of a contragent, parsed from XML and stored in contracts_table, linked to its owner
 * through the parent_details column. Only the GUID, debt, name and date are read back through
 * getters, and toString prints the name, date and GUID.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Договор")
@DatabaseTable(tableName = "contracts_table")
public class ContractDetails {

	static final String PARENT = "parent_details";
	public static final String CONTRACT_GUID = "contract_guid";
	public static final String _ID = "_id";

	@DatabaseField(columnName = "_id", generatedId = true)
	public int dbContractId;

	@Element(name = "Код", required = false)
	@DatabaseField(columnName = "contract_code")
	private String contractCode;

	@Element(name = "Наименование", required = false)
	@DatabaseField(columnName = "contract_name")
	private String contractName;

	/**
	 * Required and unique: parsing fails if the element is missing, and the database rejects a
	 * second row with the same GUID.
	 */
	@Element(name = "ГУИД")
	@DatabaseField(columnName = CONTRACT_GUID, unique = true)
	private String guid;

	/**
	 * Kept as the text received, with no date parsing.
	 */
	@Element(name = "ДатаДоговора", required = false)
	@DatabaseField(columnName = "contract_date")
	private String contractDate;

	@Element(name = "Тип")
	@DatabaseField(columnName = "contract_type")
	private String type;

	@Element(name = "Валюта")
	@DatabaseField(columnName = "contract_currency")
	private String currency;

	@Element(name = "Организация")
	@DatabaseField(columnName = "contract_organization")
	private String organization;

	/**
	 * Required, as are type, currency and organization; the optional debt below falls back to 0
	 * when absent.
	 */
	@Element(name = "ВедениеВзаиморасчетов")
	@DatabaseField(columnName = "mutual_payments")
	private String mutual_payments;

	@Element(name = "ДолгДоговора", required = false)
	@DatabaseField(columnName = "debt_column")
	private double debt = 0;

	@DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
	public ContragentDetails parentDetails;

	public String getGuid() {
		return guid;
	}

	public double getDebt() {
		return debt;
	}

	public String toString() {
		String str = "Name = " + contractName + " Date = " + contractDate
				+ " Guid = " + guid;
		return str;
	}

	/**
	 * Must be called before insert so that the owner's contracts collection includes this row;
	 * foreignAutoRefresh reloads the owner when the contract is queried.
	 */
	public void setParent(ContragentDetails details) {
		this.parentDetails = details;
	}

	public String getName() {
		return contractName;
	}

	public String getDate() {
		return contractDate;
	}

}
