/*
 * Supplies ViewPager2 pages for a Home activity: four fragments, or five when My.isAnniversary is
 * true. Each createFragment call builds a new fragment and stores it where Home can reach it.
 * Positions 0 to 3 go into Home's static fields and position 4 into the activity's fragment5. A
 * recreated page therefore replaces the stored reference.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.assist.My;
import com.BrariLin.fragment.MyFragment1;
import com.BrariLin.fragment.MyFragment2;
import com.BrariLin.fragment.MyFragment3;
import com.BrariLin.fragment.MyFragment4;
import com.BrariLin.fragment.MyFragment5;
import com.BrariLin.home.Home;

public class MyAdapter extends FragmentStateAdapter {
    private Home activity;

    public MyAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, @NonNull Activity act) {
        super(fragmentManager, lifecycle);

        // The act passed in must be a Home; any other activity throws ClassCastException here.
        activity=(Home)act;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                Home.fragment1=new MyFragment1();
                return Home.fragment1;
            case 1:
                Home.fragment2=new MyFragment2();
                return Home.fragment2;
            case 2:
                Home.fragment3=new MyFragment3();
                return Home.fragment3;
            case 3:
                Home.fragment4=new MyFragment4();
                return Home.fragment4;
            case 4:
                activity.fragment5=new MyFragment5();
                return activity.fragment5;
            default:
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        // Read on each call, so the page count follows the current value of My.isAnniversary.
        return My.isAnniversary?5:4;
    }
}
