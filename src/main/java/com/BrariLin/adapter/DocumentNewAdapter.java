/*
 * Shows a list of DocumentNewBean entries in a RecyclerView as document_new_list rows. Each row
 * has four text fields: name, explanation, type and required. The adapter keeps the list passed to
 * its constructor by reference. Each bind reads the four fields of the entry at that row's
 * position.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.bean.DocumentNewBean;

import java.util.List;

public class DocumentNewAdapter extends RecyclerView.Adapter<DocumentNewAdapter.MyViewHolder> {
    /**
     * Holds only the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    private View view;
    private Context context;
    private List<DocumentNewBean> data;

    public DocumentNewAdapter(List<DocumentNewBean> data, Context context){
        this.data = data;
        this.context = context;
    }

    /**
     * Finds the four TextViews once per created row, so rebinding a recycled row only sets text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView explanation;
        private TextView type;
        private TextView required;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            explanation = view.findViewById(R.id.explanation);
            type = view.findViewById(R.id.type);
            required = view.findViewById(R.id.required);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the RecyclerView attaches the returned holder's view itself.
        view = View.inflate(context, R.layout.document_new_list, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.name.setText(data.get(position).name);
        holder.explanation.setText(data.get(position).explanation);
        holder.type.setText(data.get(position).type);
        holder.required.setText(data.get(position).required);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never reached with a null list.
        return data == null ? 0 : data.size();
    }
}
