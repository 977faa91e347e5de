/*
 * Shows a screen listing the endpoints of one API category; the category key and the title come
 * from the launching Intent. onCreate picks four parallel arrays for that key: display names and
 * endpoint file names, in an old set and a new set. load turns one pair of arrays into
 * DocumentTypeBean rows whose paths are built from the key, and hands them to a RecyclerView.
 * handoff flips between the two sets on each click, and end closes the screen.
 */
package com.BrariLin.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.project.DocumentTypeAdapter;
import com.BrariLin.project.DocumentTypeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen must be started with a "type" extra, which selects the arrays, and a "name" extra,
 * which is shown as the title.
 */
public class DocumentType extends AppCompatActivity {
    /**
     * The category key from the Intent; load uses it as the path folder, so it has to be set
     * before the first load call.
     */
    public String type;
    /**
     * Tracks which set is on screen; it starts true because onCreate first shows the new set.
     */
    private boolean isNew = true;
    /**
     * Old-set display names; documentUrl holds the matching endpoint file names at the same
     * indexes.
     */
    private String[] documentName;
    private String[] documentUrl;
    /**
     * New-set display names and endpoint file names; they form their own pair and can differ in
     * length and order from the old pair, so one set's index never maps to the same row in the
     * other.
     */
    private String[] documentNameNew;
    private String[] documentUrlNew;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_type);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        TextView name = findViewById(R.id.name);
        name.setText(intent.getStringExtra("name"));
        // Each case fills both pairs, and within a pair the name array and url array must have
        // equal length because load reads documentUrl[i] for every name index. For example, the
        // service new set drops the count entry that the old set starts with (old mess), so its
        // five new names line up with five new files. The ranking new set adds an entry between
        // its first and second old ones.
        switch (type){
            case "user":
                documentName = new String[]{"用户注册","用户登录","用户信息","用户修改","用户签到","用户转账","判断会员","密码找回","举报用户","举报记录","发送注册验证码","发送修改邮箱验证码","查询封禁状态","关注列表","粉丝列表","关注用户","取消关注","删除粉丝","转账记录","删除转账记录","获取未读消息","注销账号","在线用户"};
                documentUrl = new String[]{"register","login","user_data","user_set","user_sig","user_transfer","user_vip","find_password","report","report_record","code","mail_code","ban","follow_list","fans_list","follow","follow_delete","fans_delete","transfer_record","transfer_delete","mess","logout","online_list"};

                documentNameNew = new String[]{"用户注册","用户登录","用户信息","用户修改","用户签到","用户转账","判断会员","密码找回","举报用户","举报记录","发送注册验证码","发送修改邮箱验证码","查询封禁状态","关注列表","粉丝列表","关注用户","取消关注","删除粉丝","转账记录","删除转账记录","获取未读消息","注销账号","在线用户","称号列表","称号使用"};
                documentUrlNew = new String[]{"Register","Login","UserData","UserSet","UserSig","UserTransfer","UserVip","FindPassword","Report","ReportRecord","Code","MailCode","Ban","FollowList","FansList","Follow","FollowDelete","FansDelete","TransferRecord","TransferDelete","Mess","Logout","OnlineList","TitleList","TitleUse"};

                break;
            case "group":
                documentName = new String[]{"创建群聊","加入群聊","申请列表","申请操作","搜索群聊","创建的群聊","加入的群聊","群聊消息","聊天消息","消息发送","最新消息","消息删除","群聊详情","群聊成员","成员搜索","移除成员","邀请用户","邀请列表","邀请操作","群聊管理员","设置管理员","撤销管理员","禁言用户","禁言列表","解除禁言","禁言搜索","修改群聊","退出群聊","解散群聊","转让群聊"};
                documentUrl = new String[]{"add","request_group","request","request_operate","search","my_group","into_group","mess","chat","send","chat_new","chat_delete","group_query","member","member_search","member_delete","invite","invite_list","invite_operate","admin_list","admin_add","admin_delete","gag","gag_list","gag_delete","gag_search","group_set","group_quit","group_delete","group_turn"};

                documentNameNew = new String[]{"创建群聊","加入群聊","申请列表","申请操作","搜索群聊","创建的群聊","加入的群聊","群聊消息","聊天消息","消息发送","最新消息","消息删除","群聊详情","群聊成员","成员搜索","移除成员","邀请用户","邀请列表","邀请操作","群聊管理员","设置管理员","撤销管理员","禁言用户","禁言列表","解除禁言","禁言搜索","修改群聊","退出群聊","解散群聊","转让群聊"};
                documentUrlNew = new String[]{"Add","RequestGroup","Request","RequestOperate","Search","MyGroup","IntoGroup","Mess","Chat","Send","ChatNew","ChatDelete","GroupQuery","Member","MemberSearch","MemberDelete","Invite","InviteList","InviteOperate","AdminList","AdminAdd","AdminDelete","Gag","GagList","GagDelete","GagSearch","GroupSet","GroupQuit","GroupDelete","GroupTurn"};

                break;
            case "forum":
                documentName = new String[]{"板块列表","帖子列表","帖子详情","发布帖子","帖子点赞","帖子评论","帖子删除","评论列表","评论删除","帖子搜索","回复评论","回复列表","消息数量","消息列表","清空消息","用户帖子","全部帖子","板块管理员","添加管理员","撤销管理员","审核列表","审核通过","一键通过","帖子置顶","帖子修改","点赞记录","置顶列表"};
                documentUrl = new String[]{"plate_list","forum_list","forum_query","issue","forum_praise","comment","forum_delete","comment_list","comment_delete","forum_search","answer","answer_list","mess","mess_list","mess_delete","user_forum","forum_all","admin_list","admin_add","admin_delete","check_list","check","check_all","top","forum_set","praise_list","top_list"};

                documentNameNew = new String[]{"板块列表","帖子列表","帖子详情","发布帖子","帖子点赞","帖子评论","帖子删除","评论列表","评论删除","帖子搜索","回复评论","回复列表","消息列表","清空消息","用户帖子","全部帖子","板块管理员","添加管理员","撤销管理员","审核列表","审核通过","一键通过","帖子置顶","帖子修改","点赞记录","置顶列表","关注帖子","购买帖子","我的购买记录","帖子购买列表"};
                documentUrlNew = new String[]{"PlateList","ForumList","ForumQuery","Issue","ForumPraise","Comment","ForumDelete","CommentList","CommentDelete","ForumSearch","Answer","AnswerList","MessList","MessDelete","UserForum","ForumAll","AdminList","AdminAdd","AdminDelete","CheckList","Check","CheckAll","Top","ForumSet","PraiseList","TopList","ForumFollow","Buy","BuyRecord","ForumBuyList"};

                break;
            case "photo":
                documentName = new String[]{"文件列表","上传文件","重命名文件","删除文件"};
                documentUrl = new String[]{"list","upload","set","delete"};

                documentNameNew = new String[]{"文件列表","上传文件","重命名文件","删除文件"};
                documentUrlNew = new String[]{"FileList","Upload","Set","Delete"};

                break;
            case "vote":
                documentName = new String[]{"项目列表","项目信息","选项列表","选项投票"};
                documentUrl = new String[]{"vote_list","vote_query","select_list","select_operate"};

                documentNameNew = new String[]{"项目列表","项目信息","选项列表","选项投票"};
                documentUrlNew = new String[]{"VoteList","VoteQuery","SelectList","SelectOperate"};

                break;
            case "shop":
                documentName = new String[]{"商品列表","商品详情","购买商品","购买记录","清除记录","商品搜索"};
                documentUrl = new String[]{"shop_list","query","buy","record","record_delete","shop_search"};

                documentNameNew = new String[]{"商品列表","商品详情","购买商品","购买记录","清除记录","商品搜索"};
                documentUrlNew = new String[]{"ShopList","Query","Buy","Record","RecordDelete","ShopSearch"};

                break;
            case "service":
                documentName = new String[]{"消息数量","消息列表","最新消息","消息发送","消息删除","问答发送"};
                documentUrl = new String[]{"mess","service","new","send","delete","robot_send"};

                documentNameNew = new String[]{"消息列表","最新消息","消息发送","消息删除","问答发送"};
                documentUrlNew = new String[]{"Service","ServiceNew","Send","Delete","RobotSend"};

                break;
            case "prize":
                documentName = new String[]{"抽奖列表","抽奖详情","开始抽奖"};
                documentUrl = new String[]{"prize_list","prize_query","prize_use"};

                documentNameNew = new String[]{"抽奖列表","抽奖详情","开始抽奖"};
                documentUrlNew = new String[]{"PrizeList","PrizeQuery","PrizeUse"};

                break;
            case "notification":
                documentName = new String[]{"通知列表","通知详情"};
                documentUrl = new String[]{"list","query"};

                documentNameNew = new String[]{"通知列表","通知详情"};
                documentUrlNew = new String[]{"List","Query"};

                break;
            case "chat":
                documentName = new String[]{"聊天室列表","消息列表","消息发送","最新消息","消息删除","私聊消息","私聊列表","发送私聊信息","删除私聊信息","私聊最新消息"};
                documentUrl = new String[]{"chat_room","chat_list","chat_send","chat_new","chat_delete","chat_mess","chat_private","chat_private_send","chat_private_delete","chat_private_new"};

                documentNameNew = new String[]{"聊天室列表","消息列表","消息发送","最新消息","消息删除","私聊消息","私聊列表","发送私聊信息","删除私聊信息","私聊最新消息"};
                documentUrlNew = new String[]{"ChatRoom","ChatList","ChatSend","ChatNew","ChatDelete","ChatMess","ChatPrivate","ChatPrivateSend","ChatPrivateDelete","ChatPrivateNew"};

                break;
            case "document":
                // The chained assignment makes both fields refer to one array object; this works
                // because load only reads the arrays and never changes them.
                documentNameNew = documentName = new String[]{"文档列表","文档详情","文档添加","文档修改","文档删除"};

                documentUrl = new String[]{"list","query","add","set","delete"};
                documentUrlNew = new String[]{"DocumentList","Query","Add","Set","Delete"};

                break;
            case "bulletin":
                documentNameNew = documentName = new String[]{"公告信息"};

                documentUrl = new String[]{"bulletin"};
                documentUrlNew = new String[]{"Bulletin"};

                break;
            case "new":
                documentNameNew = documentName = new String[]{"更新内容"};

                documentUrl = new String[]{"new"};
                documentUrlNew = new String[]{"News"};

                break;
            case "feedback":
                documentNameNew = documentName = new String[]{"上传反馈"};

                // The trailing comma inside the initializer adds no element, so this array still
                // has one entry that matches the single name.
                documentUrl = new String[]{"issue",};
                documentUrlNew = new String[]{"Issue"};

                break;
            case "kami":
                documentNameNew = documentName = new String[]{"使用卡密","生成卡密","使用直登卡密","使用IMEI卡密"};

                documentUrl = new String[]{"use","generate","use_direct","use_imei"};
                documentUrlNew = new String[]{"KamiUse","Generate","UseDirect","UseImei"};

                break;
            case "statistic":
                documentNameNew = documentName = new String[]{"数据统计","启动统计"};

                documentUrl = new String[]{"query","start"};
                documentUrlNew = new String[]{"Query","Start"};

                break;
            case "ads":
                documentNameNew = documentName = new String[]{"广告列表","广告详情",};

                documentUrl = new String[]{"ads_list","ads_query"};
                documentUrlNew = new String[]{"AdsList","AdsQuery"};

                break;
            case "ranking":
                documentName = new String[]{"积分排行","板块列表","自定义排行"};
                documentUrl = new String[]{"ranking_wallet","ranking_plate","ranking_customize"};

                documentNameNew = new String[]{"积分排行","经验排行","板块列表","自定义排行"};
                documentUrlNew = new String[]{"RankingWallet","RankingExperience","RankingPlate","RankingCustomize"};

                break;
            case "friends":
                documentName = new String[]{"好友列表","添加好友","申请列表","申请操作","好友删除",};
                documentUrl = new String[]{"list","add","request","operate","delete"};

                documentNameNew = new String[]{"好友列表","添加好友","申请列表","申请操作","好友删除",};
                documentUrlNew = new String[]{"List","Add","Request","Operate","Delete"};

                break;
            // An unknown key gets empty arrays, so load builds an empty list rather than failing
            // on null arrays.
            default:
                documentName = new String[0];
                documentUrl = new String[0];
                documentNameNew = new String[0];
                documentUrlNew = new String[0];
                break;
        }
        // The new set is shown first, which matches the initial isNew value of true.
        load(documentNameNew,documentUrlNew,true);
    }
    /**
     * The View parameter lets this method serve as a layout click handler; the clicked view must
     * be a TextView because the cast below would fail on any other view type.
     */
    public void handoff(View view){
        // The flag is toggled before it is checked, so the branch shows the set being switched to.
        // The button label then offers the opposite set.
        isNew = !isNew;
        TextView button = (TextView)view;
        if(isNew){
            load(documentNameNew,documentUrlNew,true);
            button.setText("切换旧版");
        }else{
            load(documentName,documentUrl,false);
            button.setText("切换新版");
        }
    }
    /**
     * The parameters hide the fields of the same names, so the arrays passed in are the ones
     * listed. This lets a single method render either set.
     */
    private void load(String[] documentName,String[] documentUrl,boolean isNew){
       // The prefix text begins with the literal characters "URL + " and only the folder differs
       // between the two sets: main/backend/ for the new set and main/api/ for the old set.
       String head  = isNew ? "URL + main/backend/" : "URL + main/api/";
        RecyclerView list = findViewById(R.id.list);
        List<DocumentTypeBean> beans = new ArrayList<>();
        // The bound i <= length-1 is the same as i < length. A zero-length array runs no
        // iterations, and the name array's length drives the loop, so a shorter url array would
        // overrun its bounds.
        for(int i=0;i<=documentName.length-1;i++){
            DocumentTypeBean bean = new DocumentTypeBean();
            bean.name = documentName[i];
            // The path is built as prefix + category key + "/" + file + ".php". For example, type
            // "user" with the new file "Register" gives "URL + main/backend/user/Register.php",
            // and the old file "register" gives "URL + main/api/user/register.php".
            bean.url = head + type + "/"+documentUrl[i]+".php";
            // The bare endpoint name is kept apart from the full path so the adapter can use
            // either one.
            bean.file = documentUrl[i];
            // Each row records which set it came from, so the adapter can tell old and new rows
            // apart without reading the activity's flag.
            bean.isNew = isNew;
            beans.add(bean);
        }
        // Every call installs a fresh layout manager and adapter on the same RecyclerView, which
        // replaces the previous rows completely instead of merging with them.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new DocumentTypeAdapter(beans,this));
    }
    /**
     * This is a click handler that finishes the activity and returns to the screen that launched
     * it.
     */
    public void end(View view){
        finish();
    }
}
