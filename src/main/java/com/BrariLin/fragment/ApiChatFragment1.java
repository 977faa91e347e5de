/*
 * Shows a paged list of chat rooms from the AdminRoom backend and a separate paged search list,
 * both inside one NestedScrollView. loadData and loadSearchData each post a command on a new
 * thread, parse the reply with org.json and Gson into ApiChatRoomBean items, and hand every view
 * change back through activity.runOnUiThread. num and searchNum are running offsets grown by each
 * page's size, while isLoadMore and isSearchLoadMore allow the next page only after a full page of
 * 15 arrived or an append failed. isSearch tells the scroll listener which list to page, and a
 * search needs at least one room already loaded.
 */
package com.BrariLin.fragment;

import android.content.Context;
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

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.BrariLin.R;
import com.BrariLin.api.ApiChat;
import com.BrariLin.assist.HttpBody;
import com.BrariLin.assist.Module;
import com.BrariLin.assist.My;
import com.BrariLin.project.ApiChatRoomAdapter;
import com.BrariLin.project.ApiChatRoomBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ApiChatFragment1 extends Fragment {
	public View view;
	public RecyclerView list, searchList;
	public RelativeLayout loadSpace, bottomSpace;
	public LinearLayout emptySpace;
	private TextView search;
	private EditText editText;
	public ApiChatRoomAdapter myListAdapter, mySearchListAdapter;
	private Context context;
	private ApiChat activity;
	/**
	 * num and searchNum count rooms received so far for the main and search lists and are sent as
	 * the offset of the next page; num stays 0 until a main page returns rooms.
	 */
	public int num = 0, position, searchNum = 0, searchPosition;
	/**
	 * A page with exactly this many rows means more may follow; fewer marks the end of the list.
	 */
	private final int PAGE_NUM = 15;
	/**
	 * Paging gates: cleared by the scroll listener before a page request and set again only on a
	 * full page or a failed append, so one bottom reach sends one request.
	 */
	private boolean isLoadMore = false, isSearchLoadMore = false;
	/**
	 * True while a non-empty query is active; decides which list the scroll listener pages.
	 */
	public boolean isSearch = false;
	/**
	 * Query text captured by search and reused for every following search page.
	 */
	private String content;
	private final String URL = My.url + "main/backend/chat/AdminRoom.php";
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		view = layoutInflater.inflate(R.layout.api_chat_room, viewGroup,false);
		context = view.getContext();
		// The host must be an ApiChat activity or this cast throws ClassCastException; it supplies
		// runOnUiThread for the workers.
		activity = (ApiChat) view.getContext();
		
		((GifImageView) view.findViewById(R.id.load)).setImageResource(R.drawable.load);
		
		loadSpace = view.findViewById(R.id.loadSpace);
		list = view.findViewById(R.id.list);
		searchList = view.findViewById(R.id.searchList);
		emptySpace = view.findViewById(R.id.emptySpace);
		editText = view.findViewById(R.id.searchEdit);
		search = view.findViewById(R.id.search);
		bottomSpace = view.findViewById(R.id.bottomSpace);
		// The method reference fits View.OnClickListener because search takes a View, which it
		// ignores.
		search.setOnClickListener(this::search);
		
		NestedScrollView scrollView = view.findViewById(R.id.scroll);
		scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, i, i1, i2, i3) -> {
			// i1 is the new scroll Y; it equals content height minus viewport height only when
			// scrolled fully to the bottom.
			if (i1 == view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight()) {
				if (isSearch) {
					if (isSearchLoadMore) {
						// Clearing the flag first stops further scroll events at the bottom from
						// starting duplicate loads while this one runs.
						isSearchLoadMore = false;
						loadSearchData(true);
					}
				} else {
					if (isLoadMore) {
						isLoadMore = false;
						loadData(true);
					}
				}
			}
		});
		
		updateText(); //监听搜索框内容变化
		editOperate(); //对搜索框进行科学化监听与操作
		loadData(false); //加载频道数据
		
		return view;
	}
	
	/**
	 * isNewList true appends the next page to myListAdapter from the scroll listener; false is a
	 * first load that builds a new adapter and toggles the empty view.
	 */
	public void loadData(boolean isNewList) {
		searchList.setVisibility(View.GONE);
		list.setVisibility(View.VISIBLE);
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					RequestBody body = new HttpBody()
							.add("user", My.user)
							.add("command", "room_list")
							.add("num", String.valueOf(num))
							.build();
					
					String str = Module.http(URL, body);
					JSONObject obj = new JSONObject(str);
					int errorCode = obj.getInt("code");
					if (errorCode == 1) {
						List<ApiChatRoomBean> dataArray = new ArrayList<>();
						String data = obj.getString("data");
						Type type = new TypeToken<List<Map<String, String>>>() {
						}.getType();
						Gson gson = new Gson();
						List<Map<String, String>> users = gson.fromJson(data, type);
						int dataCount = users.size();
						// Set on the worker thread: exactly 15 rows enables the next scroll load,
						// any other count stops paging.
						isLoadMore = dataCount == PAGE_NUM;
						num += dataCount;
						// The empty view is only touched on a first load; appending zero rows
						// leaves it as it is.
						if (dataCount == 0 && !isNewList)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
						else if (dataCount > 0 && !isNewList)
							activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
						
						// End marker: e.g. 7 rows shows it on any load, 0 rows shows it when
						// appending but hides it on a first load, 15 rows hides it on a first
						// load.
						if (dataCount < PAGE_NUM && (dataCount > 0 || isNewList))
							activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
						else if (!isNewList)
							activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
						
						for (Map<String, String> map : users) {
							ApiChatRoomBean item = new ApiChatRoomBean();
							item.id = map.get("id");
							item.name = map.get("name");
							item.content = map.get("mess");
							// Objects.equals is null-safe, so a missing gag key gives false rather
							// than an exception.
							item.isGag = Objects.equals(map.get("gag"), "1");
							dataArray.add(item);
						}
						
						activity.runOnUiThread(() -> {
							// Appending needs myListAdapter from an earlier first load; a first
							// load replaces the adapter and scrolls to the top.
							if (isNewList) {
								myListAdapter.addData(dataArray);
							} else {
								LinearLayoutManager manager = new LinearLayoutManager(context);
								list.setLayoutManager(manager);
								myListAdapter = new ApiChatRoomAdapter(dataArray, context);
								list.setAdapter(myListAdapter);
								NestedScrollView scrollView = activity.findViewById(R.id.scroll);
								scrollView.smoothScrollTo(0, 0);
							}
						});
					} else {
						// A code other than 1 shows the server's msg; on an append the paging gate
						// reopens so scrolling retries.
						String msg = obj.getString("msg");
						activity.runOnUiThread(() -> {
							Module.ta(context, msg);
							if (isNewList) {
								ApiChatFragment1.this.isLoadMore = true;
							}
						});
					}
				} catch (IOException e) {
					// A failed append only toasts and reopens paging; a failed first load replaces
					// contentSpace with an error view whose retry reruns loadData(false).
					activity.runOnUiThread(() -> {
						if (isNewList) {
							Module.ta(activity, "加载失败，请重试");
							ApiChatFragment1.this.isLoadMore = true;
						} else {
							RelativeLayout errorView = view.findViewById(R.id.contentSpace);
							Module.requestErrorView(errorView, () -> loadData(false));
						}
					});
				} catch (JSONException e) {
					activity.runOnUiThread(() -> {
						if (isNewList) {
							Module.ta(activity, "数据解析失败，请重试");
							ApiChatFragment1.this.isLoadMore = true;
						} else {
							// The JSON error view for a first load gets an empty retry action, so
							// retrying does nothing here.
							RelativeLayout errorView = view.findViewById(R.id.contentSpace);
							Module.requestErrorView(errorView, () -> {
							}, false, context.getResources().getString(R.string.json_error));
						}
					});
				}
				// Runs after success or either caught exception, hiding the loading view in each
				// of those cases.
				activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
			}
		};
		thread.start();
	}
	
	/**
	 * Inside this method isLoadMore is the parameter meaning append mode, which shadows the field
	 * of the same name; search paging uses isSearchLoadMore.
	 */
	private void loadSearchData(boolean isLoadMore) {
		// Searching is refused until the main list has received at least one room.
		if (num == 0) {
			Module.ta(context, "暂无可搜索的聊天室");
		} else {
			// The main list is hidden and the loading view shown before the request; the worker
			// hides the loading view again when done.
			list.setVisibility(View.GONE);
			loadSpace.setVisibility(View.VISIBLE);
			searchList.setVisibility(View.VISIBLE);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						RequestBody body = new HttpBody()
								.add("user", My.user)
								.add("command", "room_search")
								.add("num", String.valueOf(searchNum))
								.add("content", content)
								.build();
						
						String str = Module.http(URL, body);
						JSONObject obj = new JSONObject(str);
						int errorCode = obj.getInt("code");
						if (errorCode == 1) {
							List<ApiChatRoomBean> dataArray = new ArrayList<>();
							String data = obj.getString("data");
							Type type = new TypeToken<List<Map<String, String>>>() {
							}.getType();
							Gson gson = new Gson();
							List<Map<String, String>> users = gson.fromJson(data, type);
							int dataCount = users.size();
							isSearchLoadMore = dataCount == PAGE_NUM;
							searchNum += dataCount;
							// Empty view and end marker follow the same rules as in loadData,
							// keyed on the append parameter.
							if (dataCount == 0 && !isLoadMore)
								activity.runOnUiThread(() -> emptySpace.setVisibility(View.VISIBLE));
							else if (dataCount > 0 && !isLoadMore)
								activity.runOnUiThread(() -> emptySpace.setVisibility(View.GONE));
							
							if (dataCount < PAGE_NUM && (dataCount > 0 || isLoadMore))
								activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.VISIBLE));
							else if (!isLoadMore)
								activity.runOnUiThread(() -> view.findViewById(R.id.bottomSpace).setVisibility(View.GONE));
							
							for (Map<String, String> map : users) {
								ApiChatRoomBean item = new ApiChatRoomBean();
								item.id = map.get("id");
								item.name = map.get("name");
								item.content = map.get("mess");
								item.isGag = Objects.equals(map.get("gag"), "1");
								dataArray.add(item);
							}
							
							activity.runOnUiThread(() -> {
								// Append mode reuses mySearchListAdapter; otherwise a fresh
								// adapter replaces the old results and the scroll returns to the
								// top.
								if (isLoadMore) {
									mySearchListAdapter.addData(dataArray);
								} else {
									LinearLayoutManager manager = new LinearLayoutManager(context);
									searchList.setLayoutManager(manager);
									mySearchListAdapter = new ApiChatRoomAdapter(dataArray, context);
									searchList.setAdapter(mySearchListAdapter);
									NestedScrollView scrollView = view.findViewById(R.id.scroll);
									scrollView.smoothScrollTo(0, 0);
								}
							});
						} else {
							String msg = obj.getString("msg");
							activity.runOnUiThread(() -> {
								Module.ta(context, msg);
								if (isLoadMore) {
									isSearchLoadMore = true;
								}
							});
						}
					} catch (IOException e) {
						// Search failures only toast, with no error view; an append reopens search
						// paging so scrolling can retry.
						activity.runOnUiThread(() -> {
							Module.ta(context, "请检查网络连接");
							if (isLoadMore) {
								isSearchLoadMore = true;
							}
						});
					} catch (JSONException e) {
						activity.runOnUiThread(() -> {
							Module.ta(context, "请求数据加载失败");
							if (isLoadMore) {
								isSearchLoadMore = true;
							}
						});
					}
					activity.runOnUiThread(() -> loadSpace.setVisibility(View.GONE));
				}
			};
			thread.start();
		}
	}
	
	private void updateText() {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Only clearing the box changes list state; typing does not start a search, only
				// the search button or keyboard action does.
				String str = String.valueOf(editText.getText());
				//编辑框的内容为空时
				if (str.equals("")) {
					isSearch = false;
					search.setTextColor(ContextCompat.getColor(context, R.color.searchText));
					searchList.setVisibility(View.GONE); //隐藏搜索列表
					//搜索列表复位
					if (num != 0) {
						list.setVisibility(View.VISIBLE);
						emptySpace.setVisibility(View.GONE);
					} else {
						list.setVisibility(View.GONE);
					}
				} else {
					search.setTextColor(ContextCompat.getColor(context, R.color.black));
				}
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			
			}
		});
	}
	
	private void editOperate() {
		editText.setOnEditorActionListener((view, i, event) -> {
			// Returning true consumes the keyboard search action; other actions fall through to
			// default handling.
			if (i == EditorInfo.IME_ACTION_SEARCH) {
				search(null);
				return true;
			}
			return false;
		});
	}
	
	public void search(View view) {
		// The query is stored in content so later search pages reuse it even if the box is edited.
		content = editText.getText().toString();
		// An empty query is ignored; clearing is handled by the text watcher instead.
		if (!content.equals("")) {
			isSearch = true;
			// Resetting the offset makes loadSearchData(false) fetch the first page and replace
			// the search adapter.
			searchNum = 0;
			loadSearchData(false);
			Module.endInput(editText);
		}
	}
}
