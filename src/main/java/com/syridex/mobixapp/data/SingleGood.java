/*
 * Describes one goods item or goods group as parsed from XML and stored in goods_table. Its prices
 * and amounts are eager foreign collections that sit under wrapper elements in XML. Items and
 * groups share one table: an entry names its parent through the good_parent string, and isGroup
 * tells the two kinds apart. withPrices is stored but has no XML element, so it changes only
 * through its setter.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "goods_table")
@Root(name = "Товар")
public class SingleGood {
    /**
     * Each constant equals a columnName used in the annotations below, so renaming a column means
     * changing both.
     */
    public final static String TITLE = "title";
    public final static String ARTICLE = "article";
    public final static String GUID = "guid";
    public final static String ISGROUP = "isGroup";
    public final static String PARENT = "good_parent";
    public final static String AMOUNT = "amount";
    public final static String _ID = "_id";
    public final static String WITH_PRICES = "with_prices";

    /**
     * SoldGood uses this value as the default goods guid for lines it builds.
     */
    public final static String ZERO_GUID = "00000000-00000000-00000000-00000000-00000000";

    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbGoodId;
    /**
     * Unique column: the database rejects a second row with the same guid.
     */
    @DatabaseField(columnName = "guid", unique = true)
    @Element(name = "ГУИД", required = false)
    private String guid;
    /**
     * Empty-string defaults here and on country, unit and good_parent make those getters return ""
     * instead of null when the XML omits the element.
     */
    @DatabaseField(columnName = "article")
    @Element(name = "Обозначение", required = false)
    private String article = "";
    @DatabaseField(columnName = "barcode")
    @Element(name = "Штрихкод", required = false)
    private String barcode;
    @DatabaseField(columnName = "code")
    @Element(name = "Код", required = false)
    private int code;
    /**
     * Numeric fields keep 0 when their element is absent.
     */
    @DatabaseField(columnName = "amount")
    @Element(name = "Количество", required = false)
    private double amount = 0;
    @DatabaseField(columnName = "title")
    @Element(name = "Наименование", required = false)
    private String title;
    @DatabaseField(columnName = "country")
    @Element(name = "Страна", required = false)
    private String country = "";
    @DatabaseField(columnName = "weight")
    @Element(name = "Вес", required = false)
    private double weight = 0;
    @DatabaseField(columnName = "unit")
    @Element(name = "ЕдИзмер", required = false)
    private String unit = "";
    @DatabaseField(columnName = "good_parent")
    @Element(name = "Родитель", required = false)
    private String good_parent = "";
    /**
     * Kept as the raw XML text; isGroup() turns it into a boolean.
     */
    @DatabaseField(columnName = "isGroup")
    @Element(name = "ЭтоГруппа", required = false)
    private String isGroup;
    @DatabaseField(columnName = "amount_in_package")
    @Element(name = "КолВУпак", required = false)
    private double amountInPackage = 0;
    @DatabaseField(columnName = "amount_packages")
    @Element(name = "ОстатокУпаковок", required = false)
    private double amountPackages = 0;
    @DatabaseField(columnName = "package_weight")
    @Element(name = "ВесУпаковки", required = false)
    private double package_weight = 0;
    /**
     * Has no XML annotation, so parsing always leaves it false.
     */
    @DatabaseField(columnName = "with_prices")
    private boolean withPrices = false;

    /**
     * required=false lets an item without a prices wrapper parse. The field then keeps its null
     * default until it is loaded from the database.
     */
    @ForeignCollectionField(eager = true)
    @ElementList(inline = true, required = false)
    @Path("Цены")
    private Collection<Price> prices;
    @ForeignCollectionField(eager = true)
    @ElementList(inline = true, required = false)
    @Path("Количества")
    private Collection<Amount> amounts;

    public String getGuid() {
        return guid;
    }

    public Collection<Amount> getAmounts() {
        return amounts;
    }

    public String getCountry() {
        return country;
    }

    public double getWeight() {
        return weight;
    }

    public String getUnit() {
        return unit;
    }

    public double getAmountInPackage() {
        return amountInPackage;
    }

    public double getAmountPackages() {
        return amountPackages;
    }

    public double getPackage_weight() {
        return package_weight;
    }

    public Collection<Price> getPrices() {
        return prices;
    }

    public boolean isWithPrices() {
        return withPrices;
    }

    public void setWithPrices(boolean withPrices) {
        this.withPrices = withPrices;
    }

    public String getArticle() {
        return article;
    }

    public double getAmount() {
        return amount;
    }

    public String getTitle() {
        return title;
    }

    public int getCode() {
        return code;
    }

    public String getParent() {
        return good_parent;
    }

    /**
     * Only the exact text "Да" marks a group. Null, a different letter case or any other text
     * gives false, so a missing element means an ordinary item.
     */
    public boolean isGroup() {
        return "Да".equals(isGroup);
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * Apart from withPrices, the package figures are the only fields with setters; every other
     * field changes only through XML or the database.
     */
    public void setAmountPackages(double amountPackages) {
        this.amountPackages = amountPackages;
    }

    public void setAmountInPackage(double amountInPackage) {
        this.amountInPackage = amountInPackage;
    }
}
