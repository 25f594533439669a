/*
 * Holds one survey question: a number, a text and a reply. It is stored in questionnaire_table
 * under a parent Survey and read from a "Вопрос" node in which only the text is required.
 */
package com.syridex.mobixapp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName = "questionnaire_table")
@Root(name="Вопрос")
public class Questionnaire {
    //Names of columns in db
    public static final String PARENT = "parent";
    // Implements id for db storing.
    @DatabaseField(columnName = "_id", generatedId = true)
    public int dbQuestionId;

    @DatabaseField(columnName = PARENT, foreign = true, foreignAutoRefresh = true)
    private Survey parent;
    public Survey getParent(){ return parent; }
    public void setParent(Survey parent1){parent = parent1;}

    /**
     * No accessor exists, so the number is reached only through ORMLite and Simple XML.
     */
    @DatabaseField(columnName = "code")
    @Element(name="Номер", required = false)
    private int code;

    @DatabaseField(columnName = "text")
    @Element(name="Текст")
    private String text;
    public String getText(){return text;}

    @DatabaseField(columnName = "reply")
    @Element(name="Ответ", required = false)
    private String reply;
    public void setReply(String str){reply = str;}
    public String getReply(){return reply;}
}
