package prilaNix.trivia_help_hints;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;

    // ViewPagerAdapter: adapt content to the pager
    public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    // make a fragment for each tab of the pager
    @Override
    public Fragment getItem(int position) {

        // Any position other than 0 or 1 yields an AssistActivity; getCount limits positions to 0
        // to 2.
        if (position == 0) {
            return new ScreenModeFragment();
        } else if (position == 1) {
            return new CamModeFragment();
        } else {
            return new AssistActivity();
        }
}


    // return number of tabs of the pager
    @Override
    public int getCount() {

        // Must match the branches in getItem and getPageTitle.
        return 3;
    }

    // make title of the tabs of the pager
    @Override
    public CharSequence getPageTitle(int position) {

        // provide title of tab in dependency of actual fragment
        if (position == 0) {
            return mContext.getString(R.string.screen_mode);
        } else if (position == 1) {
            return mContext.getString(R.string.cam_mode);
        } else if (position == 2) {
            return mContext.getString(R.string.title_activity_assist);

        } else {
            // Not reached for positions within getCount.
            return null;
        }
    }
}
