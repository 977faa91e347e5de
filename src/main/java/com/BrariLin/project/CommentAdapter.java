/*
 * Drives a forum thread's comment list, where each row carries two nested reply lists: list for
 * replies paged from the server into myListAdapter, and list2 for freshly fetched replies in
 * myListAdapter2. Reply adapters live on each CommentBean rather than on the holder, so a recycled
 * holder just rebinds whatever adapters its current comment owns. loadAnswer pages replies on a
 * background thread and loadNewAnswer fetches one new reply; each creates or extends the adapters
 * in a UI-thread post, directly or through loadAnswerData. Each UI post that touches the holder's
 * views first checks that the holder still shows the same position, while bean state is updated
 * regardless.
 */
package com.BrariLin.project;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.Amin;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.home.ForumQuery;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.MyViewHolder> {
    public List<CommentBean> data;
    private android.content.Context context;
    private android.view.View view;

    public CommentAdapter(List<CommentBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    public void addData(List<CommentBean> dataAdd) {
        int firstAddPos = data.size();//便于更新
        data.addAll(dataAdd);
        // The start index is read before addAll, so 10 comments plus 10 more reports rows 10 to 19
        // as inserted.
        notifyItemRangeInserted(firstAddPos, dataAdd.size());
    }
    public void removeItem(int position) {
        data.remove(position);
        //通知数据与界面重新绑定
        notifyItemRemoved(position);
        // Rows from position onward are rebound so the indices captured by each row's click
        // listeners are refreshed. Without this, later rows would act on their old index.
        notifyItemRangeChanged(position, data.size());
    }

    @androidx.annotation.NonNull
    @Override
    public MyViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        view = android.view.View.inflate(context, R.layout.comment_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull MyViewHolder holder, int position) {
        com.bumptech.glide.Glide.with(view).load(data.get(position).head).apply(My.requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.time.setText(data.get(position).time);
        holder.address.setText(data.get(position).address);
        // answerData holds one reply as JSON delivered with the comment, and it is shown in list
        // through loadAnswerData. That call's UI step runs inline because binding already happens
        // on the main thread. The string is then cleared so later rebinds skip it, and answer
        // drops by one because that reply is already visible, e.g. 5 becomes "expand 4".
        if (data.get(position).answerData != null && !data.get(position).answerData.equals("")) {
            try {
                JSONObject answerData = new JSONObject(data.get(position).answerData);
                loadAnswerData(answerData, position, (ForumQuery) holder.itemView.getContext(), holder, true);
                data.get(position).answerData = "";
                data.get(position).answer--;
            } catch (JSONException e) {
                System.out.println("Error of LoadAnswerData:" + e.getMessage());
            }
        }
        // Holders are recycled, so the nested lists and the loading gif follow this comment's state.
        holder.loading.setVisibility(android.view.View.GONE);
        // Both nested lists are rebound from the bean on every bind. list2 shows myListAdapter2
        // only while isHasNewAnswer is set and is hidden otherwise.
        bindAnswerList(holder.list, data.get(position).myListAdapter);
        bindAnswerList(holder.list2, data.get(position).isHasNewAnswer ? data.get(position).myListAdapter2 : null);
        int answer = data.get(position).answer;
        // answer is the count of replies still to fetch. The label reads "—展开N条回复" (expand N
        // replies), and a count of 0 or less hides the whole reply bar.
        if (answer > 0) {
            String answerText = "—展开" + answer + "条回复";
            holder.answer.setText(answerText);
            holder.answer.setVisibility(android.view.View.VISIBLE);
            holder.answerSpace.setVisibility(android.view.View.VISIBLE);
            // Tapping swaps the label for the loading gif and hides list2 while the paged load
            // runs. num is the offset of replies already fetched for this comment.
            holder.answer.setOnClickListener((v) -> {
                holder.loading.setImageResource(R.drawable.loading);
                holder.answer.setVisibility(android.view.View.GONE);
                holder.loading.setVisibility(android.view.View.VISIBLE);
                holder.list2.setVisibility(android.view.View.GONE);
                ForumQuery context = (ForumQuery) holder.itemView.getContext();
                loadAnswer(data.get(position).num, context, holder, position);
            });
        } else {
            holder.answerSpace.setVisibility(android.view.View.GONE);
        }
        // vip selects the badge: 1 shows user_vip, 3 shows svip, 2 shows the mark image instead,
        // and any other value hides both.
        int vip = data.get(position).vip;
        if (vip == 1) {
            holder.vip.setVisibility(android.view.View.VISIBLE);
            holder.vip.setImageResource(R.drawable.user_vip);
            holder.mark.setVisibility(android.view.View.GONE);
        } else if (vip == 2) {
            holder.mark.setVisibility(android.view.View.VISIBLE);
            holder.vip.setVisibility(android.view.View.GONE);
        } else if (vip == 3) {
            holder.vip.setVisibility(android.view.View.VISIBLE);
            holder.vip.setImageResource(R.drawable.svip);
            holder.mark.setVisibility(android.view.View.GONE);
        } else {
            holder.mark.setVisibility(android.view.View.GONE);
            holder.vip.setVisibility(android.view.View.GONE);
        }
        String image = data.get(position).image;
        // An image equal to My.url gets its card hidden; any other value is loaded into the image
        // view.
        if (!image.equals(My.url)) {
            // Integer.MIN_VALUE loads the image at its original size
            com.bumptech.glide.Glide.with(view).load(image).apply(My.requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory)).override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(holder.image);
            holder.imageSpace.setVisibility(android.view.View.VISIBLE);
        } else {
            holder.imageSpace.setVisibility(android.view.View.GONE);
        }
        String content = data.get(position).content;
        if (content.equals("")) {
            holder.content.setVisibility(android.view.View.GONE);
        } else {
            holder.content.setVisibility(android.view.View.VISIBLE);
            holder.content.setText(content);
        }
        // The background highlight runs on the first bind only, because the flag is cleared before
        // animating.
        if (data.get(position).isPreloaded) {
            data.get(position).isPreloaded = false;
            Amin.animateBackgroundColor(holder.space, context);
        }
        // Listeners are set on every bind so they capture the current position. Each one casts the
        // view's context to ForumQuery, so the adapter only works inside that activity.
        holder.head.setOnClickListener((view) -> {
            ((ForumQuery) view.getContext()).userHome(data.get(position).user);
        });
        holder.name.setOnClickListener((view) -> {
            ((ForumQuery) view.getContext()).userHome(data.get(position).user);
        });
        holder.space.setOnClickListener((view) -> {
            ((ForumQuery) view.getContext()).inAnswer(data, holder, position);
        });
        // Returning true consumes the long press, so the plain click handler does not also fire.
        holder.space.setOnLongClickListener((view) -> {
            ((ForumQuery) view.getContext()).inDelete(data, holder, position);
            return true;
        });
        holder.image.setOnClickListener((view) -> {
            ((ForumQuery) view.getContext()).commentImageQuery(view, data.get(position).image);
        });
    }

    private void bindAnswerList(RecyclerView list, RecyclerView.Adapter<?> adapter) {
        // The layout manager is added lazily, only when a list first gets an adapter, and is kept
        // for later rebinds.
        if (adapter != null && list.getLayoutManager() == null) {
            list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        }
        // The adapter is set only when it differs, so a list already showing this comment's
        // replies is not torn down and laid out again on each rebind.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
        // A null adapter hides the list, so a recycled holder never shows another comment's
        // replies.
        list.setVisibility(adapter != null ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Fetches the next page of replies with the answer_list command, starting at offset num and
     * sending the preloaded reply's id as object_id, which is empty when there is none. The
     * request runs on a new thread, and each view change is posted back to the UI thread.
     */
    public void loadAnswer(int num, ForumQuery activity, MyViewHolder holder, int position) {
        new Thread() {
            @Override
            public void run() {
                try {
                    okhttp3.RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "answer_list")
                            .add("num", String.valueOf(num))
                            .add("forum_id",activity.forumId)
                            .add("object_id",data.get(position).preloadedId)
                            .add("id",data.get(position).id)
                            .build();
                    String content = Module.http(activity.ANSWER_URL, requestBody);
                    JSONObject jsonData = new JSONObject(content);
                    int code = jsonData.getInt("code");
                    // Code 1 means success. Any other code shows the server's msg and restores the
                    // expand label so the user can retry.
                    if (code == 1) {
                        List<AnswerBean> listNew = new ArrayList<>();
                        // This local data string shadows the field, so the comment list is reached
                        // through CommentAdapter.this.data below.
                        String data = jsonData.getString("data");
                        Gson gson = new com.google.gson.Gson();
                        List<Map<String, String>> listStrNew = gson.fromJson(data, new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {
                        }.getType());
                        int size = listStrNew.size();
                        // num advances by the page size before the UI step, so the next tap asks
                        // for the following page, e.g. 0, then 10, then 20.
                        CommentAdapter.this.data.get(position).num+=size;
                        activity.runOnUiThread(() -> {
                            // The holder may have been recycled for another comment while the
                            // request ran; if so, its views are left alone.
                            if (holder.getLayoutPosition() != position) return;
                            // A page of zero replies also takes the first branch and hides the
                            // reply bar.
                            if (size < 10) {
                                //数据小于一次加载的数量，说明数据已经加载完毕
                                holder.answerSpace.setVisibility(android.view.View.GONE);
                            } else if (size == 10) {
                                //如果数量正好是十个，说明还有下一页数据
                                holder.answer.setText("—展开更多回复");
                                holder.answer.setVisibility(android.view.View.VISIBLE);
                            }
                        });
                        // Each map entry becomes an AnswerBean. head and image pass through
                        // Module.filter, time arrives as a number string that is parsed with
                        // Long.parseLong and formatted by Module.strToTime, and to_user and
                        // to_name are read only when is_answer_type is "1".
                        for (Map<String, String> cu : listStrNew) {
                            String head = Module.filter(cu.get("head"));
                            String image = Module.filter(cu.get("image"));
                            String time = Module.strToTime(java.lang.Long.parseLong(cu.get("time")));
                            AnswerBean item = new AnswerBean();
                            item.id = cu.get("id");
                            item.user = cu.get("user");
                            item.name = cu.get("name");
                            item.head = head;
                            item.content = cu.get("content");
                            item.time = time;
                            item.address = cu.get("address");
                            item.vip = Integer.parseInt(cu.get("vip"));
                            item.text = cu.get("text");
                            // commentPosition ties each reply to the index of its parent comment.
                            item.commentPosition=position;
                            item.image = image;
                            item.isAnswerType = Objects.equals(cu.get("is_answer_type"), "1");
                            if (item.isAnswerType) {
                                item.toUser = cu.get("to_user");
                                item.toName = cu.get("to_name");
                            }
                            listNew.add(item);
                        }
                        CommentAdapter.this.data.get(position).isHasNewAnswer=false;//已经不是新评论了

                        activity.runOnUiThread(() -> {
                            // The first page creates the adapter and binds it to list. Later pages
                            // append to the same adapter.
                            if (CommentAdapter.this.data.get(position).myListAdapter!=null) {
                                CommentAdapter.this.data.get(position).myListAdapter.addData(listNew);
                            } else {
                                // The new adapter is stored on the bean before the position check,
                                // so even if the holder has moved on, the next bind of this
                                // comment shows it.
                                CommentAdapter.this.data.get(position).myListAdapter = new AnswerAdapter(listNew, activity, holder,position);
                                if (holder.getLayoutPosition() != position) return;
                                bindAnswerList(holder.list, CommentAdapter.this.data.get(position).myListAdapter);
                            }
                        });
                    } else {
                        String msg = jsonData.getString("msg");
                        activity.runOnUiThread(() -> {
                            Module.ta(activity, msg);
                            if (holder.getLayoutPosition() == position) holder.answer.setVisibility(android.view.View.VISIBLE);
                        });
                    }
                } catch (IOException e) {
                    // A network failure shows a check-your-connection toast and restores the
                    // expand label for a retry.
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请检查网络链接");
                        if (holder.getLayoutPosition() == position) holder.answer.setVisibility(android.view.View.VISIBLE);
                    });
                } catch (org.json.JSONException e) {
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请求数据加载失败");
                        if (holder.getLayoutPosition() == position) holder.answer.setVisibility(android.view.View.VISIBLE);
                    });
                }
                // This post is reached after success, a server error, an IOException or a
                // JSONException, so in each of those cases the loading gif is hidden.
                activity.runOnUiThread(() -> {
                    if (holder.getLayoutPosition() != position) return;
                    holder.loading.setVisibility(android.view.View.GONE);
                });
            }
        }.start();
    }
    /**
     * Fetches a single reply by id with the answer_new command and hands it to loadAnswerData as
     * not preloaded, so it goes to list2. A code other than 1 is ignored silently, while network
     * and JSON failures only show a toast.
     */
    public void loadNewAnswer(ForumQuery activity,String id,MyViewHolder holder,int position) {
        new Thread() {
            @Override
            public void run() {
                try {
                    okhttp3.RequestBody requestBody = new HttpBody()
                            .add("user", My.user)
                            .add("command", "answer_new")
                            .add("forum_id",activity.forumId)
                            .add("id",id)
                            .build();
                    String content = Module.http(activity.ANSWER_URL, requestBody);
                    JSONObject jsonData1 = new JSONObject(content);
                    int code = jsonData1.getInt("code");
                    if (code == 1) {
                       String newData=jsonData1.getString("data");
                       // data is itself a JSON string, so it is parsed a second time into the
                       // reply object.
                       JSONObject jsonData=new JSONObject(newData);
                       loadAnswerData(jsonData,position,activity,holder,false);
                    }
                }  catch (IOException e) {
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请检查网络链接");
                    });
                } catch (org.json.JSONException e) {
                    activity.runOnUiThread(() -> {
                        Module.ta(activity, "请求数据加载失败");
                    });
                }
            }
        }.start();
    }
    /**
     * Builds one AnswerBean from a reply object and places it. With isPreloaded the reply goes
     * into myListAdapter and list, and its id is kept as preloadedId for later paging; otherwise
     * it goes into myListAdapter2 and list2. isHasNewAnswer decides whether to create or append:
     * if unset, it is set and a fresh adapter is made; if set, the reply is appended, and
     * myListAdapter2 is created first when missing.
     */
    private void loadAnswerData(JSONObject jsonData, int position, ForumQuery activity, MyViewHolder holder,boolean isPreloaded)throws org.json.JSONException{
        List<AnswerBean> listNew = new ArrayList<>();
        String head = Module.filter(jsonData.getString("head"));
        String image = Module.filter(jsonData.getString("image"));
        String time = Module.strToTime(Long.parseLong(jsonData.getString("time")));
        AnswerBean item = new AnswerBean();
        item.id = jsonData.getString("id");
        item.user = jsonData.getString("user");
        item.name = jsonData.getString("name");
        item.head = head;
        item.content = jsonData.getString("content");
        item.time = time;
        item.address = jsonData.getString("address");
        item.vip = jsonData.getInt("vip");
        item.text =jsonData.getString("text");
        item.image = image;
        item.commentPosition=position;
        item.isAnswerType = jsonData.getString("is_answer_type").equals("1");
        item.isPreloaded=isPreloaded;
        // preloadedId is written on the calling thread before the UI post, so a later loadAnswer
        // sends it as object_id.
        if(isPreloaded){
            CommentAdapter.this.data.get(position).preloadedId=item.id;
        }
        if (item.isAnswerType) {
            item.toUser = jsonData.getString("to_user");
            item.toName = jsonData.getString("to_name");
        }
        listNew.add(item);
        activity.runOnUiThread(() -> {
            if (CommentAdapter.this.data.get(position).isHasNewAnswer) {
                if(isPreloaded) {
                    CommentAdapter.this.data.get(position).myListAdapter.addData(listNew);
                }else{
                    if(CommentAdapter.this.data.get(position).myListAdapter2==null) {
                        CommentAdapter.this.data.get(position).myListAdapter2 = new AnswerAdapter(listNew, activity, holder, position);
                        if (holder.getLayoutPosition() != position) return;
                        bindAnswerList(holder.list2, CommentAdapter.this.data.get(position).myListAdapter2);
                    }else{
                        CommentAdapter.this.data.get(position).myListAdapter2.addData(listNew);
                    }
                }
            } else {
                CommentAdapter.this.data.get(position).isHasNewAnswer=true;//有新评论了
                if(isPreloaded) {
                    CommentAdapter.this.data.get(position).myListAdapter = new AnswerAdapter(listNew, activity, holder, position);
                    if (holder.getLayoutPosition() != position) return;
                    bindAnswerList(holder.list, CommentAdapter.this.data.get(position).myListAdapter);
                }else{
                    CommentAdapter.this.data.get(position).myListAdapter2 = new AnswerAdapter(listNew, activity, holder, position);
                    if (holder.getLayoutPosition() != position) return;
                    bindAnswerList(holder.list2, CommentAdapter.this.data.get(position).myListAdapter2);
                }
            }
        });
    }
    /**
     * Caches the row's views once. list and list2 are found without a cast because findViewById is
     * generic.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private android.widget.LinearLayout space;
        private android.widget.ImageView vip, head,mark;
        private RecyclerView list, list2;
        private android.widget.TextView name, content, time, answer, address;
        private android.widget.RelativeLayout answerSpace;
        private pl.droidsonroids.gif.GifImageView loading;
        private android.widget.ImageView image;
        private androidx.cardview.widget.CardView imageSpace;
        public MyViewHolder(@androidx.annotation.NonNull android.view.View itemView) {
            super(itemView);
            space = (android.widget.LinearLayout) itemView.findViewById(R.id.space);
            head = (android.widget.ImageView) itemView.findViewById(R.id.head);
            name = (android.widget.TextView) itemView.findViewById(R.id.name);
            content = (android.widget.TextView) itemView.findViewById(R.id.content);
            time = (android.widget.TextView) itemView.findViewById(R.id.time);
            address = (android.widget.TextView) itemView.findViewById(R.id.address);
            answer = (android.widget.TextView) itemView.findViewById(R.id.answer);
            list = itemView.findViewById(R.id.list);
            vip = (android.widget.ImageView) itemView.findViewById(R.id.vip);
            answerSpace = (android.widget.RelativeLayout) itemView.findViewById(R.id.answerSpace);
            loading = (pl.droidsonroids.gif.GifImageView) itemView.findViewById(R.id.loading);
            list2 = itemView.findViewById(R.id.list2);
            image = (android.widget.ImageView) itemView.findViewById(R.id.image);
            imageSpace = (androidx.cardview.widget.CardView) itemView.findViewById(R.id.imageSpace);
            mark=(android.widget.ImageView) itemView.findViewById(R.id.mark);
        }
    }
}
