/*
 * Lists user levels with level, experience and title, and gives each row an edit and a delete
 * button, both handled by the hosting ApiUserLevel activity. An unset title is shown as a grey
 * placeholder and a set one in light blue. The activity calls addData to append entries and
 * removeItem after a deletion. removeItem rebinds the later rows so the positions captured by
 * their handlers shift with the list.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiUserLevel;
import com.BrariLin.bean.ApiUserLevelBean;

import java.util.List;

public class ApiUserLevelAdapter extends RecyclerView.Adapter<ApiUserLevelAdapter.MyViewHolder> {

    public List<ApiUserLevelBean> data;
    private Context context;
    private View view;

    public ApiUserLevelAdapter(List<ApiUserLevelBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    /**
     * New entries are announced from the old size onward, e.g. 3 existing plus 2 new gives an
     * insert of 2 at index 3.
     */
    public void addData(List<ApiUserLevelBean> list) {
        int position = data.size();
        data.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    /**
     * Rebinding from the removed index keeps the positions in the remaining rows' set and delete
     * handlers in step with the list.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    //自定义的ViewHolder，持有每个Item的的所有界面元素
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private CardView delete, set;
        private TextView level, experience, title;

        public MyViewHolder(View view) {
            super(view);
            delete = view.findViewById(R.id.delete);
            set = view.findViewById(R.id.set);
            level = view.findViewById(R.id.level);
            experience = view.findViewById(R.id.experience);
            title = view.findViewById(R.id.title);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = View.inflate(context, R.layout.api_user_level_list, null);
        //创建ViewHolder，返回每一项的布局
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //将数据和控件绑定

        holder.level.setText(data.get(position).level);

        holder.experience.setText(data.get(position).experience);

        String titleText = data.get(position).title;

        // Only the exact empty string counts as unconfigured, and title must not be null. The
        // colour is set in both branches because recycled rows keep their previous colour.
        if (titleText.equals("")) {
            holder.title.setText("未配置");
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_grey_2));
        } else {
            holder.title.setText(titleText);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.light_blue));
        }

        holder.set.setOnClickListener(view -> {
            ApiUserLevel apiUserLevel = (ApiUserLevel) view.getContext();
            // Passes the row index along with all of the entry's current fields, so the activity
            // gets everything it needs about this row in one call.
            apiUserLevel.setLevel(position, data.get(position).id, data.get(position).level, data.get(position).experience, data.get(position).title);
        });

        holder.delete.setOnClickListener(view -> {
            ApiUserLevel apiUserLevel = (ApiUserLevel) view.getContext();
            // Sends the id and the index, so the activity can call removeItem with the same
            // position afterwards.
            apiUserLevel.delete(data.get(position).id, position);
        });
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        } else {
            //返回Item总条数
            return data.size();
        }
    }
}
