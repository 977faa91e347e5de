/*
 * Shows ApiPlateAdminBean rows, each with a head image, name, user and a delete button, and sends
 * delete taps to the hosting ApiPlateAdmin activity. A row's isLoad flag decides at bind time
 * whether the loading animation or the delete text is shown, so the pending state survives view
 * recycling. A tap sets the flag and shows the animation. removeItem drops a row and rebinds the
 * rows after it, while updateItem clears the flag and rebinds that row so its delete text comes
 * back.
 */
package com.BrariLin.project;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiPlateAdmin;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ApiPlateAdminAdapter extends RecyclerView.Adapter<ApiPlateAdminAdapter.MyViewHolder> {

    /**
     * The list is read and changed in place by removeItem and updateItem; getItemCount treats null
     * as empty.
     */
    public List<ApiPlateAdminBean> data;

    /**
     * Holds the most recently inflated row, and onBindViewHolder passes it to Glide.with instead
     * of the holder's own view.
     */
    private View view;

    private Context context;

    public ApiPlateAdminAdapter(List<ApiPlateAdminBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView head;

        private TextView name, user, deleteText;

        private GifImageView loading;

        private CardView delete;

        public MyViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.head);
            name = view.findViewById(R.id.name);
            user = view.findViewById(R.id.user);
            delete = view.findViewById(R.id.delete);
            deleteText = view.findViewById(R.id.deleteText);
            loading = view.findViewById(R.id.loading);
        }
    }

    /**
     * Rebinding from the removed index onward makes later rows capture their shifted positions in
     * new click listeners; e.g. removing index 2 of 5 rows leaves 4 and rebinds starting at index
     * 2.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, data.size());
    }

    public void updateItem(int position){
        // Positions at or past the end are skipped, e.g. index 4 once only 4 rows remain after a
        // removal.
        if(position < data.size()){
            data.get(position).isLoad = false;
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row inherits the adapter's context, which must be an ApiPlateAdmin because the click
        // handler casts the row's context to that type.
        view = View.inflate(context, R.layout.api_plate_admin_list, null);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(view)
                .load(data.get(position).head)
                .apply(My.requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.head);
        holder.name.setText(data.get(position).name);
        holder.user.setText(data.get(position).user);
        // isLoad false means no delete is pending, so the animation is hidden and the text shown;
        // otherwise the loading view, the delete text and 1 are passed to Module.loadingStart.
        if(!data.get(position).isLoad){
            holder.loading.setVisibility(View.GONE);
            holder.deleteText.setVisibility(View.VISIBLE);
        } else {
            Module.loadingStart(holder.loading, holder.deleteText, 1);
        }
        // position is captured when the row is bound; the activity's delete gets this row's user
        // and that index, then the row switches to the loading2 image.
        holder.delete.setOnClickListener(v -> {
            ((ApiPlateAdmin)holder.itemView.getContext()).delete(data.get(position).user, position);
            holder.loading.setImageResource(R.drawable.loading2);
            holder.loading.setVisibility(View.VISIBLE);
            holder.deleteText.setVisibility(View.INVISIBLE);
            // Setting the flag makes any later rebind of this row keep showing the loading state
            // until updateItem clears it.
            data.get(position).isLoad = true;
        });
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}
