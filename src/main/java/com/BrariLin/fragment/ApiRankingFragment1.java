/*
 * Shows a paged wallet ranking fetched from the server and numbers each row by its rank.
 * onCreateView does all setup: it binds the views, installs a bottom-of-scroll listener and starts
 * the first page. Each page is requested on a new thread with num as the offset, and its rows and
 * view changes are posted back with runOnUiThread. The isLoadMore flag, set only after a full
 * page, gates further pages, and rankingNum carries the next rank across pages.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiRanking;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiRankingWalletAdapter;
import com.BrariLin.project.ApiRankingWalletBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiRankingFragment1 extends Fragment
{

	/**
	 * A page of exactly 20 rows keeps paging open; fewer rows end it.
	 */
	private final int PAGE_NUM = 20;

	/**
	 * Next rank to hand out; a first-page load resets it to 1 and each row advances it by one.
	 */
	private int rankingNum = 1;
	/**
	 * Rows loaded so far, sent as the offset of the next request.
	 */
	public int num = 0;
	private boolean isLoadMore;

	public ApiRankingWalletAdapter myListAdapter;
	public View view;

	public RelativeLayout loadSpace;
	public RecyclerView list;
	public LinearLayout emptySpace;
	public RelativeLayout bottomSpace;

	private Context context;
	private ApiRanking activity;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.api_ranking_wallet, container, false);

		context = view.getContext();
		// The host activity must be an ApiRanking, whose URL field each request uses.
		activity = (ApiRanking) view.getContext();

		GifImageView imageView = view.findViewById(R.id.load);
		imageView.setImageResource(R.drawable.load);

		loadSpace = view.findViewById(R.id.loadSpace);
		list = view.findViewById(R.id.list);
		emptySpace = view.findViewById(R.id.emptySpace);
		bottomSpace = view.findViewById(R.id.bottomSpace);

		NestedScrollView scrollView = view.findViewById(R.id.scroll);
		scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
		{
			// Only the exact bottom position triggers paging, and clearing the flag first stops
			// repeat requests until a 20-row page arrives or a failed page re-arms it.
			if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && isLoadMore)
			{
				isLoadMore = false;
				loadData(true);
			}
		});

		loadData(false);

		return view;
	}

	private void loadData(boolean isLoadMore)
	{
		RelativeLayout loadSpace = view.findViewById(R.id.loadSpace);
		// Only a first load shows the full-screen loader, and only a first load hides it again at
		// the end.
		if (!isLoadMore) loadSpace.setVisibility(View.VISIBLE);

		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					okhttp3.RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("num", String.valueOf(num))
							.add("command", "wallet_list")
							.build();

					String html = Module.http(activity.URL, body);

					JSONObject jsonObject = new JSONObject(html);
					if (jsonObject.getInt("code") == 1)
					{
						List<ApiRankingWalletBean> items = new ArrayList<>();

						String data = jsonObject.getString("data");
						List<Map<String, String>> objects = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>()
						{
						}.getType());

						int size = objects.size();
						// The parameter isLoadMore shadows the field, so the field is written
						// through ApiRankingFragment1.this.
						ApiRankingFragment1.this.isLoadMore = size == PAGE_NUM;

						num += size;

						if (size == 0 && !isLoadMore)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
						else if (size > 0 && !isLoadMore)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));

						if (size < PAGE_NUM && (size > 0 || isLoadMore))
							activity.runOnUiThread(() ->
							{
								RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
								bottomSpace.setVisibility(View.VISIBLE);
							});
						else if (!isLoadMore)
							activity.runOnUiThread(() ->
							{
								RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
								bottomSpace.setVisibility(View.GONE);
							});

						// Example: a first page of 20 rows gets ranks 1 to 20 and leaves
						// rankingNum at 21, so the next page starts at rank 21.
						if (!isLoadMore)
							rankingNum = 1;

						for (Map<String, String> object : objects)
						{
							ApiRankingWalletBean bean = new ApiRankingWalletBean();
							bean.head = Module.filter(object.get("head"));
							bean.num = String.valueOf(rankingNum);
							bean.user = object.get("user");
							bean.name = object.get("name");
							bean.wallet = object.get("wallet");

							items.add(bean);

							rankingNum++;
						}

						activity.runOnUiThread(() ->
						{
							// Appended rows keep their ranks; a first page replaces the adapter
							// and scrolls to the top.
							if (isLoadMore)
							{
								myListAdapter.addData(items);
							}
							else
							{
								LinearLayoutManager layoutManager = new LinearLayoutManager(context);
								list.setLayoutManager(layoutManager);
								myListAdapter = new ApiRankingWalletAdapter(items, context);
								list.setAdapter(myListAdapter);

								NestedScrollView scrollView = view.findViewById(R.id.scroll);
								scrollView.smoothScrollTo(0, 0);
							}
						});
					}
					else
					{
						String msg = jsonObject.getString("msg");
						activity.runOnUiThread(() ->
						{
							Module.ta(context, msg);
							// Re-arming the flag lets the next bottom scroll retry the failed
							// page.
							if (isLoadMore)
								ApiRankingFragment1.this.isLoadMore = true;
						});
					}
				}
				catch (IOException e)
				{
					activity.runOnUiThread(() ->
					{
						if (isLoadMore)
						{
							Module.ta(activity, "加载失败，请重试");
							ApiRankingFragment1.this.isLoadMore = true;
						}
						else
							Module.requestErrorView(view.findViewById(R.id.contentSpace), () -> loadData(false));
					});
				}
				catch (JSONException e)
				{
					activity.runOnUiThread(() ->
					{
						if (isLoadMore)
						{
							Module.ta(activity, "数据解析失败，请重试");
							ApiRankingFragment1.this.isLoadMore = true;
						}
						else
							Module.requestErrorView(view.findViewById(R.id.contentSpace), () ->
							{
							}, false, context.getResources().getString(R.string.json_error));
					});
				}

				if (!isLoadMore)
					activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
			}
		}.start();
	}
}
