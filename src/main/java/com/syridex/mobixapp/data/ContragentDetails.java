/*
 * Models a contragent, the central record that owns contracts, trade points, contacts and
 * networks. Simple XML fills the scalar fields and the four child lists from nested elements.
 * ORMLite stores the scalars in contragents_table and, on reading, fills the four collections from
 * rows whose foreign column points back at this contragent. Children therefore need their parent
 * set before they are inserted, and the address lookup works on whichever collection is present.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Iterator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Контрагент")
@DatabaseTable(tableName = ContragentDetails.TABLE_NAME)
public class ContragentDetails {

	/**
	 * Optional XML elements keep the defaults shown when absent: code 0, a fixed placeholder name,
	 * debt 0 and an empty comment.
	 */
	@Element(name = "Код", required = false)
	@DatabaseField(columnName = "contragent_code")
	private int code = 0;

	@Element(name = "Наименование", required = false)
	@DatabaseField(columnName = NAME)
	private String contragentName = "Имя не задано";

	@Element(name = "Родитель", required = false)
	@DatabaseField(columnName = "parent_id")
	private String parentId;

	@Element(name = "Организация_УНП", required = false)
	@DatabaseField(columnName = UNP)
	private String unp;

	@Element(name = "Долг", required = false)
	@DatabaseField(columnName = DEBT)
	private double debt = 0;

	@Element(name = "Комментарий", required = false)
	@DatabaseField(columnName = "comment")
	private String comments = "";

	/**
	 * After XML parsing this holds the parsed list; after loading from the database ORMLite
	 * supplies a collection of contracts_table rows whose parent_details column matches this id,
	 * which relies on ContractDetails.setParent being called before insert.
	 */
	@ElementList(name = "Договоры", required = false)
	@ForeignCollectionField()
	private Collection<ContractDetails> contracts;

	@ElementList(name = "Объекты", required = false)
	@ForeignCollectionField()
	private Collection<TradePoint> tradingPoints;

	/**
	 * Rows in contacts_table link back through parent_contragent; the element is optional, so the
	 * field can be null after parsing.
	 */
	@ElementList(name = "Контакты", required = false)
	@ForeignCollectionField()
	private Collection<ContactInfo> contactInfo;
	
	@ElementList(name = "Сети", required = false)
	@ForeignCollectionField()
	private Collection<NetworkInfo> networkInfos;
	
	/**
	 * Generated on insert; the foreign columns in child tables store this value.
	 */
	@DatabaseField(generatedId = true, columnName = _ID)
	public int dbContragentId;

	public String getContragentGuid() {
		return contragentGuid;
	}

	public void setContragentGuid(String contragentGuid) {
		this.contragentGuid = contragentGuid;
	}

	/**
	 * Required in XML and unique in the table, so the same contragent parsed twice cannot be
	 * inserted as a second row.
	 */
	@Element(name = "ГУИД")
	@DatabaseField(columnName = CONTRAGENT_GUID, unique = true)
	private String contragentGuid = ZERO_GUID;

	public static final String CONTRAGENT_GUID = "contragent_guid";
	public static final String NAME = "contragent_name";
	public static final String UNP = "unp_column";
	public static final String DEBT = "debt_column";
	public static final String TABLE_NAME = "contragents_table";
	public static final String ZERO_GUID = "00000000-00000000-00000000-00000000-00000000";
	public static final String _ID = "_id";

	public ContragentDetails() {
	}

	public ContragentDetails(int id, String name, String address) {
		this.dbContragentId = id;
		this.contragentName = name;

	}
	
	
	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setDebt(double debt) {
		this.debt = debt;
	}
	
	public void setComments(String comments) {
		this.comments = comments;
	}
	
	public void setUnp(String unp) {
		this.unp = unp;
	}
	
	public Collection<ContactInfo> getContactInfo() {
		return contactInfo;
	}
	
	public Collection<NetworkInfo> getNetworkInfos() {
		return networkInfos;
	}
	
	public void setNetworkInfos(Collection<NetworkInfo> networkInfos) {
		this.networkInfos = networkInfos;
	}

	public void setContactInfo(Collection<ContactInfo> contactInfo) {
		this.contactInfo = contactInfo;
	}

	public String getName() {
		return contragentName;
	}

	public String getUnp() {
		return unp;
	}

	public double getDebt() {
		return debt;
	}

	public String getComments() {
		return comments;
	}

	public Collection<ContractDetails> getContracts() {
		return contracts;
	}

	public Collection<TradePoint> getTradePoints() {
		return tradingPoints;
	}

	/**
	 * Contracts and trade points are not printed; headings holds only their fixed titles.
	 */
	@Override
	public String toString() {
		String fields = "contragentName = " + contragentName
				+ ", contragentGuid = " + contragentGuid + ", parentId = "
				+ parentId + ", UNP = " + unp + ", Debt = " + debt;
		String contacts = ",\nContactInfo =\n" + contactInfo;
		String headings = "\nДоговоры =\n\nКонтракты =\n\n";

		return "\n" + "***********" + "\n" + fields + contacts + headings + "***********";
	}

	public String getObjects() {
		return "getObjects() - undefined";
	}

	public void setContragentName(String contragentName) {
		this.contragentName = contragentName;
	}

	/**
	 * Scans contacts in iteration order and returns the value of the first one typed TYPE_ADDRESS;
	 * for contacts [phone, address A, address B] it returns A. A null collection or no match gives
	 * the fixed fallback text. Each contact's type must be non-null, because equals is called on
	 * it.
	 */
	public String getContragentAddress() {
		if (this.getContactInfo() != null) {
			Iterator<ContactInfo> iterator = this.getContactInfo().iterator();
			while (iterator.hasNext()) {
				ContactInfo contact = iterator.next();
				if (contact.getType().equals(
						ContactInfo.TYPE_ADDRESS)) {
					return contact.getValue();
				}
			}
		}
		return "Нет адреса";
	}

}
