/*
 * Supplies the three pages of the ApiPrize activity's pager and stores each newly created fragment
 * in the activity's fragment1, fragment2 or fragment3 field, which ApiPrizeAdapter reads when a
 * row is tapped. Pages 0, 1 and 2 map to those fields in that order.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.api.ApiPrize;
import com.BrariLin.fragment.ApiPrizeFragment1;
import com.BrariLin.fragment.ApiPrizeFragment2;
import com.BrariLin.fragment.ApiPrizeFragment3;

public class ApiPrizeViewPagerAdapter extends FragmentStateAdapter {

    private ApiPrize activity;

    public ApiPrizeViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, Activity activity) {
        super(fragmentManager, lifecycle);
        // This cast limits the adapter to ApiPrize hosts; any other activity makes construction
        // throw ClassCastException.
        this.activity = (ApiPrize) activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call creates a new fragment and replaces the stored one; positions outside 0 to 2
        // throw.
        switch (position) {
            case 0:
                activity.fragment1 = new ApiPrizeFragment1();
                return activity.fragment1;
            case 1:
                activity.fragment2 = new ApiPrizeFragment2();
                return activity.fragment2;
            case 2:
                activity.fragment3 = new ApiPrizeFragment3();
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
