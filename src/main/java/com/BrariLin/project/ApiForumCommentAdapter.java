/*
 * Lists the comments on a forum post and lets each comment expand its replies in a nested
 * RecyclerView. Each ApiForumCommentBean carries its own reply list, a reply adapter and num, the
 * count of replies already fetched. onBindViewHolder shows an expand button with the reply count,
 * and tapping it runs loadAnswer on a background thread. loadAnswer posts the user, num, the
 * command and the comment id to the activity's URL and parses the JSON reply into beans. Back on
 * the UI thread it either creates the nested ApiForumAnswerAdapter or appends to it. Tapping a
 * comment's space area hands the comment id and position to the hosting ApiForumQuery activity.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiForumQuery;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiForumCommentAdapter extends RecyclerView.Adapter<ApiForumCommentAdapter.MyViewHolder> {
    /**
     * Comment rows. Each bean also holds its reply state, so that state survives when a holder is
     * recycled for another row.
     */
    public List<ApiForumCommentBean> data;

    private Context context;
    private View view;

    /**
     * Page size that reply pages are measured against. A page of exactly this many replies keeps
     * the expand button, and a smaller page hides it.
     */
    private final int pageNum = 10;

    public ApiForumCommentAdapter(List<ApiForumCommentBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //追加数据
    public void addData(List<ApiForumCommentBean> data) {
        // The old size is taken before adding so the insert range starts at the first new row.
        int startPosition = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startPosition, data.size());
    }

    //移除数据
    public void removeItem(int position) {
        this.data.remove(position);
        // Rows after the removed one shift down. The range-changed call rebinds them so their
        // click listeners capture the new positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.data.size());
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_forum_comment_list, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Loads the avatar URL with the shared request options and cross-fade from My.
        Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        holder.content.setText(data.get(position).content);
        holder.time.setText(data.get(position).time);

        // answer is the total reply count. At 0 or below, the expand button and its area are
        // hidden. A value of 3 puts 3 into the expand label.
        int answer = data.get(position).answer;
        if (answer > 0) {  //可加载回复消息
            String answerText = "—展开" + answer + "条回复";
            holder.answer.setText(answerText);
            holder.answer.setVisibility(View.VISIBLE);
            holder.answerSpace.setVisibility(View.VISIBLE);
        } else {
            holder.answer.setVisibility(View.GONE);
            holder.answerSpace.setVisibility(View.GONE);
        }
        // A recycled holder may have shown another comment, so the nested list is reset from the
        // bean on every bind. It gets the bean's own reply adapter if replies were loaded, and
        // otherwise no adapter and it is hidden.
        if (data.get(position).myListAdapter != null) {
            // The layout manager is set once per holder and kept across rebinds.
            if (holder.list.getLayoutManager() == null) {
                holder.list.setLayoutManager(new LinearLayoutManager(context));
            }
            holder.list.setAdapter(data.get(position).myListAdapter);
            holder.list.setVisibility(View.VISIBLE);
        } else {
            holder.list.setAdapter(null);
            holder.list.setVisibility(View.GONE);
        }
        holder.answer.setOnClickListener(v -> {
            // The button is hidden and the spinner shown before the request starts, so the gone
            // button can't be tapped again while this load runs.
            holder.loading.setImageResource(R.drawable.loading);
            holder.answer.setVisibility(View.GONE);
            holder.loading.setVisibility(View.VISIBLE);
            //加载回复消息
            loadAnswer((ApiForumQuery) holder.itemView.getContext(), holder, position);
        });
        holder.space.setOnClickListener(v->{
            // As with reply rows, type, id and position are written into the activity before
            // operateStart reads them.
            ApiForumQuery query = (ApiForumQuery)holder.itemView.getContext();
            query.type = "comment";
            query.operateId = data.get(position).id;
            query.commentPosition = position;
            query.operateStart();
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView head;
        private TextView name;
        private TextView user;
        private TextView content;
        private TextView time;
        private TextView answer;
        private RelativeLayout answerSpace;
        private GifImageView loading;
        private RecyclerView list;

        private LinearLayout space;

        public MyViewHolder(View itemView) {
            super(itemView);

            head = itemView.findViewById(R.id.head);
            name = itemView.findViewById(R.id.name);
            user = itemView.findViewById(R.id.user);
            content = itemView.findViewById(R.id.content);
            time = itemView.findViewById(R.id.time);

            answer = itemView.findViewById(R.id.answer);
            answerSpace = itemView.findViewById(R.id.answerSpace);
            loading = itemView.findViewById(R.id.loading);
            list = itemView.findViewById(R.id.list);

            space = itemView.findViewById(R.id.space);
        }
    }

    //加载回复消息
    private void loadAnswer(ApiForumQuery activity, MyViewHolder holder, int position) {
        // Network work runs on a plain thread, and every view change is posted back with
        // runOnUiThread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // num tells the server how many replies this comment already has. The first
                    // request sends 0, and later requests send the running total.
                    RequestBody body = new HttpBody()
                            .add("user", My.user)
                            .add("num", String.valueOf(data.get(position).num))
                            .add("command", "answer_list")
                            .add("id", data.get(position).id)
                            .build();
                    // Module.http blocks on this thread. An IOException goes to the network-error
                    // branch below.
                    String json = Module.http(activity.URL, body);
                    JSONObject object = new JSONObject(json);
                    // Only code 1 counts as success. Any other code shows the server's msg and
                    // brings back the expand button.
                    int code = object.getInt("code");
                    if (code == 1) {
                        // A fresh list is made for each successful page, so it holds only this
                        // page's replies. On a later page, those replies are what gets appended to
                        // the existing nested adapter.
                        data.get(position).data = new ArrayList<>();
                        String msgData = object.getString("data");
                        Gson gson = new Gson();
                        List<Map<String, String>> mapList = gson.fromJson(msgData, new TypeToken<List<Map<String, String>>>() {}.getType());
                        // This is decided before num is raised. Zero loaded means this is the
                        // first page and the adapter must be created; anything more means append.
                        boolean isSecond = data.get(position).num > 0;  //是否追加回复列表
                        int size = mapList.size();  //返回回复消息条数

                        // num is raised right after parsing so the next request asks for the
                        // following page. For example, two full pages of 10 take num from 0 to 20.
                        data.get(position).num += size;

                        activity.runOnUiThread(() -> {
                            // The holder may have been recycled for another row while the request
                            // ran. In that case its views are left alone.
                            if (holder.getAdapterPosition() != position) {
                                return;
                            }
                            // With pageNum 10, a page of 7 ends the list and hides the button
                            // area. A page of 10 shows the button again with a load-more label.
                            if (size < pageNum) {  //消息读取完
                                holder.answerSpace.setVisibility(View.GONE);
                            } else if (size == pageNum) {  //还有更多消息
                                holder.answer.setText("—展开更多回复");
                                holder.answer.setVisibility(View.VISIBLE);
                            }
                        });

                        for (Map<String, String> map : mapList) {
                            // The avatar value passes through Module.filter before it is stored.
                            // The other fields are copied from the map as they are.
                            String head = Module.filter(map.get("head"));
                            ApiForumAnswerBean bean = new ApiForumAnswerBean();
                            bean.id = map.get("id");
                            bean.head = head;
                            bean.name = map.get("name");
                            bean.user = map.get("user");
                            bean.content = map.get("content");
                            bean.time = map.get("time");
                            data.get(position).data.add(bean);
                        }

                        activity.runOnUiThread(() -> {
                            // The bean is updated even if the holder now shows another row, so the
                            // replies appear when this comment is bound again.
                            if (isSecond) {
                                data.get(position).myListAdapter.addData(data.get(position).data);
                            } else {
                                data.get(position).myListAdapter = new ApiForumAnswerAdapter(data.get(position).data, activity, position);
                                // Views are touched only while the holder still shows this
                                // comment. Otherwise the next bind attaches the adapter stored in
                                // the bean.
                                if (holder.getAdapterPosition() == position) {
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                                    holder.list.setLayoutManager(layoutManager);
                                    holder.list.setAdapter(data.get(position).myListAdapter);
                                    holder.list.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // If msg is missing, getString throws JSONException, which moves control
                        // to the parse-error branch.
                        String msg = object.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(activity, msg);
                            restoreAnswer(holder, position);
                        });
                    }
                } catch (IOException e) {
                    // If the request fails, a toast is shown and the expand button comes back so
                    // the user can try again.
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请检查网络连接");
                        restoreAnswer(holder, position);
                    });
                } catch (JSONException e) {
                    // Malformed or unexpected JSON is handled the same way, with its own message.
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请求数据加载失败");
                        restoreAnswer(holder, position);
                    });
                }
                // This runs after success and after each caught failure, so the spinner is hidden
                // in all of those cases.
                activity.runOnUiThread(() -> holder.loading.setVisibility(View.GONE));
            }
        };
        thread.start();
    }

    /**
     * The expand button comes back only if the holder still shows this comment, because a recycled
     * holder belongs to another row.
     */
    private void restoreAnswer(MyViewHolder holder, int position) {
        if (holder.getAdapterPosition() == position) {
            holder.answer.setVisibility(View.VISIBLE);
        }
    }
}
