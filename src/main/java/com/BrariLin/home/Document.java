/*
 * Shows a two-column staggered grid listing twenty documentation sections. Each entry pairs a
 * display title with a short type key in a DocumentBean, and the list goes to DocumentAdapter
 * together with this activity.
 */
package com.BrariLin.home;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.BrariLin.R;
import com.BrariLin.project.DocumentAdapter;
import com.BrariLin.project.DocumentBean;

import java.util.ArrayList;
import java.util.List;

public class Document extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document);
        RecyclerView list = findViewById(R.id.list);
        List<DocumentBean> document = new ArrayList<>();
        // name and file are parallel arrays: index i of one belongs with index i of the other, so
        // index 1 pairs the second title with "photo". Reordering only one array mismatches titles
        // and keys.
        String[] name = new String[]{
                "全功能示例",
                "图床工具",
                "用户系统",
                "公告系统",
                "更新系统",
                "论坛系统",
                "聊天系统",
                "远程文档",
                "反馈系统",
                "卡密系统",
                "商城系统",
                "客服系统",
                "统计系统",
                "排行系统",
                "好友系统",
                "群聊系统",
                "投票系统",
                "远程通知",
                "抽奖系统",
                "广告系统"
        };
        String[] file = new String[]{
                "all",
                "photo",
                "user",
                "bulletin",
                "new",
                "forum",
                "chat",
                "document",
                "feedback",
                "kami",
                "shop",
                "service",
                "statistic",
                "ranking",
                "friends",
                "group",
                "vote",
                "notification",
                "prize",
                "ads"
        };

        // The bound 20 is fixed and equals both array lengths. An added entry is silently skipped,
        // and a removed one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 20; i++) {
            DocumentBean bean = new DocumentBean();
            bean.name = name[i];
            bean.type = file[i];
            document.add(bean);
        }

        /*  瀑布流 */
        list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        list.setAdapter(new DocumentAdapter(document, this));
    }


    /**
     * The public method taking a View has the shape of an XML onClick handler; it only closes the
     * screen.
     */
    public void end(View view) {
        finish();
    }
}
