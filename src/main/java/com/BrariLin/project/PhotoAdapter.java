/*
 * Lists files and folders from PhotoBean entries for the Photo activity, in rows inflated from
 * photo_list. Entries of type "dir" and "return" show a shared folder icon with blank size and
 * time. Other entries show their own image and details, plus a lock icon and a red name when
 * isQuery is false. A long press copies the entry's fields into Photo, starts a directory or file
 * operation, and records the row position in one of Photo's fragments. A tap opens a folder, goes
 * back, or shows the image.
 */
package com.BrariLin.project;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.Photo;
import com.BrariLin.assist.My;
import com.bumptech.glide.Glide;

import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.MyViewHolder> {
    public List<PhotoBean> data;
    private Context context;

    public PhotoAdapter(List<PhotoBean> data, Context context) {
        this.data = data;
        this.context = context;
    }

    //添加数据
    public void addData(List<PhotoBean> data) {
        // The old size is read first, so 6 existing plus 2 new items notify an insert of 2 at
        // index 6.
        int size = this.data.size();//获取已有的数据长度
        this.data.addAll(data);//添加数据
        notifyItemRangeInserted(size, data.size());//刷新数据
    }

    //移除一条数据
    public void removeItem(int position) {
        // After the removal the following rows are rebound so their captured positions match the
        // shifted list.
        data.remove(position);//移除数据
        notifyItemRemoved(position);//通知数据与界面重新绑定
        notifyItemRangeChanged(position, data.size());//通知数据与界面重新绑定
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.photo_list, null);//定义View
        return new MyViewHolder(view);//设置View给holder
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        //加载图片
        String type = data.get(position).type;
        String url;
        // type must be non-null. "dir" and "return" share the folder icon and clear size and time,
        // so a recycled row shows none of the previous file's details.
        if (type.equals("dir") || type.equals("return")) {
            url = My.url + "file/public/folder.png";
            holder.size.setText("");
            holder.time.setText("");
        } else {
            url = data.get(position).image;
            holder.size.setText(data.get(position).size);
            holder.time.setText(data.get(position).time);
        }
        Glide.with(context)
                .load(url)
                .apply(My.requestOptions)
                .transition(withCrossFade(My.drawableCrossFadeFactory))
                .into(holder.image);

        //文件名称
        String name = data.get(position).name;
        holder.name.setText(name);

        //私密锁
        boolean isQuery = data.get(position).isQuery;
        // Folders and the return entry never show the lock, whatever their isQuery value.
        if (isQuery || type.equals("dir") || type.equals("return")) {
            holder.lock.setVisibility(View.GONE);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            Glide.with(context)
                    .load(My.url + "file/public/lock.png")
                    .apply(My.requestOptions)
                    .transition(withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.lock);

            holder.lock.setVisibility(View.VISIBLE);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.red));
        }

        //文件操作
        holder.space.setOnLongClickListener(e -> {
            Photo photo = (Photo) holder.itemView.getContext();
            // A "return" entry starts no operation here but still has its position recorded below.
            if (data.get(position).type.equals("dir")) {
                photo.fileName = data.get(position).name;
                photo.fileType = data.get(position).type;
                photo.fileId = data.get(position).id;
                photo.operateDirStart();
            } else if (!data.get(position).type.equals("return")) {
                photo.fileName = data.get(position).name;
                photo.fileType = data.get(position).type;
                photo.fileSize = data.get(position).size;
                photo.fileLink = data.get(position).link;
                photo.uploadTime = data.get(position).time;
                photo.isQuery = data.get(position).isQuery;
                photo.fileId = data.get(position).id;
                photo.operateFileStart();
            }

            //传递位置
            if (photo.isDir) {
                if (photo.fragment2.isSearch) {
                    photo.fragment2.searchPosition = position;
                } else {
                    photo.fragment2.position = position;
                }
            } else {
                if (photo.fragment1.isSearch) {
                    photo.fragment1.searchPosition = position;
                } else {
                    photo.fragment1.position = position;
                }
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });

        //点击跳转
        holder.space.setOnClickListener(e -> {
            Photo photo = (Photo) holder.itemView.getContext();
            if (data.get(position).type.equals("dir")) {
                //传递位置
                if (photo.fragment1.isSearch) {
                    photo.fragment1.searchPosition = position;
                } else {
                    photo.fragment1.position = position;
                }
                photo.dirName = data.get(position).name;
                photo.dirQuery();
            } else if (data.get(position).type.equals("return")) {
                photo.returnDir();
            } else {
                // A file opens by its image URL, not its link.
                photo.loadImage(data.get(position).image);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (data == null) ? 0 : data.size();//返回长度
    }

    //定义View
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout space;
        private ImageView image;
        private TextView name;
        private TextView time;
        private TextView size;
        private ImageView lock;

        public MyViewHolder(View itemView) {
            super(itemView);
            space = itemView.findViewById(R.id.space);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            size = itemView.findViewById(R.id.size);
            lock = itemView.findViewById(R.id.lock);
        }
    }
}
