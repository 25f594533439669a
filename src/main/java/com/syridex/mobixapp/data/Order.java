/*
 * Holds one sales order: warehouse, contragent and object references, a comment, a date, a
 * creation-time string and the goods sold. ORMLite maps it to order_table and loads the sold goods
 * eagerly as a foreign collection. Simple XML writes it as a "Заказ" node with those goods nested
 * under a "Проданные_товары" path. The sentToServer flag is persisted but carries no XML
 * annotation, so it stays in the local database only.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "order_table")
@Root(name="Заказ")
public class Order {
    //names of the column in the db
    public static final String CONTRAGENT_ID = "contragentId";
    public static final String SENT_TO_SERVER = "sentToServer";
    public static final String DATE = "date";
    public static final String TIME_CREATED = "timeCreated";

    /**
     * Day-first pattern used by getDate; for 5 March 2021 it yields "05.03.2021".
     */
    public static final String DATE_TEMPLATE = "dd.MM.yyyy";

    /**
     * Carries no annotation, so it is neither stored in order_table nor written to XML.
     */
    public int objectId;

    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbGoodId;

    @DatabaseField (columnName = "stockId")
    public int stockId;

    @DatabaseField(columnName = "stockGUID")
    @Element(name="Склад", required = false)
    private String stockGUID = "00000000-00000000-00000000-00000000-00000000";

    @DatabaseField(columnName = "comment")
    @Element(name="Комментарий")
    private String comment = "";

    @DatabaseField(columnName = "object")
    @Element(name="Объект")
    public String object = "";

    @DatabaseField(columnName = CONTRAGENT_ID)
    @Element(name="Контрагент", required=false)
    public String contragentGUID;

    @DatabaseField(columnName = SENT_TO_SERVER)
    private boolean sentToServer;

    @ElementList(inline = true, required = false)
    @Path("Проданные_товары")
    @ForeignCollectionField(eager = true)
    private Collection<SoldGood> soldGood;

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    /**
     * Persisted as a long millisecond value; in XML the element is optional.
     */
    @DatabaseField(columnName = DATE,
            dataType = DataType.DATE_LONG,
            format = DATE_TEMPLATE)
    @Element(name="Дата", required = false)
    private Date date;

    @DatabaseField(columnName = TIME_CREATED)
    @Element(name="ВремяСоздания", required = false)
    public String timeCreated;

    /**
     * Formats with Locale.ROOT rather than the device locale. The date must already be set, by
     * setDate or the full constructor, because formatting a null date throws.
     */
    public String getDate(){
        DateFormat df = new SimpleDateFormat(DATE_TEMPLATE, Locale.ROOT);
        return df.format(date);
    }

    public void setDate(Date date){
        this.date = date;
    }

    /**
     * dataCreated must be non-null, since calling toString on null throws NullPointerException.
     */
    public void setDateCreated(String dataCreated){
        this.timeCreated = dataCreated.toString();
    }

    public void setSoldGood(Collection<SoldGood> soldGoods){
        soldGood = soldGoods;
    }

    public void setStockGUID(String stockGUID) {
        this.stockGUID = stockGUID;
    }

    public String getStockGUID(){
        return stockGUID;
    }

    //Empty constructor is needed for ormlite.
    public Order(){
    }

    /**
     * month is zero-based as in Calendar, so day 5, month 2, year 2021 gives 5 March 2021. Hours,
     * minutes and seconds keep the values of the current moment from Calendar.getInstance. The
     * order starts with sentToServer false.
     */
    public Order(int stockParam,
            String contragentGUID,
            Collection<SoldGood> soldGoodsParam,
            String object,
            int day,
            int month,
            int year){

        this.contragentGUID = contragentGUID;
        this.object = object;
        this.stockId = stockParam;
        this.soldGood = soldGoodsParam;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        this.date = calendar.getTime();
        this.sentToServer = false;
    }


    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Collection<SoldGood> getSoldGood() {
        return soldGood;
    }
}
