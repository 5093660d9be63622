package com.pelvaro.work.fragments;

import android.annotation.SuppressLint;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.tellelin.avenger.R;

/**
 * Grid fragment that lets the user long-press a single app tile and act on it from an action mode.
 * The multi-choice listener below needs API level 11, hence the lint suppression.
 */
@SuppressLint("NewApi")
public class WebstoreAndAppsGridFragmentHoneyComb extends WebstoreAndAppsGridFragment
{
    private final int INVALID_GRID_INDEX =-1;
    /**
     * Position of the one tracked checked item, or -1 when none is tracked.
     */
    private int checkedPosition = INVALID_GRID_INDEX;
    
    @Override
    protected void initializeGridAdapter()
    {
        super.initializeGridAdapter();
        
        m_appsGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        m_appsGridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() 
        {
             @Override
             public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) 
             {
            
                 if(position == 0)//To prevent Webstore to be selectable 
                 {
                     m_appsGridView.clearChoices();
                 }
                 
                 // Only one item may stay checked. Resetting checkedPosition before setItemChecked matters:
                 // that call raises this callback again, and the else branch then records the new
                 // position.
                 if(checkedPosition!=INVALID_GRID_INDEX)
                 {
                     if(checkedPosition == position)//To allow one item selection only , to prevent  
                     {                  //onItemCheckedStateChanged getting called again to make this entry unchecked
                         m_appsGridView.clearChoices();
                         checkedPosition = INVALID_GRID_INDEX;
                     }
                     else//To allow one item selection only , while selecting new at the same time previous entry will be unchecked
                     {
                            checkedPosition = INVALID_GRID_INDEX;
                            m_appsGridView.clearChoices();
                            m_appsGridView.setItemChecked(position, true);
                     }
                 }
                 else
                 {
                     checkedPosition = position;
                 }
             }
             
             @Override
             public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
             {
                  boolean bResult=false;
                  
                  if(m_gridHandler!=null)
                  {
                      SparseBooleanArray arr = m_appsGridView.getCheckedItemPositions();
                      
                      // Acts only when exactly one position is recorded and it is checked. Its key
                      // is the grid position passed to the handler.
                      if(arr.size() ==1 && arr.valueAt(0))
                      {
                          bResult= m_gridHandler.onContextItemSelected(item.getItemId(), arr.keyAt(0));
                             
                      }
                  }
                  
                  return bResult;
             }
        
             @Override
             public boolean onCreateActionMode(ActionMode mode, Menu menu) 
             {
                    
                 MenuInflater inflater = mode.getMenuInflater();
                 inflater.inflate(R.menu.app_launcher_menu, menu);
                 return true;
             }
        
             @Override
             public void onDestroyActionMode(ActionMode mode) 
             {
               
             }
        
             @Override
             public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
             {
                // False tells the framework the menu was not changed.
                return false;
             }    
        } );
    }
}
