/*
 * Supplies the two search pages to a ViewPager2 and keeps the Search activity's fragment1 and
 * fragment2 fields pointing at the live page instances. The constructor picks up pages the
 * FragmentManager already holds, and createFragment replaces the matching reference whenever a
 * page is built fresh.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.fragment.SearchFragment1;
import com.BrariLin.fragment.SearchFragment2;
import com.BrariLin.home.Search;

public class SearchViewPagerAdapter extends FragmentStateAdapter {

    private Search activity;

    public SearchViewPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle, Activity activity) {
        super(fm,lifecycle);
        // The cast means this adapter must be constructed with the Search activity.
        this.activity=(Search) activity;
        // Fragments restored after recreation do not pass through createFragment.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SearchFragment1) {
                this.activity.fragment1 = (SearchFragment1) f;
            } else if (f instanceof SearchFragment2) {
                this.activity.fragment2 = (SearchFragment2) f;
            }
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Only positions 0 and 1 are valid, matching getItemCount; any other position throws.
        switch (position) {
            case 0:
                activity.fragment1 = new SearchFragment1();
                return activity.fragment1;
            case 1:
                activity.fragment2 = new SearchFragment2();
                return activity.fragment2;
            default:
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }

}
