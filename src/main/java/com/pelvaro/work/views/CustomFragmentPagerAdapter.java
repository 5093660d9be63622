/*
 * Pager adapter over a fixed array of page fragments whose final slot is kept empty and excluded
 * from the page count. The constructor fills the array once. The first getItem after construction
 * or after notifyDataSetChanged rebuilds the first page and the last counted page with fresh
 * fragments. Because getItemPosition always answers POSITION_NONE, every data set change makes the
 * pager drop and re-request all pages through getItem.
 */
package com.pelvaro.work.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelvaro.work.fragments.SupportFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragmentHoneyComb;
import com.pelvaro.work.log.Logger;

public class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {
    public static final int INFINITE_SCROLLING_PAGE_START = 0;
    private static final Logger m_logger = Logger.getLogger(CustomFragmentPagerAdapter.class);
    public final static int WEBSTORE_LAUNCH_AND_APPGRID_FRAGMENT = 1;
    public static final int SUPPORT_FRAGMENT = 2;
    public static final int DOCUMENTS_FRAGMENT = 3;


    /**
     * Replaced in the constructor by a five-slot array, so this four-slot initial value never
     * backs any page.
     */
    private Fragment[] m_fragments = new Fragment[4];

    /**
     * Cleared by notifyDataSetChanged and set by initialize, so slots are rebuilt once per change,
     * on the next getItem.
     */
    private boolean m_initialized = false;

    private Context m_Context = null;

    public CustomFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);

        m_Context = context.getApplicationContext();
        // Five slots give a page count of 4: support, grid, support, grid, then the empty slot.
        m_fragments = new Fragment[] {
                new SupportFragment(),
                getWebstoreAndAppsGridFragment(),
                new SupportFragment(),
                getWebstoreAndAppsGridFragment(),
                null // trailing placeholder slot, not counted as a page

        };
    }

    private Fragment getWebstoreAndAppsGridFragment(){
    	// API 11 and above gets the Honeycomb grid variant; older devices get the plain one.
    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		return new WebstoreAndAppsGridFragmentHoneyComb();
    	}else{
    		return new WebstoreAndAppsGridFragment();
    	}
    }

    @Override
  public void notifyDataSetChanged(){
	  try
	  {
		  // The flag is cleared before the superclass refresh, so the getItem calls that refresh
		  // triggers rebuild the slots.
		  m_initialized = false;
	      super.notifyDataSetChanged();
	  }
	  // failures while refreshing are only printed
	  catch (Exception e) {
		  e.printStackTrace();

	  }
  }

    private void initialize(){
       if (!m_initialized){
	        int count = getCount();
	        // With count 4, slot 4 is re-emptied, slot 3 gets a new grid fragment and slot 0 a new
	        // support fragment, while slots 1 and 2 keep their existing instances.
	        m_fragments[count] = null;
			    m_fragments[count - 1] = getWebstoreAndAppsGridFragment();
	        m_fragments[0] = new SupportFragment();
	        m_initialized = true;
       }
    }
    // Forces every page fragment to be recreated on each data set change
    @Override
    public int getItemPosition(Object object){
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int i) {

        // Runs before every lookup but rebuilds only while the flag is false.
        initialize();
    	return getFragment(i);
    }
    @Override
    public int getCount() {
        // The last array slot is a placeholder, so it is not counted
        return m_fragments.length - 1;
    }

    public Fragment getFragment(int i){

     	Fragment result = null;

     	// return null when the index is past the cached fragments
     	if (i < m_fragments.length)
     	{
     		// Negative indexes are not guarded and throw from the array access.
     		result =  m_fragments[i];

        }

     	return result;
     }
}
