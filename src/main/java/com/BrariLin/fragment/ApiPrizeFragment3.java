/*
 * Shows a paged list of prize entries of one fixed type fetched from the server, with a search
 * mode that fetches its own paged result list into the same layout. onCreateView only inflates the
 * layout and captures the host activity. loadData() must run afterwards, since it binds the views,
 * installs the scroll, text and keyboard listeners and starts the first page. Each page request
 * runs on a new thread and posts every view change back with runOnUiThread. The counters num and
 * searchNum double as request offsets, and the flags isLoadMore and isSearchLoadMore gate
 * bottom-of-scroll paging for whichever list isSearch selects.
 */
package com.BrariLin.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiPrize;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiPrizeAdapter;
import com.BrariLin.project.ApiPrizeMoneyBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiPrizeFragment3 extends Fragment
{

	/**
	 * A page with exactly this many rows sets the matching load-more flag; any shorter page ends
	 * paging for that list.
	 */
	private final int PAGE_NUM = 15;

	public View view;
	/**
	 * Rows loaded into the main list, sent as the offset of the next page; updateListItem lowers
	 * it on delete, and loadSearchData refuses to search while it is 0.
	 */
	public int num = 0;

	public RelativeLayout loadSpace;
	public RecyclerView list;
	public LinearLayout emptySpace;
	public RelativeLayout bottomSpace;
	public ApiPrizeAdapter myListAdapter;

	private TextView search;
	private EditText editText;
	public RecyclerView searchList;
	public ApiPrizeAdapter mySearchListAdapter;
	/**
	 * Offset and row count for search results; search() resets it to 0 before each new query.
	 */
	public int searchNum = 0;
	/**
	 * Query captured by search(); appended search pages resend this value, not whatever the edit
	 * box holds now.
	 */
	private String content;
	private boolean isSearchLoadMore = false;

	/**
	 * True only after a full main-list page has arrived, or after a failed appended page re-arms
	 * it.
	 */
	private boolean isLoadMore;
	/**
	 * Row indexes that updateData acts on; they must already point at the changed row when
	 * updateData is called.
	 */
	public int position;
	public int searchPosition;

	/**
	 * Sent as the list type in both requests and passed to every adapter built here.
	 */
	private final String type = "api_prize_customize";

	private Context context;
	private ApiPrize activity;

	/**
	 * Picks which list the scroll listener pages and which lists updateData edits; search() sets
	 * it and emptying the edit box clears it.
	 */
	public boolean isSearch = false;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.api_prize_moeny, container, false);

		context = view.getContext();
		// The cast requires the host activity to be an ApiPrize, whose URL field every request
		// uses.
		activity = (ApiPrize) view.getContext();

		GifImageView imageView = view.findViewById(R.id.load);
		imageView.setImageResource(R.drawable.load);

		return view;
	}


	/**
	 * Needs view from onCreateView; each call adds another text watcher to the edit box.
	 */
	public void loadData()
	{
		loadSpace = view.findViewById(R.id.loadSpace);
		list = view.findViewById(R.id.list);
		emptySpace = view.findViewById(R.id.emptySpace);
		bottomSpace = view.findViewById(R.id.bottomSpace);
		editText = view.findViewById(R.id.searchEdit);
		searchList = view.findViewById(R.id.searchList);

		search = view.findViewById(R.id.search);
		search.setOnClickListener(this::search);


		NestedScrollView scrollView = view.findViewById(R.id.scroll);
		scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
		{
			// Fires only at the exact bottom, where scrollY equals the content height minus the
			// viewport height.
			if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))
				if (isSearch)
				{
					if (isSearchLoadMore)
					{
						// Clearing the flag first blocks duplicate requests. It is set again when a
						// full page comes back or an appended page fails.
						isSearchLoadMore = false;
						loadSearchData(true);
					}
				}
				else if (isLoadMore)
				{
					isLoadMore = false;
					loadData(true);
				}
		});

		updateText();

		editOperate();

		loadData(false);
	}

	public void loadData(boolean isLoadMore)
	{
		// The parameter isLoadMore shadows the field, so the field is written through
		// ApiPrizeFragment3.this.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					okhttp3.RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "prize_list")
							.add("type", type)
							.add("num", String.valueOf(num))
							.build();


					String html = Module.http(activity.URL, body);

					JSONObject jsonObject = new JSONObject(html);
					if (jsonObject.getInt("code") == 1)
					{
						List<ApiPrizeMoneyBean> items = new ArrayList<>();

						String data = jsonObject.getString("data");
						List<Map<String, String>> objects = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>()
						{
						}.getType());

						int size = objects.size();
						// Example: a first page of 15 rows sets the flag and num becomes 15; the
						// next page is requested with num=15, and if it brings 4 rows the flag
						// turns false and num becomes 19.
						ApiPrizeFragment3.this.isLoadMore = size == PAGE_NUM;

						num += size;

						// Only a first page decides the empty view, so an empty appended page
						// leaves the earlier rows shown.
						if (size == 0 && !isLoadMore)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
						else if (size > 0 && !isLoadMore)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));

						// The end-of-list footer shows for a short non-empty page or an empty
						// load-more page. A first page that is full or empty hides it.
						if ((size > 0 || isLoadMore) && size < PAGE_NUM)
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

						for (Map<String, String> object : objects)
						{
							ApiPrizeMoneyBean bean = new ApiPrizeMoneyBean();
							bean.id = object.get("id");
							bean.name = object.get("name");
							bean.money = object.get("money");
							items.add(bean);
						}

						// A first page replaces the adapter and scrolls to the top, dropping rows
						// shown before; later pages are appended to the existing adapter.
						activity.runOnUiThread(() ->
						{
							if (isLoadMore)
								myListAdapter.addData(items);
							else
							{
								LinearLayoutManager layoutManager = new LinearLayoutManager(context);
								list.setLayoutManager(layoutManager);
								myListAdapter = new ApiPrizeAdapter(items, context, type);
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
								ApiPrizeFragment3.this.isLoadMore = true;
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
							ApiPrizeFragment3.this.isLoadMore = true;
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
							ApiPrizeFragment3.this.isLoadMore = true;
						}
						else
							Module.requestErrorView(view.findViewById(R.id.contentSpace), () ->
							{
							}, false, context.getResources().getString(R.string.json_error));
					});
				}

				// Reached after success and after both caught failures, so the loader is hidden in
				// each of those cases.
				activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
			}
		}.start();
	}

	private void loadSearchData(boolean isLoadMore)
	{
		// Search is refused while the main list holds no rows.
		if (num == 0)
			Module.ta(context, "暂无可搜索的抽奖");
		else
		{
			// Only a new query hides the main list and shows the loader and search list; appended
			// pages keep the current screen.
			if (!isLoadMore)
			{
				list.setVisibility(View.GONE);
				loadSpace.setVisibility(View.VISIBLE);
				searchList.setVisibility(View.VISIBLE);
			}

			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						okhttp3.RequestBody body = new HttpBody()
								.add("user", My.user)
								.add("num", String.valueOf(searchNum))
								.add("command", "prize_search")
								.add("content", content)
								.add("type", type)
								.build();

						String html = Module.http(activity.URL, body);

						JSONObject jsonObject = new JSONObject(html);
						if (jsonObject.getInt("code") == 1)
						{
							List<ApiPrizeMoneyBean> items = new ArrayList<>();

							String data = jsonObject.getString("data");
							List<Map<String, String>> objects = new Gson().fromJson(data, new TypeToken<List<Map<String, String>>>()
							{
							}.getType());

							int size = objects.size();
							// Same rule as the main list: 15 rows keep search paging open, fewer
							// end it.
							isSearchLoadMore = size == PAGE_NUM;

							searchNum += size;

							if (size == 0 && !isLoadMore)
								activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
							else if (size > 0 && !isLoadMore)
								activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));

							if ((size > 0 || isLoadMore) && size < PAGE_NUM)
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

							for (Map<String, String> object : objects)
							{
								ApiPrizeMoneyBean bean = new ApiPrizeMoneyBean();
								bean.id = object.get("id");
								bean.name = object.get("name");
								bean.money = object.get("money");
								items.add(bean);
							}

							activity.runOnUiThread(() ->
							{
								if (isLoadMore)
									mySearchListAdapter.addData(items);
								else
								{
									LinearLayoutManager layoutManager = new LinearLayoutManager(context);
									searchList.setLayoutManager(layoutManager);
									mySearchListAdapter = new ApiPrizeAdapter(items, context, type);
									searchList.setAdapter(mySearchListAdapter);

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
								if (isLoadMore)
									isSearchLoadMore = true;
							});
						}
					}
					catch (IOException e)
					{
						// Search failures show a message; a failed appended page sets isSearchLoadMore
						// again, so scrolling to the bottom retries it.
						activity.runOnUiThread(() ->
						{
							Module.ta(context, "请检查网络连接");
							if (isLoadMore)
								isSearchLoadMore = true;
						});
					}
					catch (JSONException e)
					{
						activity.runOnUiThread(() ->
						{
							Module.ta(context, "请求数据加载失败");
							if (isLoadMore)
								isSearchLoadMore = true;
						});
					}

					activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
				}
			}.start();
		}
	}


	private void updateText()
	{
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// An emptied box leaves search mode and brings the main list back, or keeps it
				// hidden when no rows were loaded.
				if (String.valueOf(editText.getText()).equals(""))
				{
					isSearch = false;
					search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
					searchList.setVisibility(View.GONE);
					if (num != 0)
					{
						list.setVisibility(View.VISIBLE);
						emptySpace.setVisibility(View.GONE);
					}
					else list.setVisibility(View.GONE);
				}
				else search.setTextColor(ContextCompat.getColor(context, R.color.black));
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
	}

	private void editOperate()
	{
		editText.setOnEditorActionListener((v, actionId, event) ->
		{
			// Returning true marks the search key as handled; other editor actions go to default
			// handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				search(null);
				return true;
			}
			return false;
		});
	}

	public void search(View v)
	{
		content = editText.getText().toString();
		// A blank query does nothing, so the current list stays as it is.
		if (!content.equals(""))
		{
			isSearch = true;

			// Resetting the offset makes the new query start at its first page.
			searchNum = 0;
			loadSearchData(false);
			Module.endInput(editText);
		}
	}

	/**
	 * Linear scan by id; returns -1 when no row matches, which updateListItem treats as nothing to
	 * change.
	 */
	private int searchListPosition(String id, ApiPrizeAdapter adapter)
	{
		for (int i = 0; i < adapter.data.size(); i++)
			if (adapter.data.get(i).id.equals(id))
				return i;
		return -1;
	}

	private void updateListItem(ApiPrizeAdapter adapter, Intent data, int position)
	{
		// -1 means the item is not in this list, so there is nothing to remove or update.
		if (position == -1)
			return;
		// The result intent either asks to delete the row or carries setName/setMoney flags with
		// new values, and both flags may apply together.
		if (data.getBooleanExtra("delete", false))
		{
			if (adapter == mySearchListAdapter)
			{
				// The counter drops with the row, so the next page request uses an offset one
				// smaller.
				searchNum--;
				if (searchNum == 0)
				{
					searchList.setVisibility(View.GONE);
					emptySpace.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				num--;
				if (num == 0)
				{
					emptySpace.setVisibility(View.VISIBLE);
					RelativeLayout bottomSpace = view.findViewById(R.id.bottomSpace);
					bottomSpace.setVisibility(View.GONE);
				}
			}
			adapter.removeItem(position);
		}
		else
		{
			// The bean is edited in place; notifyItemChanged redraws that row from it.
			ApiPrizeMoneyBean bean = adapter.data.get(position);

			if (data.getBooleanExtra("setName", false))
			{
				bean.name = data.getStringExtra("name");
			}
			if (data.getBooleanExtra("setMoney", false))
			{
				bean.money = data.getStringExtra("money");
			}
			adapter.notifyItemChanged(position);
		}
	}

	public void updateData(Intent data)
	{
		if (isSearch)
		{
			// In search mode the edited row is found in the main list by id, so one change reaches
			// both lists; if the main list lacks it, only the search list changes.
			ApiPrizeMoneyBean searchBean = mySearchListAdapter.data.get(searchPosition);

			position = searchListPosition(searchBean.id, myListAdapter);

			updateListItem(myListAdapter, data, position);
			updateListItem(mySearchListAdapter, data, searchPosition);
		}
		else updateListItem(myListAdapter, data, position);
	}
}
