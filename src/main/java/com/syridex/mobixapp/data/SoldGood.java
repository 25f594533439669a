/*
 * Holds one sold line of an order: goods id, amount, package count, price, title and goods guid.
 * It is stored in sold_good_table with a foreign key to its Order and is also mapped to an XML
 * element. As a Parcelable it can pass between Android components, and the parcel constructor
 * reads fields in exactly the order writeToParcel writes them. Barcode and parent do not cross a
 * parcel, so a rebuilt copy has both null.
 */
package com.syridex.mobixapp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "sold_good_table")
@Root(name = "Проданный_товар")
public class SoldGood implements Serializable, Parcelable {
    @DatabaseField(columnName = "_id", generatedId = true)
    private int dbSoldGoodId;
    @DatabaseField(columnName = "goodId")
    public int goodId;
    @DatabaseField(columnName = "amount")
    @Element(name = "Количество", required = false)
    public double amount;
    @DatabaseField(columnName = "amountPackages")
    @Element(name = "Количество_упаковок", required = false)
    public double amountPackages;
    @DatabaseField(columnName = "price")
    @Element(name = "Цена", required = false)
    private double price;
    @DatabaseField(columnName = "title")
    public String title;
    /**
     * This element has no required=false, so parsing XML that lacks the goods element fails.
     */
    @DatabaseField(columnName = "goodGUID")
    @Element(name = "Товар")
    private String goodGUID;
    /**
     * Exists only in XML and has no column, so a saved and reloaded row has a null barcode.
     */
    @Element(name = "Штрихкод", required = false)
    private String barcode;



    public final static String AMOUNT = "amount";
    public final static String PARENT = "parent";
    public final static String GOOD_GUID = "goodGUID";
    /**
     * foreignAutoRefresh makes reading a sold good also load its Order row, not just the Order's
     * id.
     */
    @DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
    private Order parent;

    public void setGoodGUID(String goodGUID) {
        this.goodGUID = goodGUID;
    }

    public void setAmountPackages(double amountPackages) {
        this.amountPackages = amountPackages;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Must read in the same order writeToParcel writes. A new field has to be added at the same
     * position in both methods.
     */
    protected SoldGood(Parcel in) {
        dbSoldGoodId = in.readInt();
        goodId = in.readInt();
        amount = in.readDouble();
        amountPackages = in.readDouble();
        price = in.readDouble();
        title = in.readString();
        goodGUID = in.readString();
    }

    public static final Creator<SoldGood> CREATOR = new Creator<SoldGood>() {
        @Override
        public SoldGood createFromParcel(Parcel in) {
            return new SoldGood(in);
        }

        @Override
        public SoldGood[] newArray(int size) {
            return new SoldGood[size];
        }
    };

    public Order getParent() {
        return parent;
    }

    public void setParent(Order parent) {
        this.parent = parent;
    }

    /**
     * The guid starts as SingleGood.ZERO_GUID, and setGoodGUID replaces it.
     */
    public SoldGood(int goodID, double amount, double pkgAmount, double price, String title) {
        this.goodId = goodID;
        this.amount = amount;
        this.amountPackages = pkgAmount;
        this.price = price;
        this.title = title;
        this.goodGUID = SingleGood.ZERO_GUID;
    }

    /**
     * No-argument constructor for ORMLite and Simple XML, which create instances by reflection.
     */
    public SoldGood() {
    }

    @Override
    public int describeContents() {
        // Zero: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(dbSoldGoodId);
        parcel.writeInt(goodId);
        parcel.writeDouble(amount);
        parcel.writeDouble(amountPackages);
        parcel.writeDouble(price);
        parcel.writeString(title);
        parcel.writeString(goodGUID);
    }

}
