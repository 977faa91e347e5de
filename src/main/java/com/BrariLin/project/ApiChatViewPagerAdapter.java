/*
 * Supplies the two pages of ApiChat's ViewPager2: ApiChatFragment1 at page 0 and ApiChatFragment2
 * at page 1. Each new instance is stored in the matching ApiChat field, so the activity holds the
 * most recently created page.
 */
package com.BrariLin.project;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.BrariLin.api.ApiChat;
import com.BrariLin.fragment.ApiChatFragment1;
import com.BrariLin.fragment.ApiChatFragment2;

/*api聊天viewpager*/
public class ApiChatViewPagerAdapter extends FragmentStateAdapter {

    private ApiChat apiChat;

    public ApiChatViewPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle,Activity activity) {
        super(fragmentManager, lifecycle);
        // The activity passed in must be an ApiChat, or this cast throws.
        apiChat= (ApiChat) activity;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                apiChat.apiChatFragment1=new ApiChatFragment1();
                return apiChat.apiChatFragment1;
            case 1:
                apiChat.apiChatFragment2=new ApiChatFragment2();
                return apiChat.apiChatFragment2;
            default:
                // Only positions 0 and 1 exist, matching getItemCount.
                throw new IllegalArgumentException("Invalid position " + position);
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
