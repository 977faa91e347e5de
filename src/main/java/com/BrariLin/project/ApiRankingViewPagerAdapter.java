/*
 * Supplies the three pages of the ApiRanking activity's pager and stores each newly created
 * fragment in the activity's fragment1, fragment2 or fragment3 field, which
 * ApiRankingCustomizeAdapter reaches through fragment3. Pages 0, 1 and 2 map to those fields in
 * that order.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.api.ApiRanking;
import com.BrariLin.fragment.ApiRankingFragment1;
import com.BrariLin.fragment.ApiRankingFragment2;
import com.BrariLin.fragment.ApiRankingFragment3;

public class ApiRankingViewPagerAdapter extends FragmentStateAdapter {

    private final ApiRanking activity;

    public ApiRankingViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, Activity activity) {
        super(fragmentManager, lifecycle);
        // This cast limits the adapter to ApiRanking hosts; any other activity makes construction
        // throw ClassCastException.
        this.activity = (ApiRanking) activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call creates a new fragment and replaces the stored one; positions outside 0 to 2
        // throw.
        switch (position) {
            case 0:
                activity.fragment1 = new ApiRankingFragment1();
                return activity.fragment1;
            case 1:
                activity.fragment2 = new ApiRankingFragment2();
                return activity.fragment2;
            case 2:
                activity.fragment3 = new ApiRankingFragment3();
                return activity.fragment3;
            default:
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        // Must match the three cases handled by createFragment.
        return 3;
    }

}
