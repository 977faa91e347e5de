/*
 * Admin screen that lists forum plates page by page, searches them, adds new plates with an
 * optional icon, and applies changes reported back from a plate's own screen. loadData and
 * loadSearchData each post a form to one endpoint on a background thread, parse a JSON reply
 * carrying code, data and msg, and hand every view change back through runOnUiThread. The counters
 * num and searchNum serve both as the offset sent to the server and as the count of rows each list
 * holds. A scroll listener asks for the next page when the scroll view reaches its end, guarded by
 * isLoadMore and isSearchLoadMore. onActivityResult relies on the public fields position and
 * searchPosition already holding the index of the row that was opened.
 */
package com.BrariLin.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.interent.GlideEngine;
import com.BrariLin.project.ApiPlateAdapter;
import com.BrariLin.project.ApiPlateBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiPlate extends AppCompatActivity {
    private EditText editText;
    /**
     * The activity itself, used wherever an Activity is required: adapters, toasts, dialogs, the
     * album picker and starting other screens.
     */
    private Activity instance;
    /**
     * Application context, used only for Glide loads and color lookups, which do not need the
     * activity.
     */
    private Context context;
    private TextView search;
    /**
     * Main-list and search-result adapters; each is replaced on a first page and appended to on
     * later pages, so the append paths need an earlier first page to have created it.
     */
    private ApiPlateAdapter myListAdapter,mySearchListAdapter;
    /**
     * Search term captured when a search starts; every later search page reuses it, so editing the
     * box afterwards does not change the query being paged.
     */
    private String content;
    /**
     * rv is only the container handed to the image preview; list and searchList are shown
     * alternately, never together.
     */
    private RecyclerView rv,list,searchList;
    /**
     * Record whether the bottom panel or the add card is open, so the back key closes it before
     * leaving the screen.
     */
    private boolean isOperate,isDialog;
    private RelativeLayout loadSpace;
    private LinearLayout emptySpace;
    /**
     * Indices of the tapped row in the main and search adapters; this class writes position only
     * when matching a search row back to the main list.
     */
    public int position,searchPosition;
    /**
     * num is the main-list offset and row count, starting at 0; searchNum is the same for search
     * results and is reset by search().
     */
    private int num=0,searchNum;
    /**
     * Page size: a reply with exactly this many rows means another page may follow. Example: 15
     * rows sets isLoadMore and moves the offset to 15; a later reply of 7 clears it and leaves the
     * offset at 22.
     */
    private final int PAGE_NUM=15;
    /**
     * True only after a full page; the scroll listener clears it before requesting, and failure
     * paths set it again so the same offset can be retried.
     */
    private boolean isLoadMore=false;
    private boolean isSearchLoadMore=false;
    public boolean isSearch=false;
    private final int UPDATE_PLATE_CODE=2;
    /**
     * Local file of the picked icon; the empty string means no icon, and addPlate attaches a file
     * part only when this is non-empty.
     */
    private String path="";
    /**
     * Single endpoint for the list, search and add commands, told apart by the command field.
     */
    private final String URL= My.url+"main/backend/forum/AdminPlate.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_plate);
        instance=this;
        context=getApplicationContext();
        //设置操作
        ImageView operate=findViewById(R.id.operate);
        // Button images are fetched from server paths rather than bundled resources, using the
        // shared request options and a crossfade.
        Glide.with(context)
                .load(My.url+"file/public/operate.png")
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(operate);
        //设置加载时显示界面
        GifImageView load=findViewById(R.id.load);
        // Animated loading indicator inside loadSpace, which stays visible until the first list
        // request finishes.
        load.setImageResource(R.drawable.load);
        //显示原本的按钮
        ImageView icon=findViewById(R.id.icon);
        // The icon slot shows the add placeholder until an image is picked; deleteImage and a
        // successful add restore it.
        Glide.with(context)
                .load(My.url+"file/public/add.png")
                .into(icon);
        //显示取消按钮
        ImageView deleteImage=findViewById(R.id.deleteImage);
        Glide.with(context)
                .load(My.url+"file/public/delete.png")
                .into(deleteImage);
        //加载界面
        loadSpace=findViewById(R.id.loadSpace);
        //列表控件
        list=findViewById(R.id.list);
        searchList=findViewById(R.id.searchList);
        //提示信息界面
        emptySpace=findViewById(R.id.emptySpace);
        //搜索框
        editText=findViewById(R.id.searchEdit);
        //搜索控件
        search=findViewById(R.id.search);
        //加载图片的容器
        rv=findViewById(R.id.rv);
        //scrollView
        NestedScrollView scroll=findViewById(R.id.scroll);
        //滑动到底部时加载更多
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // True only when scrolled exactly to the end: content height minus viewport
                // height. Example: 2400 px of content in a 1600 px view reaches the end at scrollY
                // 800.
                if(scrollY==v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()){
                    // isSearch decides which list is paged, so after an add or a cleared box the
                    // main list pages again.
                    if(isSearch){
                        // Clearing the flag first keeps repeated scroll callbacks at the end from
                        // starting a second request for the same offset while one is running.
                        if(isSearchLoadMore){
                            isSearchLoadMore=false;
                            loadSearchData(true);
                        }
                    }else{
                        if(isLoadMore) {
                            isLoadMore=false;
                            loadData(true);
                        }
                    }
                }
            }
        });
        //设置搜索框随条件改变
        updateText();
        //绑定输入操作并设置编辑器操作
        editOperate();
        // First page, sent with offset num, which is still 0 here.
        loadData(false);
    }
    //获取板块列表
    private void loadData(boolean isMore){
        // Switching lists happens on the calling thread, before the request starts.
        list.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.GONE);
        // Network and parsing run off the main thread; every view update below is posted back to
        // it.
        new Thread(){
            @Override
            public void run() {
                try {
                    // Form fields: the current user, the plate_list command and num as the paging
                    // offset.
                    RequestBody data= new HttpBody()
                            .add("user",My.user)
                            .add("command","plate_list")
                            .add("num", String.valueOf(num))
                            .build();
                    // A network failure here ends up in the IOException branch, a malformed reply
                    // in the JSONException branch.
                    String response= Module.http(URL,data);
                    JSONObject json = new JSONObject(response);
                    // Code 1 means success with a data array; any other code carries a msg that is
                    // shown to the user.
                    int code=json.getInt("code");
                    if(code==1){
                        List<ApiPlateBean> list=new ArrayList<>();
                        String jsonData=json.getString("data");
                        // Each row is parsed as a string map; a key missing from a row leaves the
                        // matching bean field null.
                        List<Map<String,String>> data2=new Gson().fromJson(jsonData,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int dataNum=data2.size();
                        isLoadMore=dataNum==PAGE_NUM;
                        // num advances before the rows reach the adapter, so it already counts
                        // them when the next page is requested.
                        num+=dataNum;
                        // The empty state is only decided on a first page; later pages never show
                        // or hide it.
                        if(dataNum==0&&!isMore) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        }else if(dataNum>0&&!isMore){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptySpace.setVisibility(View.GONE);
                                }
                            });
                        }
                        // The end-of-list footer appears after a short, non-empty page or an
                        // empty follow-up page. A first load that returns a full page or nothing
                        // hides it; a follow-up full page leaves it unchanged.
                        if((dataNum>0||isMore)&&dataNum<PAGE_NUM){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                                }
                            });
                        }else if(!isMore){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                                }
                            });
                        }
                        // Each map becomes one bean; the icon value passes through Module.filter
                        // before it is stored as the image.
                        for (Map<String, String> map : data2) {
                            ApiPlateBean item=new ApiPlateBean();
                            item.name=map.get("name");
                            item.content=map.get("content");
                            item.user=map.get("user");
                            item.id=map.get("id");
                            item.image= Module.filter(map.get("icon"));
                            item.type=map.get("type");
                            list.add(item);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Later pages append to the existing adapter; a first page builds
                                // a new layout manager and adapter, dropping any rows shown
                                // before.
                                if(isMore){
                                    myListAdapter.addData(list);
                                }else{
                                    LinearLayoutManager manager = new LinearLayoutManager(instance);
                                    // Qualified with ApiPlate.this because the local list of beans
                                    // hides the RecyclerView field.
                                    ApiPlate.this.list.setLayoutManager(manager);
                                    myListAdapter = new ApiPlateAdapter(list,instance);
                                    ApiPlate.this.list.setAdapter(myListAdapter);
                                }
                            }
                        });
                    }else {
                        // On an error code num was not advanced, so restoring isLoadMore for a
                        // later page lets the next scroll retry the same offset.
                        final String msg=json.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Module.ta(instance,msg);
                                if(isMore){
                                    isLoadMore=true;
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a network failure a later page only gets a toast and can be
                            // retried by scrolling; a first page replaces the content area with an
                            // error view whose retry calls loadData(false).
                            if(isMore){
                                Module.ta(instance,"加载失败，请重试");
                                isLoadMore=true;
                            }else {
                                Module.requestErrorView(findViewById(R.id.contentSpace), () -> loadData(false));
                            }
                        }
                    });
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isMore){
                                Module.ta(instance,"数据解析失败，请重试");
                                isLoadMore=true;
                            }else {
                                // A parse failure on a first page shows an error view with the
                                // json_error text and a retry action that does nothing.
                                Module.requestErrorView(findViewById(R.id.contentSpace), () -> {
                                },false,getResources().getString(R.string.json_error));
                            }
                        }
                    });
                }
                // Runs after success and after each caught failure, so the loading overlay is
                // hidden in every handled case.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSpace.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }
    //加载搜索结果
    private void loadSearchData(boolean isMore) {
        // Search is refused while the main list holds no rows; the check reads num, not searchNum.
        if(num==0){
            Module.ta(instance,"暂无可搜索的板块");
            return;
        }
        // Lists are swapped and the loading overlay shown before the request, on the calling
        // thread.
        list.setVisibility(View.GONE);
        loadSpace.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.VISIBLE);
        new Thread(){
            @Override
            public void run() {
                try {
                    // Same form as the list request, but with the plate_search command, searchNum
                    // as the offset and the captured term.
                    RequestBody data= new HttpBody()
                            .add("user",My.user)
                            .add("command","plate_search")
                            .add("num", String.valueOf(searchNum))
                            .add("content",content)
                            .build();
                    String response= Module.http(URL,data);
                    JSONObject json = new JSONObject(response);
                    int code=json.getInt("code");
                    if(code==1){
                        List<ApiPlateBean> list=new ArrayList<>();
                        String jsonData=json.getString("data");
                        List<Map<String,String>> data2=new Gson().fromJson(jsonData,new TypeToken<List<Map<String,String>>>(){}.getType());
                        int dataNum=data2.size();
                        // The same full-page rule as the main list, kept in the search flag and
                        // counter.
                        isSearchLoadMore=dataNum==PAGE_NUM;
                        searchNum +=dataNum;
                        if(dataNum==0&&!isMore) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptySpace.setVisibility(View.VISIBLE);
                                }
                            });
                        }else if(dataNum>0&&!isMore){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    emptySpace.setVisibility(View.GONE);
                                }
                            });
                        }
                        if((dataNum>0||isMore)&&dataNum<PAGE_NUM){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE);
                                }
                            });
                        }else if(!isMore){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                                }
                            });
                        }
                        // The local content hides the field of the same name, so the search term
                        // itself is not changed here.
                        for (Map<String, String> map : data2) {
                            final String url=Module.filter(map.get("icon"));
                            String content=map.get("content");
                            ApiPlateBean item=new ApiPlateBean();
                            item.name=map.get("name");
                            item.content=content;
                            item.user=map.get("user");
                            item.id=map.get("id");
                            item.image=url;
                            item.type=map.get("type");
                            list.add(item);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A first search page replaces the adapter and scrolls back to the
                                // top so results start in view; later pages append.
                                if(isMore){
                                    mySearchListAdapter.addData(list);
                                }else{
                                    LinearLayoutManager manager = new LinearLayoutManager(instance);
                                    searchList.setLayoutManager(manager);
                                    mySearchListAdapter = new ApiPlateAdapter(list,instance);
                                    searchList.setAdapter(mySearchListAdapter);
                                    NestedScrollView v=findViewById(R.id.scroll);
                                    v.smoothScrollTo(0,0);
                                }
                            }
                        });
                    }else {
                        final String msg=json.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Module.ta(instance,msg);
                                if(isMore){
                                    isSearchLoadMore=true;
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Search failures only show a toast, on first and later pages alike; no error
                    // view is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Module.ta(instance,"请检查网络连接");
                            if(isMore){
                                isSearchLoadMore=true;
                            }
                        }
                    });
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Module.ta(instance,"请求数据加载失败");
                            if(isMore){
                                isSearchLoadMore=true;
                            }
                        }
                    });
                }
                // Hides the overlay after success or any caught failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSpace.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }
    //设置文字改变事件
    private void updateText(){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the box rather than s; both hold the same text at this point.
                String str=String.valueOf(editText.getText());
                // Clearing the box leaves search mode: the search label is greyed and results
                // hidden; the main list returns when it has rows, and otherwise the empty state is
                // left as it was.
                if (str.equals("")) {
                    isSearch=false;
                    search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
                    searchList.setVisibility(View.GONE);
                    if(num!=0){
                        list.setVisibility(View.VISIBLE);
                        emptySpace.setVisibility(View.GONE);
                    }else {
                        list.setVisibility(View.GONE);
                    }
                } else {
                    // Typing only changes the label color; no search runs until search() is
                    // called.
                    search.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    //绑定输入操作并设置编辑器操作
    private void editOperate(){
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key runs the same path as the search button; returning
                // true consumes the action, and any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(null);
                    return true;
                }
                return false;
            }
        });
    }
    //搜索按钮
    public void search(View view) {
        // The term is stored in the field so later search pages request the same text.
        content=editText.getText().toString();
        // An empty term does nothing, leaving the current mode as it is.
        if(!content.equals("")){
            isSearch=true;
            // The offset restarts at 0 and a first page is requested, which replaces any earlier
            // results.
            searchNum=0;
            loadSearchData(false);
            Module.endInput(editText);
        }
    }
    //底部操作开始
    public void operateStart(View view){
        // Flag set for onBackPressed, which closes this panel first.
        isOperate=true;
        Module.bottomStart(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }
    //底部操作结束
    public void operateEnd(View view){
        isOperate=false;
        Module.bottomEnd(findViewById(R.id.operateSpace),findViewById(R.id.operateLayout));
    }
    //卡片控件显示
    public void dialogStart(View view){
        isDialog=true;
        // Opening the add card also closes the bottom panel, so at most one of the two is open.
        Module.cardStart(findViewById(R.id.dialogSpace));
        operateEnd(null);
    }
    //卡片控件隐藏
    public void dialogEnd(View view){
        isDialog=false;
        Module.cardEnd(findViewById(R.id.dialogSpace));
        Module.endInput(editText);
    }
    //选择图片
    public void selectImage(View view){
        // The album opens only when the storage permission check passes; otherwise a toast is
        // shown.
        if(Module.checkStoragePermission(context)){
            // Single-image album with cropping on, the puzzle menu off and compression quality
            // 100, loading thumbnails through GlideEngine.
            EasyPhotos.createAlbum(
                    (FragmentActivity) instance,
                    false,
                    new GlideEngine()
            ).setPuzzleMenu(false)
                    .isCrop(true)
                    .setCompressionQuality(100)
                    .start(new SelectCallback() {
                        @Override
                        public void onResult(ArrayList<Photo> photos, ArrayList<String> paths, boolean isOriginal) {
                            // Only the first returned path is kept; the preview is decoded from
                            // that file and the delete button appears so the choice can be undone.
                            path=paths.get(0);
                            ImageView imgView=findViewById(R.id.icon);
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            imgView.setImageBitmap(bitmap);
                            findViewById(R.id.deleteImage).setVisibility(View.VISIBLE);
                        }
                    });
        }else{
            Module.ta(instance,"未开启存储权限");
        }
    }

    //添加板块
    public void addPlate(View view){
        // Reads the four fields of the add card; only name and moderator account are required,
        // content and type may be empty.
        EditText nameEdit=findViewById(R.id.nameEdit),
                contentEdit=findViewById(R.id.contentEdit),
                userEdit=findViewById(R.id.userEdit),
                typeEdit=findViewById(R.id.typeEdit);
        final String name=nameEdit.getText().toString(),
                content=contentEdit.getText().toString(),
                user=userEdit.getText().toString(),
                type=typeEdit.getText().toString();
        if(name.equals("")||user.equals("")){
            Module.ta(instance,"板块名称或版主账号不能为空");
            return;
        }
        // The loading dialog stays up until the thread ends, which calls Module.endDialog after
        // success or a caught failure.
        Module.loadDialog(instance);
        new Thread(){
            @Override
            public void run() {
                try {
                    // A multipart body is built so the optional icon file can travel with the
                    // fields; api_user carries the moderator account.
                    MultipartBody.Builder builder=new HttpBody()
                            .add("user",My.user)
                            .add("command","plate_add")
                            .add("name",name)
                            .add("content",content)
                            .add("api_user",user)
                            .add("type",type)
                            .getMultipartBuilder();
                    // The file is attached under the part name file with type image/jpg, only when
                    // an icon was picked.
                    if(!path.equals("")){
                        File file=new File(path);
                        builder.addFormDataPart("file",file.getName(),
                                RequestBody.create(MediaType.parse("image/jpg"), file));
                    }

                    String response= Module.http(URL,builder.build());
                    JSONObject json = new JSONObject(response);

                    // Both code and msg are read, so msg is shown on success as well as failure; a
                    // reply without msg goes to the JSONException branch.
                    final int code=json.getInt("code");
                    final String msg=json.getString("msg");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Module.ta(instance,msg);
                            //操作成功清空内容
                            if(code==1){
                                // On success the form and icon are reset, the card closed and the
                                // list reloaded so the new plate shows up.
                                userEdit.setText("");
                                contentEdit.setText("");
                                nameEdit.setText("");
                                typeEdit.setText("");
                                //恢复图标
                                ImageView icon=findViewById(R.id.icon);
                                Glide.with(context)
                                        .load(My.url+"file/public/add.png")
                                        .into(icon);
                                path="";
                                //关闭添加板块界面
                                dialogEnd(null);
                                //刷新数据
                                num=0;
                                loadData(false);
                                //如果在搜索页面，结束搜索页面
                                if(isSearch){
                                    // Clearing isSearch sends later scroll paging to the main
                                    // list; the search text stays in the box.
                                    list.setVisibility(View.VISIBLE);
                                    searchList.setVisibility(View.GONE);
                                    isSearch=false;
                                }
                                ((NestedScrollView)findViewById(R.id.scroll)).smoothScrollTo(0,0);
                            }
                        }
                    });
                }catch (IOException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Module.ta(instance,"请检查网络连接");
                        }
                    });
                }catch (JSONException e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Module.ta(instance,"请求数据加载失败");
                        }
                    });
                }
                // Called on the worker thread once the request has finished, whether it succeeded
                // or failed in a caught way.
                Module.endDialog();
            }
        }.start();
    }

    //板块具体内容界面
    public void apiForum(String id,String name){
        // The plate screen receives the id and name, and its result returns to onActivityResult
        // under UPDATE_PLATE_CODE.
        Intent intent=new Intent(instance,ApiForum.class);
        intent.putExtra("id",id);
        intent.putExtra("name",name);
        startActivityForResult(intent,UPDATE_PLATE_CODE);
    }
    //板块属性界面
    public void plateConfig(View view){
        // Opened without a result request; the bottom panel is closed afterwards.
        startActivity(new Intent(instance,ApiPlateConfig.class));
        operateEnd(null);
    }
    //预览照片
    public void loadImage(String url){
        // The preview takes a list and a start index, so a single-image list starting at 0 is
        // passed along with rv.
        ArrayList<String> list=new ArrayList<>();
        list.add(url);
        Module.loadImage(instance,list,0,rv);
    }
    //删除图片
    public void deleteImage(View view){
        //清除原有数据
        path="";
        //恢复图标
        ImageView imgView=findViewById(R.id.icon);
        // view is the delete button itself; it hides until another image is picked, and the
        // cleared path means addPlate sends no file.
        view.setVisibility(View.GONE);
        Glide.with(context)
                .load(My.url+"file/public/add.png")
                .into(imgView);
    }
    @Override
    public void onBackPressed() {
        // Back closes the bottom panel first, then the add card, and leaves the screen only when
        // neither is open.
        if(isOperate){
            operateEnd(null);
            return;
        }
        if(isDialog){
            dialogEnd(null);
            return;
        }
        finish();
    }
    //结束界面
    public void end(View view){
        finish();
    }
    //搜索板块在主界面的绝对位置
    private int searchListPosition(String id,ApiPlateAdapter adapter){
        // Linear scan by id over the adapter's rows; -1 when the id is absent, such as a result
        // not yet paged into the main list. Example: a match at index 3 returns 3.
        for(int i=0;i<adapter.data.size();i++){
            if(adapter.data.get(i).id.equals(id)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies the changes reported by the plate screen to one adapter's row. Position -1 changes
     * nothing. A delete removes the row. Otherwise only fields whose "...Set" flag is true are
     * overwritten.
     */
    private void updateListItem(ApiPlateAdapter adapter,Intent intent,int position){
        if(position==-1){
            return;
        }
        if(intent.getBooleanExtra("delete",false)){
            // Compared by identity to pick which counter to lower, so the deleted row is no longer
            // counted in the paging offset.
            if(adapter==mySearchListAdapter){
                searchNum--;
                // Removing the last search result swaps the result list for the empty state.
                if(searchNum==0){
                    searchList.setVisibility(View.GONE);
                    emptySpace.setVisibility(View.VISIBLE);
                }
            }else{
                num--;
                // Removing the last main row shows the empty state and hides the end-of-list
                // footer.
                if(num==0){
                    emptySpace.setVisibility(View.VISIBLE);
                    findViewById(R.id.bottomSpace).setVisibility(View.GONE);
                }
            }
            adapter.removeItem(position);
        }else{
            // Search and main rows come from separate parses, so the same plate is held in
            // separate beans and each adapter's bean is updated on its own.
            ApiPlateBean data=adapter.data.get(position);
            if(intent.getBooleanExtra("nameSet",false)){
                data.name=intent.getStringExtra("name");
            }
            if(intent.getBooleanExtra("contentSet",false)){
                data.content=intent.getStringExtra("content");
            }
            if(intent.getBooleanExtra("userSet",false)){
                data.user=intent.getStringExtra("user");
            }
            if(intent.getBooleanExtra("iconSet",false)){
                data.image=intent.getStringExtra("icon");
            }
            if(intent.getBooleanExtra("typeSet",false)){
                data.type=intent.getStringExtra("type");
            }
            // Only the changed row is redrawn.
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Results other than RESULT_OK, such as backing out of the plate screen, change nothing.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case UPDATE_PLATE_CODE:
                    // In search mode the opened row is read from the search adapter at
                    // searchPosition; its id finds the same plate in the main list, whose index
                    // differs, and both rows are updated; a -1 from the lookup skips the main
                    // list.
                    if(isSearch){
                        String id=mySearchListAdapter.data.get(searchPosition).id;
                        position=searchListPosition(id,myListAdapter);
                        updateListItem(myListAdapter,result,position);
                        updateListItem(mySearchListAdapter,result,searchPosition);
                    }else{
                        // Outside search mode position already points at the opened row in the
                        // main list.
                        updateListItem(myListAdapter,result,position);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
