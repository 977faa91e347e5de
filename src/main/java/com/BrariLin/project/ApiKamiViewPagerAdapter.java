/*
 * Supplies the four ViewPager2 pages of the ApiKami activity, each a new ApiKamiFragment. Each
 * fragment it creates is also stored in the matching apiKamiFragment field of the activity, which
 * ApiKamiAdapter uses to route deletes. Those fields therefore point to the fragment created most
 * recently for each page.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.api.ApiKami;
import com.BrariLin.fragment.ApiKamiFragment;

public class ApiKamiViewPagerAdapter extends FragmentStateAdapter {

    private final ApiKami apiKami;

    public ApiKamiViewPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle, Activity activity) {
        super(fm, lifecycle);
        // The activity passed in must be an ApiKami, or this cast throws ClassCastException.
        apiKami = (ApiKami) activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 0 to 3 match getItemCount; any other position throws IllegalArgumentException.
        switch (position) {
            // 四个页面
            case 0:
                apiKami.apiKamiFragment1 = new ApiKamiFragment();
                return apiKami.apiKamiFragment1;
            case 1:
                apiKami.apiKamiFragment2 = new ApiKamiFragment();
                return apiKami.apiKamiFragment2;
            case 2:
                apiKami.apiKamiFragment3 = new ApiKamiFragment();
                return apiKami.apiKamiFragment3;
            case 3:
                apiKami.apiKamiFragment4 = new ApiKamiFragment();
                return apiKami.apiKamiFragment4;
            default:
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        // 四个页面
        return 4;
    }
}
