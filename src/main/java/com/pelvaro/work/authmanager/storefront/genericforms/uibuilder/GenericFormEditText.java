/*
 * An EditText that sets itself up from one form requirement: mapStateToRequirement applies
 * password input, read-only disabling, initial text and a hint, then tags the view with the
 * credential id so the layout can later find it with findViewWithTag.
 */
package com.pelvaro.work.authmanager.storefront.genericforms.uibuilder;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsRequirement;
import com.pelvaro.work.authmanager.storefront.genericforms.formelements.GenericFormsTextInput;

public class GenericFormEditText extends EditText implements IGenericFormsUIElement
{
    /**
     * Bit flag for displayFlags; when set, a trailing colon is stripped from a hint taken from the
     * label, e.g. "User Name:" becomes "User Name".
     */
    public static final int TextInputOptionRemoveTrailingColon = 0x1;
    
    private GenericFormsRequirement m_FormRequirement;
    
    public GenericFormEditText(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
    }

    public GenericFormEditText(Context context) 
    {
        super(context);
        
    }

    @Override
    public void mapStateToRequirement(GenericFormsRequirement inputFieldRequirement, int displayFlags) 
    {
        m_FormRequirement = inputFieldRequirement;
        
        String hintText = null;

        // Set the appropriate attributes on the text entry control.
        if (m_FormRequirement.input instanceof GenericFormsTextInput )
        {
            GenericFormsTextInput textInput = (GenericFormsTextInput)m_FormRequirement.input;

            // Assistive text takes priority; the label text is used as the hint only when this is
            // null or empty.
            hintText = textInput.assistiveText;
            
            boolean bPassword = textInput.bSecret;
            if (bPassword)
            {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            
            boolean bReadOnly = textInput.bReadOnly;
            if (bReadOnly)
            {
                // A read-only field is disabled so the user cannot change its initial value.
                setEnabled(false);
            }
            
            String initialText = textInput.initialValue;
            setText(initialText);
        }
        
        // Form hint
        if (TextUtils.isEmpty(hintText))
        {
            hintText = m_FormRequirement.label.text;
            
            if ((displayFlags & TextInputOptionRemoveTrailingColon) != 0)
            {
                // Remove trailing colon
                if (hintText.endsWith(":"))
                {
                    // Only one trailing colon is removed, so "Domain::" becomes "Domain:".
                    hintText = hintText.substring(0, hintText.length()-1);
                }
            }
        }
        setHint(hintText);
        
        String credentialId = inputFieldRequirement.credential.id;
        // This tag must equal the id that populateFields and getUserInputMap pass to
        // findViewWithTag; getUserInputMap skips fields whose id is empty.
        setTag(credentialId);
    }

}
