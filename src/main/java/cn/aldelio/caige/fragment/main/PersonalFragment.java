/*
 * Shows the personal page: the user's profile, a pass-count ranking list, song collection counts,
 * a feedback dialog, a privacy popup, and a paged popup of collected or passed songs with play and
 * collect buttons. Each load hands a TaskDelegator to TaskUtil.loadingTask, calls
 * DataLoaderCoreUser or DataLoaderGame, and posts the JSON result as a Message to msgHandler.
 * msgHandler updates mainView and the shared JSONArrays that RankAdapter and CollectedAdapter read
 * by index. onCreateView must have run before any message arrives, because the handler writes into
 * mainView and adapterRank. The collected popup, loadCollectedListData and the adapters share
 * collectedType, pageNow, mediaPlayer and tempPlayView.
 */
package cn.aldelio.caige.fragment.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.BaseActivity;
import cn.aldelio.caige.app.AppController;
import cn.aldelio.caige.fragment.BaseFragment;

import com.torderia.common.utils.DisplayTool;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;
import com.torderia.common.widget.ProgressWebView;
import com.torderia.common.widget.popwindow.CommonPopupWindow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends BaseFragment {
	View mainView = null;
	/**
	 * Each popup is rebuilt from its layout every time it is shown; the fields keep the current
	 * instance so its own buttons can dismiss it.
	 */
	CommonPopupWindow privatePopWindow, collectedRecordPopWindow, chengyuDescPopup;
	/**
	 * rankData is replaced on every rank load, while inviteData only grows by appending;
	 * RankAdapter reads rankData by position.
	 */
	JSONArray rankData = new JSONArray();
	JSONArray inviteData = new JSONArray();
	/**
	 * Replaced as a whole by each collected-list load, so it only ever holds the current page that
	 * CollectedAdapter, showDesc and the click listeners index into.
	 */
	JSONArray collectionData = new JSONArray();
	/**
	 * The single player shared by all rows, so starting one song first stops and releases any
	 * other.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The play button currently showing the stop icon, or null when nothing plays; its tag holds
	 * the drawable id it displays.
	 */
	private View tempPlayView;
	/**
	 * Page index sent with every collected-list request; the prev button clamps it at 0 and the
	 * next button has no upper limit.
	 */
	int pageNow = 0;
	int pageSize = 20;
	/**
	 * "0" requests collected songs and "1" passed songs; showCollectionRecord turns any other
	 * value into "0".
	 */
	String collectedType = "0";//默认为收藏

	/**
	 * Values for Message.what, chosen by the sender and switched on in msgHandler.
	 */
	protected static final int LOAD_USER_INFO_DATA_OK = 1;
	protected static final int LOAD_INVITE_INFO_DATA_OK = 2;
	protected static final int INVITE_DATA_CHANGE = 3;
	protected static final int RANK_DATA_CHANGE = 4;
	protected static final int LOAD_RANK_DATA_OK = 5;
	protected static final int LOAD_CHENGYU_COLLECTION_DATA = 6;
	protected static final int LOAD_CHENGYU_COLLECTED_LIST_DATA = 7;
	protected static final int LOAD_COLLECT_CHENGYU_DATA = 8;
	protected static final int LOAD_FEEDBACK_DATA = 9;

	/**
	 * Handles results posted from the load tasks on the thread whose looper the handler was
	 * created with, and every view change for loaded data is made here.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every sender puts a JSONObject or null in msg.obj. The user-info, collection-count
			// and rank cases check for null before use.
			JSONObject obj = (JSONObject) msg.obj;
			switch (msg.what) {
				case LOAD_USER_INFO_DATA_OK:
					if (obj != null) {
						try {
							if (obj.has("nickname")) {
								((TextView) mainView.findViewById(R.id.user_title)).setText(obj.getString("nickname"));
							}
							if (obj.has("headimg")) {
								DisplayTool.loadRoundImage(getActivity(), obj.getString("headimg"), mainView.findViewById(R.id.user_icon));
							}
							// Only a true hasBindWX stores the local flag and hides the login
							// layout; false or absent leaves both unchanged.
							if (obj.has("hasBindWX") && obj.getBoolean("hasBindWX")) {
								MyUtils.setLocalParam("hasBindWX", "true");
								mainView.findViewById(R.id.login_layout).setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LOAD_CHENGYU_COLLECTION_DATA:
					if (obj != null) {
						try {
							if (obj.has("chengyuAppearCount")) {
								((TextView) mainView.findViewById(R.id.chengyu_appear)).setText(obj.getString("chengyuAppearCount") + "个歌曲");
							}
							if (obj.has("chengyuCollectedCount")) {
								((TextView) mainView.findViewById(R.id.chengyu_collected)).setText(obj.getString("chengyuCollectedCount") + "个歌曲");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case LOAD_COLLECT_CHENGYU_DATA:
					break;
				case LOAD_CHENGYU_COLLECTED_LIST_DATA:
					// The new list replaces collectionData outright, and the adapter is notified
					// only if the collected popup has built it; a reply without "list" shows its
					// "message" instead.
					try {
						if (obj.has("list")) {
							collectionData = obj.getJSONArray("list");
							if (adapterCollected != null) {
								adapterCollected.notifyDataSetChanged();
							}
						} else if (obj.has("message")) {
							makeToast(obj.getString("message"));
						} else {
							makeToast("获取数据异常");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case LOAD_INVITE_INFO_DATA_OK:
					try {
						// Invite rows are appended to inviteData, and INVITE_DATA_CHANGE is sent
						// only when the reply list is non-empty; that case takes no further
						// action.
						if (obj.has("list")) {
							JSONArray listTemp = obj.getJSONArray("list");
							if (listTemp.length() > 0) {
								for (int i = 0; i < listTemp.length(); i++) {
									inviteData.put(listTemp.get(i));
								}
								msgHandler.sendEmptyMessage(INVITE_DATA_CHANGE);
							}
						} else if (obj.has("message")) {
							makeToast(obj.getString("message"));
						} else {
							makeToast("解析异常");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case INVITE_DATA_CHANGE:
					break;
				case LOAD_RANK_DATA_OK:
					if (obj == null) {
						break;
					}
					try {
						if (obj.has("list")) {
							JSONArray listTemp = obj.getJSONArray("list");
							// Rank rows are replaced on every load, and the change message is sent
							// even when the new list is empty.
							rankData = new JSONArray();
							if (listTemp.length() > 0) {
								for (int i = 0; i < listTemp.length(); i++) {
									rankData.put(listTemp.get(i));
								}
							}
							msgHandler.sendEmptyMessage(RANK_DATA_CHANGE);
						} else if (obj.has("message")) {
							makeToast(obj.getString("message"));
						} else {
							makeToast("解析异常");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case RANK_DATA_CHANGE:
					// adapterRank is set in onCreateView, and getCount reads the new rankData
					// length.
					adapterRank.notifyDataSetChanged();
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the container adds the returned view itself.
		mainView = inflater.inflate(R.layout.main_fragment_personal, container, false);
		mainView.findViewById(R.id.tv_private).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivate();
			}
		});

		mainView.findViewById(R.id.collected_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is built first so adapterCollected exists when the list result
				// arrives; the load uses the current collectedType and pageNow left over from
				// earlier visits.
				showCollectionRecord();
				loadCollectedListData(collectedType);
			}
		});

		((ListView) mainView.findViewById(R.id.list)).setAdapter(adapterRank = new RankAdapter(getActivity()));
		mainView.findViewById(R.id.tv_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText input = new EditText(getActivity());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("意见反馈").setIcon(android.R.drawable.ic_dialog_info)
						.setView(input).setNegativeButton("取消", null);
				builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = input.getText().toString();
						// Only an empty string is rejected; whitespace-only text is sent.
						if (content.length() == 0) {
							makeToast("请输入要反馈的意见！");
						} else {
							loadFeedbackData(content);
							dialog.dismiss();
						}
					}
				});
				builder.show();
			}
		});
		return mainView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so profile, rank and counts refresh each time the page comes back
		// into view.
		loadData();
	}

	@Override
	public void loadData() {
		// The three requests run one after another in a single task. Each result is posted even
		// when null, and an exception from any call stops the requests after it.
		TaskUtil.loadingTask(getActivity(), new TaskDelegator() {

			@Override
			public void processTask() {
				try {
					DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
					JSONObject result = dataLoaderCoreUser.getUserInfo((BaseActivity) getActivity());
					Message msg = msgHandler.obtainMessage();
					msg.obj = result;
					msg.what = LOAD_USER_INFO_DATA_OK;
					msgHandler.sendMessage(msg);

					DataLoaderGame dataLoaderGame = new DataLoaderGame();
					JSONObject rankResult = dataLoaderGame.getPassCountRankList((BaseActivity) getActivity());
					Message msgTemp = msgHandler.obtainMessage();
					msgTemp.obj = rankResult;
					msgTemp.what = LOAD_RANK_DATA_OK;
					msgHandler.sendMessage(msgTemp);

					JSONObject collectionResult = new DataLoaderGame().getSongCollection((BaseActivity) getActivity());
					Message msg2 = msgHandler.obtainMessage();
					msg2.obj = collectionResult;
					msg2.what = LOAD_CHENGYU_COLLECTION_DATA;
					msgHandler.sendMessage(msg2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Requests only the collection counts and, unlike loadData, posts nothing when the result is
	 * null.
	 */
	public void loadCollectionData() {
		TaskUtil.loadingTask(getActivity(), new TaskDelegator() {

			@Override
			public void processTask() {
				DataLoaderGame dataLoaderGame = new DataLoaderGame();
				JSONObject result = dataLoaderGame.getSongCollection((BaseActivity) getActivity());
				if (result != null) {
					Message msg = msgHandler.obtainMessage();
					msg.what = LOAD_CHENGYU_COLLECTION_DATA;
					msg.obj = result;
					msgHandler.sendMessage(msg);
				}
			}
		});
	}

	public void loadFeedbackData(final String content) {
		TaskUtil.loadingTask(getActivity(), new TaskDelegator() {

			@Override
			public void processTask() {
				DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
				JSONObject result = null;
				try {
					// The text is URL-encoded as UTF-8 before it is passed on, e.g. a space
					// becomes "+". The toast is shown from inside the task, not through
					// msgHandler, and a null result shows nothing.
					result = dataLoaderCoreUser.feedback((BaseActivity) getActivity(), URLEncoder.encode(content, "utf-8"));
					if (result != null) {
						if (result.has("message")) {
							PersonalFragment.this.makeToast(result.getString("message"));
						} else {
							PersonalFragment.this.makeToast("网络异常，反馈失败");
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void loadCollectedListData(final String collected) {
		TaskUtil.loadingTask(getActivity(), new TaskDelegator() {

			@Override
			public void processTask() {
				DataLoaderGame dataLoaderGame = new DataLoaderGame();
				// Page and size go as strings, e.g. pageNow 2 and pageSize 20 give "2" and "20".
				JSONObject result = dataLoaderGame.getSongCollectionList((BaseActivity) getActivity(), collected, pageNow + "", pageSize + "");
				if (result != null) {
					Message msg = msgHandler.obtainMessage();
					msg.what = LOAD_CHENGYU_COLLECTED_LIST_DATA;
					msg.obj = result;
					msgHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Caches a rank cell's views in the cell's tag so recycled cells skip findViewById.
	 */
	public final class RankViewHolder {
		public TextView nickname, passCount;
		public ImageView headimg;
	}

	RankAdapter adapterRank;
	public class RankAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public RankAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Row count follows rankData; getItem and getItemId return no real data, so only
			// getView uses rows.
			return rankData.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RankViewHolder holder;
			// A new cell is inflated only when there is no recycled view; otherwise the holder
			// comes back from the tag.
			if (convertView == null) {

				holder = new RankViewHolder();
				convertView = mInflater.inflate(R.layout.main_cell_rank, null);
				holder.nickname = convertView.findViewById(R.id.user_title);
				holder.headimg = convertView.findViewById(R.id.user_icon);
				holder.passCount = convertView.findViewById(R.id.pass_count);
				convertView.setTag(holder);

			} else {
				holder = (RankViewHolder) convertView.getTag();
			}
			try {
				// Each field is written only when the row has it.
				if (rankData.getJSONObject(position).has("nickname")) {
					holder.nickname.setText(rankData.getJSONObject(position).getString("nickname"));
				}
				if (rankData.getJSONObject(position).has("headimgurl")) {
					DisplayTool.loadRoundImage(getActivity(), rankData.getJSONObject(position).getString("headimgurl"), holder.headimg);
				}
				if (rankData.getJSONObject(position).has("totalPassCount")) {
					// For example, totalPassCount 12 displays as "12关".
					holder.passCount.setText(rankData.getJSONObject(position).getString("totalPassCount") + "关");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	CollectedAdapter adapterCollected;
	class CollectedAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CollectedAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return collectionData.length();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CollectedViewHolder holder;
			if (convertView == null) {

				holder = new CollectedViewHolder();
				convertView = mInflater.inflate(R.layout.personal_popup_collected_cell, null);
				holder.layout = convertView.findViewById(R.id.layout);
				convertView.setTag(holder);
			} else {
				holder = (CollectedViewHolder) convertView.getTag();
			}
			try {
				// Each row needs songData with name and singer; a missing key throws and skips the
				// rest of the row's setup.
				JSONObject song = collectionData.getJSONObject(position).getJSONObject("songData");
				((TextView) holder.layout.findViewById(R.id.song_name)).setText("《" + song.getString("name") + "》");
				((TextView) holder.layout.findViewById(R.id.singer)).setText("歌手：" + song.getString("singer"));
				holder.layout.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				// The tag mirrors the shown icon: the start drawable means idle and the stop
				// drawable means playing. Each bind resets the button to idle.
				holder.layout.findViewById(R.id.play).setTag(R.drawable.game_image_music_controller_start);
				holder.layout.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// An idle button starts its song; a playing one stops it.
						if ((Integer) view.getTag() == R.drawable.game_image_music_controller_start) {

							// Another row's button that still shows stop is reset, so only one
							// button shows stop at a time.
							if (tempPlayView != null && (Integer) tempPlayView.getTag() == R.drawable.game_image_music_controller_stop) {
								((ImageView)tempPlayView).setImageResource(R.drawable.game_image_music_controller_start);
								tempPlayView.setTag(R.drawable.game_image_music_controller_start);
							}
							tempPlayView = view;
							// The old player is stopped and released only while it is playing.
							if (mediaPlayer != null && mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							try {
								// The song's "resource" field is parsed as a URI and a new player
								// is created for each play press. A song that cannot be prepared
								// gets no player, and the press does nothing.
								mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(collectionData.getJSONObject(position).getJSONObject("songData").getString("resource")));
								if (mediaPlayer == null) {
									return;
								}
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										// After completion, the finished player is released, the
										// playing button is reset and tempPlayView is cleared, so the
										// next press starts fresh.
										if (mp != null) {
											mp.release();
											mediaPlayer = null;
										}
										((ImageView)tempPlayView).setImageResource(R.drawable.game_image_music_controller_start);
										tempPlayView.setTag(R.drawable.game_image_music_controller_start);
										tempPlayView = null;
									}
								});
								mediaPlayer.start();
								((ImageView) view).setImageResource(R.drawable.game_image_music_controller_stop);
								view.setTag(R.drawable.game_image_music_controller_stop);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Stop press: release the player, show start again and forget the
							// playing button.
							if (mediaPlayer != null && mediaPlayer.isPlaying()) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							((ImageView) view).setImageResource(R.drawable.game_image_music_controller_start);
							view.setTag(R.drawable.game_image_music_controller_start);
							tempPlayView = null;
						}
					}
				});
				// Only collected == 1 shows the filled icon; absent or any other value shows the
				// empty one.
				if (collectionData.getJSONObject(position).has("collected") && collectionData.getJSONObject(position).getInt("collected") == 1) {
					((ImageView) holder.layout.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_collected);
				} else {
					((ImageView) holder.layout.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_uncollected);
				}
				// An absent "collected" field gives the tag 0, as it does the icon.
				holder.layout.findViewById(R.id.collect).setTag(collectionData.getJSONObject(position).optInt("collected"));

				// The toggle request is sent with the song id first. The icon, the row's
				// "collected" value and the tag then flip at once without waiting for the reply,
				// whose LOAD_COLLECT_CHENGYU_DATA case does nothing.
				holder.layout.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							loadCollectChengyuData(collectionData.getJSONObject(position).getJSONObject("songData").getString("id"));
							if ((Integer) view.getTag() == 1) {//已经收藏，取消收藏
								((ImageView) view).setImageResource(R.drawable.main_icon_uncollected);
								collectionData.getJSONObject(position).put("collected", 0);
								view.setTag(0);
							} else {
								((ImageView) view).setImageResource(R.drawable.main_icon_collected);
								collectionData.getJSONObject(position).put("collected", 1);
								view.setTag(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	class CollectedViewHolder {
		/**
		 * The cell's root layout; its child views are found from it on each bind.
		 */
		public LinearLayout layout;
	}

	/**
	 * Builds a full-screen popup with a web view of the privacy text, then shows it centred over
	 * the activity's decor view.
	 */
	private void showPrivate() {
		privatePopWindow = new CommonPopupWindow.Builder(getActivity())
				.setView(R.layout.main_popup_private)
				.setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				.setAnimationStyle(R.style.popup_window_anim)
				.setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
					@Override
					public void getChildView(View view, int layoutResId) {
						ProgressWebView web = view.findViewById(R.id.private_content);
						// Links open inside the same web view instead of leaving the app.
						web.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								view.loadUrl(url);
								return true;
							}
						});
						web.setWebChromeClient(new WebChromeClient() {
							@Override
							public void onProgressChanged(WebView view, int newProgress) {
								// Scaled by 100 because the activity progress range is 0 to 10000,
								// e.g. 45% becomes 4500.
								getActivity().setProgress(newProgress * 100);
							}
						});
						WebSettings webSettings = web.getSettings();
						webSettings.setJavaScriptEnabled(true);//支持js
						webSettings.setBuiltInZoomControls(false);//不显示缩放控件
						webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
						webSettings.setAppCacheEnabled(true);//开启缓存机制
						webSettings.setDomStorageEnabled(true);
						web.loadUrl(getResources().getString(R.string.private_contract));
						view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								privatePopWindow.dismiss();
								// Agreeing stores the local "agree_private" flag after closing the
								// popup; exit closes the app through AppController.
								MyUtils.setLocalParam("agree_private", "true");
							}
						});
						view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Exits through AppController and leaves the agree flag unset.
								AppController.getInstance().exit();
							}
						});
					}
				})
				.setOutsideTouchable(false)
				.create();
		privatePopWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	private void showCollectionRecord() {
		// A popup that is still showing is dismissed before the new one replaces the reference.
		if (collectedRecordPopWindow != null && collectedRecordPopWindow.isShowing()) {
			collectedRecordPopWindow.dismiss();
		}
		collectedRecordPopWindow = null;
		collectedRecordPopWindow = new CommonPopupWindow.Builder(getActivity())
				.setView(R.layout.personal_popup_collected_record)
				.setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
				.setAnimationStyle(R.style.popup_window_anim)
				.setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
					@Override
					public void getChildView(final View parent, int layoutResId) {
						parent.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								collectedRecordPopWindow.dismiss();
								collectedRecordPopWindow = null;
							}
						});

						// Sets the title from collectedType and turns anything other than "1" into
						// "0".
						if ("1".equals(collectedType)) {
							collectedType = "1";
							((TextView) parent.findViewById(R.id.title)).setText("通关歌曲");
						} else {
							collectedType = "0";
							((TextView) parent.findViewById(R.id.title)).setText("收藏歌曲");
						}
						// Switches between the two lists and reloads with the current pageNow.
						parent.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if ("1".equals(collectedType)) {
									collectedType = "0";
									((TextView) parent.findViewById(R.id.title)).setText("收藏歌曲");
								} else {
									collectedType = "1";
									((TextView) parent.findViewById(R.id.title)).setText("通关歌曲");
								}
								loadCollectedListData(collectedType);
							}
						});

						GridView list = parent.findViewById(R.id.list);
						// A fresh adapter for each popup, stored so the list-data case can notify
						// it.
						list.setAdapter(adapterCollected = new CollectedAdapter(getActivity()));

						parent.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Not bounded above; a page past the end simply returns what the
								// server sends.
								pageNow++;
								loadCollectedListData(collectedType);
							}
						});
						parent.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clamped at zero, e.g. pressing prev at page 0 goes to -1 and
								// back to 0.
								pageNow--;
								if (pageNow < 0) {
									pageNow = 0;
								}
								loadCollectedListData(collectedType);
							}
						});
					}
				})
				.setOutsideTouchable(false)
				.create();
		collectedRecordPopWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows a drop-down below the given view with the word, pinyin, explanation and source from
	 * the "chengyuData" of collectionData's entry at index. Its collect icon toggles like the
	 * list's. Touching outside closes it.
	 */
	private void showDesc(final int index, View parent) {
		chengyuDescPopup = null;
		chengyuDescPopup = new CommonPopupWindow.Builder(getActivity())
				.setView(R.layout.game_popup_jieda)
				.setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				.setAnimationStyle(R.style.popup_window_anim)
				.setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
					@Override
					public void getChildView(View view, int layoutResId) {
						try {
							JSONObject chengyuData = collectionData.getJSONObject(index).getJSONObject("chengyuData");
							((TextView) view.findViewById(R.id.chengyu)).setText("成语：" + chengyuData.getString("word") + "(" + chengyuData.getString("pinyin") + ")");
							((TextView) view.findViewById(R.id.desc)).setText("释义：" + chengyuData.getString("explanation"));
							((TextView) view.findViewById(R.id.derivation)).setText("出处：" + chengyuData.getString("derivation"));
							if (collectionData.getJSONObject(index).has("collected") && collectionData.getJSONObject(index).getInt("collected") == 1) {
								((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_collected);
							} else {
								((ImageView) view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_uncollected);
							}
							view.findViewById(R.id.collect).setTag(collectionData.getJSONObject(index).optInt("collected"));

							view.findViewById(R.id.collect).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										// Sends the toggle request with the chengyuData id, then
										// flips the icon, the entry's "collected" value and the
										// tag locally.
										loadCollectChengyuData(collectionData.getJSONObject(index).getJSONObject("chengyuData").getString("id"));
										if ((Integer) view.getTag() == 1) {//已经收藏，取消收藏
											((ImageView) view).setImageResource(R.drawable.main_icon_uncollected);
											collectionData.getJSONObject(index).put("collected", 0);
											view.setTag(0);
										} else {
											((ImageView) view).setImageResource(R.drawable.main_icon_collected);
											collectionData.getJSONObject(index).put("collected", 1);
											view.setTag(1);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				})
				.setOutsideTouchable(true)
				.create();
		chengyuDescPopup.showAsDropDown(parent);
	}

	/**
	 * Sends a collect toggle for the given id through collectSong and posts a non-null reply as
	 * LOAD_COLLECT_CHENGYU_DATA.
	 */
	public void loadCollectChengyuData(final String chengyuID) {
		TaskUtil.loadingTask(getActivity(), new TaskDelegator() {

			@Override
			public void processTask() {
				DataLoaderGame dataLoaderGame = new DataLoaderGame();
				JSONObject result = dataLoaderGame.collectSong((BaseActivity) getActivity(), chengyuID);
				if (result != null) {
					Message msg = msgHandler.obtainMessage();
					msg.what = LOAD_COLLECT_CHENGYU_DATA;
					msg.obj = result;
					msgHandler.sendMessage(msg);
				}
			}
		});
	}
}
