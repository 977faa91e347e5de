/*
 * Runs the search screen: an edit box, a search action, and a two-page ViewPager2 whose tab labels
 * are restyled whenever the selected page changes. The search action is started by the search
 * button, through the view argument, or by the keyboard's search key. When the text is non-empty
 * it hides the empty area and the tab area and shows the load area. It then resets the counters
 * and flags of both fragments and calls loadData(false) on each. fragment1 and fragment2 are
 * public fields that are not assigned here, so they must be set before any search runs. A result
 * from ForumQuery reloads only fragment2.
 */
package com.BrariLin.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.BrariLin.R;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.fragment.SearchFragment1;
import com.BrariLin.fragment.SearchFragment2;
import com.BrariLin.project.SearchViewPagerAdapter;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

/*
 * 搜索页面
 */
public class Search extends AppCompatActivity {
    private Context context;  // 上下文
    private EditText editText;  // 搜索编辑框
    public LinearLayout emptySpace;  // 空白空间
    private TextView search;  // 搜索
    public LinearLayout tableSpace;  // 标签空间
    public RelativeLayout loadSpace;  // 加载空间
    private TextView tab1Text;  // 标签1文本
    private TextView tab2Text;  // 标签2文本
    private ViewPager2 viewPager;  // 文本滑块
    private RecyclerView recyclerView;  //  图像列表
    /**
     * Fixed page size of 15, exposed as a public constant.
     */
    public final int pageNum = 15;  //  分页数
    /**
     * Both load flags start false and are set to true at the start of every non-empty search,
     * before the fragments begin loading.
     */
    public boolean isLoadSuccess1 = false;  // 加载状态1
    public boolean isLoadSuccess2 = false;  // 加载状态2
    public boolean isData1 = false;  // 有无数据1
    public boolean isData2 = false;  // 有无数据2
    /**
     * Overwritten on every search call, including calls with empty text that then do nothing else.
     */
    public String content;  // 搜索内容
    public SearchFragment1 fragment1;  //  面板1
    public SearchFragment2 fragment2;  //  面板2
    /**
     * Request code sent with the ForumQuery launch and matched again in onActivityResult.
     */
    private final int RESTART_FORUM = 1;  //重启话题
    /**
     * Built once per instance by joining My.url with the script path.
     */
    public final String URL = My.url + "main/user/UserOperate.php";  // 接口地址

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        context = getApplicationContext();
        editText = findViewById(R.id.searchEdit);
        emptySpace = findViewById(R.id.emptySpace);
        search = findViewById(R.id.search);
        loadSpace = findViewById(R.id.loadSpace);
        tableSpace = findViewById(R.id.tableSpace);
        tab1Text = findViewById(R.id.t1);
        tab2Text = findViewById(R.id.t2);
        recyclerView = findViewById(R.id.rv);
        viewPager = findViewById(R.id.viewPager);

        // 加载动画
        GifImageView gifImageView = findViewById(R.id.load);
        gifImageView.setImageResource(R.drawable.load);
        updateText();  // 更新文本
        editOperate();  // 编辑框操作
        // Keeps up to two pages alive on each side of the current one, so the second page is
        // created without being opened.
        viewPager.setOffscreenPageLimit(2);  // 预加载
        FragmentStateAdapter adapter = new SearchViewPagerAdapter(
                getSupportFragmentManager(), getLifecycle(), this);
        viewPager.setAdapter(adapter);  // 绑定适配器
        // The page callback is registered after the adapter is set, so it only ever sees pages the
        // adapter supplies.
        setViewPager();  // 设置视图滑块
    }

    /*
     * 设置视图滑块
     */
    private void setViewPager() {
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // 改变标签文本样式
                if (position == 0) {
                    tab1Text.setTextColor(ContextCompat.getColor(context, R.color.black));
                    tab1Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    tab1Text.setTypeface(null, Typeface.BOLD);
                    tab2Text.setTextColor(ContextCompat.getColor(context, R.color.deText));
                    tab2Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tab2Text.setTypeface(null, Typeface.NORMAL);
                } else if (position == 1) {
                    tab1Text.setTextColor(ContextCompat.getColor(context, R.color.deText));
                    tab1Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    tab1Text.setTypeface(null, Typeface.NORMAL);
                    tab2Text.setTextColor(ContextCompat.getColor(context, R.color.black));
                    tab2Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    tab2Text.setTypeface(null, Typeface.BOLD);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // 加载图像
    public void loadImage(int position, ArrayList<String> imageList) {
        // Passes the list, the start position and this screen's RecyclerView straight on to
        // Module.loadImage.
        Module.loadImage(this, imageList, position, recyclerView);
    }

    /*
     * 更新文本
     */
    private void updateText() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the button colour reacts to the text: grey when the box is empty, black
                // otherwise. search() still checks for empty text itself.
                if (String.valueOf(editText.getText()).equals("")) {
                    search.setTextColor(Color.parseColor("#ffa4a2a2"));  // 改变搜索按钮颜色
                } else {
                    search.setTextColor(Color.parseColor("#ff000000"));  // 改变搜索按钮颜色
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /*
     * 编辑框操作
     */
    private void editOperate() {
        editText.setOnEditorActionListener((textView, i, keyEvent) -> {
            // The keyboard's search key takes the same path as a tap, with a null view. Returning
            // true consumes the action, and any other action is passed on.
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                search(null);  // 搜索
                return true;
            }
            return false;
        });
    }

    /*
     * 搜索
     */
    public void search(View view) {
        content = editText.getText().toString();
        // Empty text leaves every view and both fragments untouched.
        if (!content.equals("")) {  // 打开加载空间
            emptySpace.setVisibility(View.GONE);
            loadSpace.setVisibility(View.VISIBLE);
            // Dereferences both fragments, so a search fired before they are assigned throws a
            // NullPointerException.
            fragment1.bottomSpace.setVisibility(View.GONE);
            fragment2.bottomSpace.setVisibility(View.GONE);
            isLoadSuccess1 = true;
            isLoadSuccess2 = true;
            // Setting both num counters back to 0 before loadData(false) makes each list start
            // over from its first index for the new text.
            fragment1.num = 0;
            fragment2.num = 0;
            fragment1.loadData(false);
            fragment2.loadData(false);
            tableSpace.setVisibility(View.GONE);
            // The keyboard is hidden only after both loads have been started.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), /*隐藏软键盘*/0);
        }
    }

    /*
     * 话题查询
     */
    public void forumQuery(String forumId) {
        // The forum id travels as the "id" extra. The result is matched under RESTART_FORUM.
        Intent intent = new Intent(this, ForumQuery.class);
        intent.putExtra("id", forumId);
        startActivityForResult(intent, RESTART_FORUM);
    }

    /*
     * 标签一
     */
    public void t1(View view) {
        viewPager.setCurrentItem(0);
    }

    /*
     * 标签二
     */
    public void t2(View view) {
        viewPager.setCurrentItem(1);
    }

    /*
     * 重写回调方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. For RESTART_FORUM only fragment2 is reset and
        // reloaded, and fragment1 keeps its current list.
        if (resultCode == Activity.RESULT_OK) {  // 判断返回结果码
            switch (requestCode) {
                case RESTART_FORUM:  // 话题查询
                    fragment2.num = 0;  // 重置索引
                    fragment2.loadData(false);  // 加载指定索引的数据
                    break;
                default:
            }
        }
    }

    /*
     * 结束活动
     */
    public void end(View view) {
        finish();
    }
}
