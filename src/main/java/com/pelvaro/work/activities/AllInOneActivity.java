/*
 * Main screen that hosts a paged set of fragments under a sliding menu, set up from the launching
 * intent. onCreate reads the profile row id and server type from intent extras.
 * initializeViewBasedOnServerType then builds the action bar, the pager with its adapter, and the
 * menu fragment. When scrolling stops on the first or last page, the page-change listener jumps
 * without animation to the page one in from the opposite end, so the two edge pages act as
 * wrap-around buffers. Other components switch pages or reload the support page through the
 * PageSwitchingActivityCallback methods.
 */
package com.pelvaro.work.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.fragments.MenuOverlayFragment;
import com.pelvaro.work.fragments.SupportFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.slidingmenu.lib.SlidingMenu;
import com.pelvaro.work.views.CustomFragmentPagerAdapter;
import com.tellelin.avenger.R;
import com.tellelin.avenger.android.singletons.TellelinSingletonManager;
import com.tellelin.avenger.monitor.Monitor;

public class AllInOneActivity extends AuthControlledSlidingActivity implements PageSwitchingActivityCallback {
    private final static Logger m_logger = Logger
            .getLogger("AllInOneActivity");

    private static final int FRAGMENT_START_INDEX = 0;

    private ViewPager mViewPager;
    private CustomFragmentPagerAdapter mPagerAdapter = null;
    /**
     * Stays -1 when the intent carries no row id.
     */
    private int m_profileRowId = -1;
    private ServerType m_serverType = ServerType.MAM_TYPE;

    /**
     * Set by onPageSelected and read once scrolling goes idle, to decide whether to wrap.
     */
    private int m_focusedPage = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the menu offset so the dimension resource is resolved again for the new
        // configuration.
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentReceived = getIntent();
        if (intentReceived != null) {
            // Defaults to -1 when the extra is absent; the auth handler is set up only when an
            // intent is present.
            m_profileRowId = intentReceived.getIntExtra("accountDBRowIdIntentKey", -1);
            initializeAuthHandler(m_profileRowId);
        }


        setContentView(R.layout.all_in_one_activity_view);
        String server_type = getIntent().getStringExtra("typeOfServerIntentKey");

        if (server_type != null) {
            // A value that names no ServerType constant makes valueOf throw
            // IllegalArgumentException; a missing extra falls back to MAM_TYPE.
            m_serverType = ServerType.valueOf(server_type);
        } else {
            m_serverType = ServerType.MAM_TYPE;
        }

        initializeViewBasedOnServerType(m_serverType);

        TellelinSingletonManager.getInstance().setMainActivity(this);

        TellelinHelper.returnSharedActivityLock();
    }

    private void initializeViewBasedOnServerType(ServerType serverType) {
        customizeActionBar();
        initializePager();

        switch (serverType) {
            case MAM_TYPE:
            case MDM_TYPE:
            case MAM_MDM_TYPE:
                mPagerAdapter = new CustomFragmentPagerAdapter(Monitor.getAppContext(), getSupportFragmentManager());
                mViewPager.setAdapter(mPagerAdapter);
                // A limit of count minus one keeps every page created; with 5 pages the limit is
                // 4.
                mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.menu_frame, MenuOverlayFragment.newInstance(serverType))
                        .commit();
                // Starts on index 1 because index 0 is a wrap-around buffer page.
                mViewPager.setCurrentItem(FRAGMENT_START_INDEX + 1);
                break;
            // Any other server type leaves mPagerAdapter null, and reloadUIFragment's null check
            // then skips the reload.
            default:
                m_logger.e("Invalid server type");
                break;
        }
    }

    private ActionBar mActionbar;

    public void initializePager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                m_focusedPage = position;
                reloadUIFragment(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // With 5 pages endIndex is 4. Going idle on page 4 jumps to page 1, and going idle
                // on page 0 jumps to page 3. Passing false makes the jump instant, so the wrap is
                // not animated.
                int endIndex = mViewPager.getAdapter().getCount() - 1;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (m_focusedPage == endIndex) {
                        // This is to work around the default behavior of view pager, ie from last page it will not go to the first page
                        // We set the focus for the second page when the current page is the last page
                        mViewPager.setCurrentItem(1, false);
                    } else if (m_focusedPage == 0) {
                        // This is to work around the default behavior of view pager, ie from first page it will not go to the last page
                        // We set the focus for the seond last page when the current page is the first page
                        mViewPager.setCurrentItem(endIndex - 1, false);
                    }
                }
            }
        });
        // Margin mode lets only touches at the screen edge open the menu, so swipes across the
        // rest of the screen reach the pager.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
    }

    @SuppressWarnings("deprecation")
    private void customizeActionBar() {
        mActionbar = getSupportActionBar();
        // Resources.getDrawable(int) is deprecated, which is why the warning is suppressed on this
        // method.
        Drawable actionbarIcon = getResources().getDrawable(R.drawable.header_setting_button_selector);
        mActionbar.setIcon(actionbarIcon);
        Drawable background = getResources().getDrawable(R.drawable.header_main);
        mActionbar.setBackgroundDrawable(background);
        setBrandingImage();
    }

    private void setBrandingImage() {
        ImageView brandImage = (ImageView) LayoutInflater.from(this).inflate(R.layout.brand_header, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mActionbar.setCustomView(brandImage, lp);
        // setDisplayOptions replaces all display flags, so only the home icon and the custom
        // branding view are shown and the title is hidden.
        mActionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public int getProfileId() {
        return m_profileRowId;
    }

    @Override
    public ServerType getServerType() {
        return m_serverType;
    }

    public FragmentStatePagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    @Override
    public void switchPageRight() {
        int currentPage = mViewPager.getCurrentItem();
        int maxCount = mViewPager.getAdapter().getCount();

        // Clamps at the last index; with 5 pages, page 4 stays on 4. The move is animated, unlike
        // the wrap jumps.
        int i = currentPage + 1 >= maxCount ? maxCount - 1 : currentPage + 1;
        mViewPager.setCurrentItem(i, true);
    }

    @Override
    public void switchPageLeft() {
        int currentPage = mViewPager.getCurrentItem();

        // Clamps at 0, so a left switch from the first page leaves the pager where it is.
        int i = currentPage - 1 < 0 ? 0 : currentPage - 1;
        mViewPager.setCurrentItem(i, true);
    }

    /**
     * Any id other than SUPPORT_FRAGMENT is ignored, as is a call made before the pager or adapter
     * exists.
     */
    @Override
    public void reloadUIFragment(int fragmentId) {
        // Page 2 holds the support fragment
        if (fragmentId == CustomFragmentPagerAdapter.SUPPORT_FRAGMENT
                && mViewPager != null
                && mPagerAdapter != null) {
            SupportFragment frag = (SupportFragment) mPagerAdapter.getFragment(fragmentId);
            if (frag != null) {
                frag.reloadScreenUI();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Closes the activity directly rather than using the default handling, which would first
        // pop any fragment back stack.
        finish();
    }
}
