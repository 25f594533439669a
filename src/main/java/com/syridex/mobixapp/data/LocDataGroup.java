package com.syridex.mobixapp.data;

import android.util.Log;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

//This class is used for serializing LocData to one XML for preparing for sending to server
@Root(name="LocDataGroup")
public class LocDataGroup {
    /**
     * Created on first use in toXmlString and reused after that.
     */
    Serializer ser = null;
    @ElementList(inline = true)
    @Path("Special")
    private Collection<LocData> locDataList = new ArrayList<LocData>();

    public void setLocDataList(Collection<LocData> list){

        locDataList = list;
    }

    public Collection<LocData> getLocDatas(){
        return locDataList;
    }

    /**
     * Serializes each point as its own root element, one per line, so the result is a series of
     * documents rather than one; an empty list gives "".
     */
    public String toXmlString() throws Exception{
        try {
            StringWriter sw = new StringWriter();
            if (ser == null) {
                ser = new Persister();
            }
            // WARNING: This functions create document like <root><root>.... because of every element treats as root
            // See return value in #toXmlStringSashaAlgorythm
            for (LocData loc : locDataList) {
                ser.write(loc, sw);
                sw.append('\n');
            }
            return sw.toString();
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Serializes the whole group as one document with the points under Special; returns null if
     * serialization fails.
     */
    public String toXmlStringSashaAlgorythm(){
        Writer writer = new StringWriter();
        Serializer serializer = new Persister();
        String xml = null;
        try {
            // Failures are only logged, so callers must check the result for null.
            serializer.write(this, writer);
            xml = writer.toString();
            Log.d("LocDataGroup", "Serialized_success");
        } catch (Exception e){
            Log.e("LocDataGroup", e.getMessage());
        }
        return xml;
    }
}
