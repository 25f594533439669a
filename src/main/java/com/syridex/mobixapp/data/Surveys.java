/*
 * Root XML wrapper that holds survey elements directly under the root; the setter lets a list
 * built in code be written back as XML.
 */
package com.syridex.mobixapp.data;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="Анкеты")
public class Surveys {
    @ElementList(inline=true)
    private Collection<Survey> surveysList;

    public Collection<Survey> getSurveysList() {
        return surveysList;
    }

    public void setSurveysList(Collection<Survey> list) {
        surveysList = list;
    }
}
