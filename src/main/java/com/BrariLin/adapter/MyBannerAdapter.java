/*
 * Supplies the pages of an image banner from BannerBean entries. Page 0 shows the shared
 * background image and text from My, the avatar and text of the Home instance, and a play button.
 * It also hands its play button and progress bar to Home.fragment1, which drives music playback
 * through them. Other pages show only their bean's image. Tapping a page image with a non-empty
 * url opens that url, then reports the tap to the server on a background thread.
 */
package com.BrariLin.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.My;
import com.BrariLin.bean.BannerBean;
import com.BrariLin.home.Home;
import com.BrariLin.home.Web;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.youth.banner.adapter.BannerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyBannerAdapter extends BannerAdapter<BannerBean, MyBannerAdapter.MyViewHolder> {
    private View view;
    private Context context;
    /**
     * Public list of every holder this adapter creates, in creation order; entries are only ever
     * added here.
     */
    public List<MyViewHolder> viewHolders;

    public MyBannerAdapter(List<BannerBean> datas, Context context) {
        super(datas);
        this.context = context;
        viewHolders = new ArrayList<>();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView str;
        private ImageView play;
        private TextView text;
        private ProgressBar progressBar;
        private ImageView head;
        private LinearLayout space;

        public MyViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.windowImage);
            str = view.findViewById(R.id.windowStr);
            play = view.findViewById(R.id.windowPlay);
            text = view.findViewById(R.id.windowText);
            progressBar = view.findViewById(R.id.windowProgress);
            head = view.findViewById(R.id.windowHead);
            space = view.findViewById(R.id.musicSpace);
        }
    }

    @Override
    public MyViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Passes the parent so layout params resolve, with attachToRoot false because the banner
        // adds the view itself.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.window, parent, false);
        MyViewHolder viewHolder = new MyBannerAdapter.MyViewHolder(view);
        // Recorded on each creation, so the list grows by one per new holder.
        viewHolders.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindView(MyViewHolder holder, BannerBean data, int position, int size) {
        // Only position 0 gets the music panel and the shared background content; every other
        // position shows its own bean's image.
        if (position == 0) {
            // The cast requires Home.instance to hold a Home.
            Home home = (Home) Home.instance;
            Glide.with(context)
                    .load(My.back)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.image);
            holder.str.setText(My.backStr);
            Glide.with(context)
                    .load(home.head)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.head);
            Glide.with(context)
                    .load(My.url + "file/public/music_play.png")
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.play);
            holder.text.setText(home.text);
            // Rebinding page 0 into another holder replaces these references, so fragment1 always
            // updates the latest page-0 widgets.
            Home.fragment1.play = holder.play;
            Home.fragment1.progressBar = holder.progressBar;
            holder.space.setVisibility(View.VISIBLE);
            // Tapping play delegates to fragment1.musicPlay, which works through the widgets
            // handed over above.
            holder.play.setOnClickListener(v -> Home.fragment1.musicPlay());
        } else {
            Glide.with(context)
                    .load(data.image)
                    .apply(My.requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(My.drawableCrossFadeFactory))
                    .into(holder.image);
            // Must be hidden explicitly because holders are reused: a holder that last showed page
            // 0 would otherwise keep its music panel visible.
            holder.space.setVisibility(View.GONE);
        }
        // Set on every page, including page 0. An empty url makes the tap do nothing.
        holder.image.setOnClickListener(v -> {
            if (!data.url.equals("")) {
                Intent intent;
                // isWebView picks the in-app Web activity, passing the url as the "url" extra.
                // Otherwise the url goes to the system as an ACTION_VIEW intent.
                if (data.isWebView) {
                    intent = new Intent(context, Web.class);
                    intent.putExtra("url", data.url);
                } else {
                    intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(data.url));
                }
                // A failed launch, such as no activity for the URI, is swallowed and the tap is
                // still reported.
                try {
                    context.startActivity(intent);
                } catch (Exception ignored) {}
                add(data.id);
            }
        });
    }

    /**
     * Sends the user, the command advertisement_stats_add and the banner id to UserOperate.php on
     * a new thread, so the network call stays off the UI thread. The response and any IOException
     * or JSONException are discarded.
     */
    private void add(String id) {
        new Thread() {
            @Override
            public void run() {
                try {
                    com.BrariLin.assist.Module.http(My.url + "main/user/UserOperate.php", new HttpBody()
                            .add("user", My.user)
                            .add("command", "advertisement_stats_add")
                            .add("id", id)
                            .build()
                    );
                } catch (IOException | JSONException ignored) {
                }
            }
        }.start();
    }
}
