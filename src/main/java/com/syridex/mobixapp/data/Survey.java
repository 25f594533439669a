/*
 * Holds one questionnaire and its questions, mapped to survey_table and to XML, with the questions
 * held as an eager foreign collection under a wrapper element. A survey starts as a template that
 * has not been sent. Those two flags live only in the database, so parsing leaves them at their
 * defaults and only setters change them. The date is kept as a number in the database and exposed
 * only as formatted text.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "survey_table")
@Root(name = "Анкета")
public class Survey {


    /**
     * Column names shared with the annotations below for the template flag, the date and the sent
     * state.
     */
    public final static String TEMPLATE = "template";
    public final static String DATE = "date";
    public final static String SENT_TO_SERVER = "sent_to_server";

    public final static String DATE_TEMPLATE = "dd.MM.yyyy";

    public final static String ZERO_GUID = "00000000-0000-0000-0000-000000000000";


    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbSurveyId;

    /**
     * No required=false: XML without a guid element fails to parse. A survey built in code keeps
     * ZERO_GUID unless setGuid is called.
     */
    @DatabaseField(columnName = "guid")
    @Element(name = "ГУИД")
    private String guid = ZERO_GUID;
    @DatabaseField(columnName = "contragent_guid")
    @Element(name = "Контрагент", required = false)
    private String contragentGuid = ZERO_GUID;
    /**
     * DATE_LONG stores the date as milliseconds since the epoch in a numeric column.
     */
    @DatabaseField(columnName = DATE, dataType = DataType.DATE_LONG, format = DATE_TEMPLATE)
    @Element(name = "Дата", required = false)
    private Date date;
    @DatabaseField(columnName = "title")
    @Element(name = "Наименование", required = false)
    private String title;
    @DatabaseField(columnName = SENT_TO_SERVER)
    private boolean sentToServer = false;
    @DatabaseField(columnName = TEMPLATE)
    private boolean template = true;
    @ForeignCollectionField(eager = true)
    @ElementList(inline = true, required = false)
    @Path("Вопросы")
    private Collection<Questionnaire> questionnaire;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Creates a new formatter on each call, because SimpleDateFormat objects are not thread-safe
     * to share. The output is day.month.year with two-digit day and month. A null date gives the
     * fixed placeholder text instead of throwing.
     */
    public String getDate() {
        DateFormat dateFormat = new SimpleDateFormat(DATE_TEMPLATE, Locale.ROOT);
        return (date != null) ? dateFormat.format(date) : "нет даты";
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getContragentGuid() {
        return contragentGuid;
    }

    public void setContragentGuid(String contragentGuid) {
        this.contragentGuid = contragentGuid;
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public Collection<Questionnaire> getQuestionnaire() {
        return questionnaire;
    }

    public void setQuestionnaire(Collection<Questionnaire> questionnaire) {
        this.questionnaire = questionnaire;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    /**
     * Returns only the title, which is null when the XML has none.
     */
    @Override
    public String toString() {
        return title;
    }
}
