/*
 * A LinearLayout that holds the requirements buildLinearLayout placed into it and fills their edit
 * fields from a map keyed by credential type. setRequirements must run before populateFields or
 * getWidgets are used, since both rely on m_widgets. Edit texts are found by their credential id,
 * which GenericFormEditText sets as the view tag.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GenericFormsLinearLayout extends LinearLayout
{
    /**
     * Requirements that produced a view, plus button requirements that add no view, in form order;
     * null until setRequirements is called.
     */
    public ArrayList<GenericFormsRequirement> m_widgets;
    
    public GenericFormsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    public void setRequirements(ArrayList<GenericFormsRequirement> widgets)
    {
        m_widgets = widgets;
    }
    
    public ArrayList<GenericFormsRequirement> getWidgets()
    {
        return m_widgets;
    }
    
    public void populateFields(Map<String, String> data) 
    {
        // Populate the UI for any field that has "" for initialValue.
        Set<Entry<String, String>> entrySet = data.entrySet();
        
        for (Entry<String, String> entry : entrySet) 
        {
            String key = entry.getKey();
            
            // Only the first text input of a given type is matched, so with two "password" fields
            // only the earlier one receives the value.
            GenericFormsRequirement element = findInputFieldWithType(key, m_widgets);
            
            // A field whose initialValue is non-empty keeps the form's value instead of the map's,
            // and map keys with no matching text input are ignored.
            if (element != null && 
                element.input instanceof GenericFormsTextInput && 
                "".equals(((GenericFormsTextInput)element.input).initialValue))
            {
                String tag = element.credential.id;
                GenericFormEditText editText = (GenericFormEditText)findViewWithTag(tag);
                editText.setText(entry.getValue());
            }
        }
    }
    
    
    private static GenericFormsRequirement findInputFieldWithType(String key, ArrayList<GenericFormsRequirement> elements) 
    {
        GenericFormsRequirement matchedElement = null;
        for (GenericFormsRequirement element : elements) {
            
            if (element.input instanceof GenericFormsTextInput &&
                element.credential.type.equals(key))
            {
                matchedElement = element;
                break;
            }
        }
     
        return matchedElement;
    }
}
