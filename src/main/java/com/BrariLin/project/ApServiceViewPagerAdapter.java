/*
 * Supplies the two pages of a ViewPager2 for the ApiService activity. It creates a fresh fragment
 * per position and also stores it in the activity's matching field, so the activity can reach the
 * current page objects.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.api.ApiService;
import com.BrariLin.fragment.ApiServiceFragment1;
import com.BrariLin.fragment.ApiServiceFragment2;

public class ApServiceViewPagerAdapter extends FragmentStateAdapter {
    private ApiService apiService;

    public ApServiceViewPagerAdapter(@NonNull FragmentManager manager, @NonNull Lifecycle lifecycle, Activity activity) {
        super(manager, lifecycle);
        // The activity must be an ApiService, or this cast throws at construction.
        apiService = (ApiService) activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call replaces the stored reference, so when a page's fragment is recreated, the
        // activity's field points at the newest instance.
        switch (position) {
            case 0:
                apiService.apiServiceFragment1 = new ApiServiceFragment1();
                return apiService.apiServiceFragment1;
            case 1:
                apiService.apiServiceFragment2 = new ApiServiceFragment2();
                return apiService.apiServiceFragment2;
            default:
                // Unreachable while getItemCount returns 2, because ViewPager2 asks only for
                // positions 0 and 1.
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
