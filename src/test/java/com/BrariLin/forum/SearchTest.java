/*
 * Tests the Search screen, whose two fragments list matching users and matching posts. Each
 * searched name is written straight into the server's Store and includes the random account
 * number. That way the search text matches just the account and post made by the test. The tests
 * also cover a search with no matches and a search made after the activity is recreated.
 */
package com.BrariLin.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.TestServer;
import com.BrariLin.home.ForumQuery;
import com.BrariLin.home.Home;
import com.BrariLin.home.Search;
import com.BrariLin.home.UserHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.Store;

/** Searching users and posts. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The result list inside a search fragment's view.
     */
    static RecyclerView list(androidx.fragment.app.Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    @Test
    public void searchFindsUsersAndPosts() throws Exception {
        String other = Forums.account();
        // The account number makes the name unique, so exactly one user and one post match.
        String name = "搜索者" + other;
        Store.account(other).put("name", name);
        String id = Forums.post(other, "关于" + name + "的帖子");
        // A fresh logged-in app user, which Forums.home needs to load the start-up screen.
        Forums.login();

        Home home = Forums.home();
        Home.fragment1.getView().findViewById(R.id.search).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Search.class.getName(), started.getComponent().getClassName());
        Search search = Robolectric.buildActivity(Search.class, started).setup().get();
        ((TextView) search.findViewById(R.id.searchEdit)).setText(name);
        // The search handler is called directly; it ignores its view argument.
        search.search(null);

        RecyclerView users = list(search.fragment1), posts = list(search.fragment2);
        // Both lists fill asynchronously, so wait until each has bound its first row.
        assertTrue(TestServer.idle(() -> users.findViewHolderForAdapterPosition(0) != null && posts.findViewHolderForAdapterPosition(0) != null));
        assertEquals(1, users.getAdapter().getItemCount());
        View user = users.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(name, ((TextView) user.findViewById(R.id.name)).getText().toString());
        assertEquals(1, posts.getAdapter().getItemCount());
        View post = posts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("关于" + name + "的帖子", ((TextView) post.findViewById(R.id.content)).getText().toString());
        // The loading view is hidden once results are shown.
        assertEquals(View.GONE, search.loadSpace.getVisibility());

        // A user row opens UserHome for that account, and a post row opens ForumQuery for that
        // post.
        user.findViewById(R.id.space).performClick();
        Intent userHome = shadowOf(search).getNextStartedActivity();
        assertEquals(UserHome.class.getName(), userHome.getComponent().getClassName());
        assertEquals(other, userHome.getStringExtra("user"));
        post.findViewById(R.id.space).performClick();
        Intent query = shadowOf(search).getNextStartedActivity();
        assertEquals(ForumQuery.class.getName(), query.getComponent().getClassName());
        assertEquals(id, query.getStringExtra("id"));
    }

    @Test
    public void searchWithNoMatchShowsTheEmptyView() throws Exception {
        Forums.login();
        Forums.home();
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((TextView) search.findViewById(R.id.searchEdit)).setText("不存在的内容" + Forums.RANDOM.nextInt());
        search.search(null);
        // The loading view hiding marks the search as finished, and only then is the empty view
        // checked.
        assertTrue(TestServer.idle(() -> search.loadSpace.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, search.emptySpace.getVisibility());
    }

    @Test
    public void searchStillWorksAfterTheScreenIsRecreated() throws Exception {
        String other = Forums.account();
        String name = "旋转者" + other;
        Store.account(other).put("name", name);
        Forums.login();
        Forums.home();
        ActivityController<Search> controller = Robolectric.buildActivity(Search.class).setup();
        // recreate replaces the activity instance; get then returns the new one, whose fragments
        // must still receive results.
        controller.recreate();
        Search search = controller.get();
        ((TextView) search.findViewById(R.id.searchEdit)).setText(name);
        search.search(null);

        RecyclerView users = list(search.fragment1);
        assertTrue(TestServer.idle(() -> users.findViewHolderForAdapterPosition(0) != null));
        assertEquals(name, ((TextView) users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.name)).getText().toString());
    }
}
