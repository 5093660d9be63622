/*
 * Shows a form requirement's label as read-only text, enlarged and centred according to the bit
 * flags given to mapStateToRequirement; the view shows no label until that method is called.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;

public class GenericFormsTextView extends TextView implements IGenericFormsUIElement
{
    /**
     * Bit flags for displayFlags: TextSizeLarge | TextCenterHorizontal is 0x3 and applies both.
     */
    public static final int TextSizeLarge = 0x1;
    public static final int TextCenterHorizontal = 0x2;
    
    private GenericFormsRequirement m_FormRequirement;
    
    public GenericFormsTextView(Context context) {
        super(context);
    }
    
    @Override
    public void mapStateToRequirement(GenericFormsRequirement inputFieldRequirement, int displayFlags) 
    {
        m_FormRequirement = inputFieldRequirement;
        
        setText(m_FormRequirement.label.text);
        
        // Each flag is tested on its own, so passing only TextSizeLarge enlarges the text but
        // leaves the default gravity.
        if ((displayFlags & TextSizeLarge) != 0)
        {
            // DIP units scale with screen density but ignore the user's font size setting.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        }
        
        if ((displayFlags & TextCenterHorizontal) != 0)
        {
            // This centres the text within the view's width; GenericFormUIViewBuilder adds these
            // views at MATCH_PARENT width, so the label sits centred across the layout.
            setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

   
}
