/*
 * Shows the messages of one type in a pull-to-refresh list and keeps the list current with
 * messages pushed by broadcast. Messages are read from EMessageDao ten at a time on a background
 * thread. onCreate binds the views, reads the type id, sets up the list (which starts the first
 * load), registers the receiver and marks that type as read. The refresh callbacks and
 * loadMessage's onPostExecute share mCurrentPage, mLastPage and isRefreshing: the callbacks set
 * them before a load, and onPostExecute settles them after it. Tapping a row that has an invoke
 * URL opens that URL in CordovaBaseActivity.
 */
package com.talvifen.doorapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity {

	@BindView(R.id.view_title)
	CommonTitleBar mTitleBarView;
	@BindView(R.id.listView)
	PullToRefreshListView mPullToRefreshView; // ListView的原始View
	/**
	 * Not bound by ButterKnife; it is taken from mPullToRefreshView in initView and stays null
	 * until then.
	 */
	ListView mListView; // 真正的ListView

	private Context mContext;
	private BaseAdapter mAdapter;// listView的适配器

	private int mCurrentPage;// 当前加载的消息页码
	/**
	 * -1 means the end is not known yet. It is set to mCurrentPage once a page returns fewer than
	 * 10 items, which blocks further pull-up loads.
	 */
	private int mLastPage;// 已经加载到的最大页码
	/**
	 * Prevents overlapping loads. The refresh callbacks set it and onPostExecute clears it.
	 */
	private boolean isRefreshing; // 是否正在刷新

	/**
	 * Backs the adapter. It is changed only on the main thread, in onPostExecute and the receiver.
	 */
	private List<EMessage> messageList = new ArrayList<EMessage>();
	private String mTypeId;
	private EMessageDao mMessageDao;

	/**
	 * True when setMessageReadByType returned more than -1; finish uses it to decide whether to
	 * report a change.
	 */
	private boolean isChange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_pulltorefreshlistview);
		// Must run before initView, which uses both bound fields.
		ButterKnife.bind(this);
		mContext = this;
		mMessageDao = EMessageDao.getInstance();
		Intent intent = getIntent();
		if (intent != null) {
			// If the extra is absent, mTypeId stays null, and the receiver then accepts only
			// messages whose type is also null.
			mTypeId = intent.getStringExtra("MESSAGE_TYPE_ID");
		}
		initView();
		registerBroadCast();
		isChange = mMessageDao.setMessageReadByType(mTypeId) > -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void finish() {
		if (isChange) {
			// setResult is called before super.finish so the caller receives RESULT_OK along with
			// the count-change broadcast.
			sendBroadcast(new Intent("ACTION_MESSAGE_COUNT_CHANGE"));
			setResult(RESULT_OK);
		}
		super.finish();
	}

	private void initView() {
		mTitleBarView.setTitle(getString(R.string.ebei_message));

		mAdapter = new MessageAdapter();
		mListView = mPullToRefreshView.getRefreshableView();
		mPullToRefreshView.setScrollLoadEnabled(true);
		mPullToRefreshView.setPullRefreshEnabled(true);
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down during a load only closes the indicator. Otherwise it restarts at
				// page 1 and forgets the known end.
				if (!isRefreshing) {
					isRefreshing = true;
					mCurrentPage = 1;
					mLastPage = -1;
					loadMessage();
				} else {
					mPullToRefreshView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: page 3 returned 7 items, so mLastPage is 3, and this pull-up shows the
				// end toast instead of loading page 4. If a load is already running, the indicator
				// is closed by that load's onPostExecute.
				if (mCurrentPage != mLastPage) {
					if (!isRefreshing) {
						isRefreshing = true;
						mCurrentPage++;
						loadMessage();
					}
				} else {
					mPullToRefreshView.onPullUpRefreshComplete();
					Toast.makeText(mContext, R.string.ebei_pull_to_refresh_to_end, Toast.LENGTH_SHORT).show();
				}
			}

		});
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		// The first page is loaded only through this programmatic pull-down; onCreate never calls
		// loadMessage directly.
		mPullToRefreshView.doPullRefreshing(true, 300);
	}

	private void registerBroadCast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_MESSAGE_RECEIVE");
		PublicUtil.registerAppReceiver(this, mBroadcastReceiver, filter);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_MESSAGE_RECEIVE".equals(intent.getAction())) {
				EMessage message = (EMessage) intent.getSerializableExtra("MESSAGE");
				if (message != null && TextUtils.equals(mTypeId, message.getMessageType())) {
					// indexOf relies on EMessage.equals. A known message is replaced in place; a
					// new one goes to the top.
					int index = messageList.indexOf(message);
					if (index > -1) {
						messageList.set(index, message);
					} else {
						messageList.add(0, message);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void loadMessage() {
		// Shown for each load and dismissed in onPostExecute unless the activity is finishing.
		final CommonAlertDialogFragment progressDialog = ViewUtil.showProgressDialog(mContext);
		new AsyncTask<Void, Void, Void>() {
			private List<EMessage> messageListT = new ArrayList<EMessage>();

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread and reads mCurrentPage when it runs, with a page size
				// of 10.
				messageListT = mMessageDao.getMessageListWithPage(mTypeId, mCurrentPage, 10);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (!isFinishing()) {
					ViewUtil.dismissDialog(progressDialog);
				}
				if (mCurrentPage == 1) {
					// A page-1 load replaces the whole list, including messages merged from
					// broadcasts.
					messageList.clear();
				}
				// Example: 10 items leaves mLastPage unchanged, so more pages may follow; 4 items,
				// an empty list or null marks this page as the last.
				if (messageListT != null && messageListT.size() > 0) {
					messageList.addAll(messageListT);
					if (messageListT.size() < 10) {
						mLastPage = mCurrentPage;
					}
				} else {
					mLastPage = mCurrentPage;
				}
				mAdapter.notifyDataSetChanged();
				// Both indicators are closed because the load may have come from either direction.
				// The flag is cleared last.
				mPullToRefreshView.onPullDownRefreshComplete();
				mPullToRefreshView.onPullUpRefreshComplete();
				isRefreshing = false;
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class MessageAdapter extends BaseAdapter {

		private float imageWidth;
		private float maxWidth;
		private float imageMargin;

		public MessageAdapter() {
			imageWidth = ViewUtil.dp2px(mContext, 55f);
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder kept in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_message_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvMsg = (TextView) convertView.findViewById(R.id.tvMsg);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.detailView = convertView.findViewById(R.id.view_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final EMessage message = (EMessage) getItem(position);
			holder.tvTitle.setText(message.getFromName());
			String sTime = message.getTime();
			// The stored time string is converted to milliseconds and then formatted as a
			// chat-style time. Null or empty shows a blank.
			if (!StringUtil.isStringNullOrEmpty(sTime)) {
				sTime = com.talvifen.doorapp.qqim.util.TimeUtil
						.getChatTimeStrWithTimeMillis(TimeUtil.getTimeMillis(sTime));
			} else {
				sTime = "";
			}
			holder.tvTime.setText(sTime);
			holder.tvMsg.setText(message.getContent());
			final String invokeUrl = message.getInvokeUrl();
			if (StringUtil.isStringNullOrEmpty(invokeUrl)) {
				// The detail indicator appears only for rows with an invoke URL, matching the
				// early return in the click handler.
				holder.detailView.setVisibility(View.GONE);
			} else {
				holder.detailView.setVisibility(View.VISIBLE);
			}
			// A new listener is attached on every bind, so a recycled row never opens the previous
			// row's link.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (StringUtil.isStringNullOrEmpty(invokeUrl)) {
						return;
					}
					String url = null;
					if (invokeUrl.contains("http://") || invokeUrl.contains("https://")) {
						url = invokeUrl;
					} else {
						if ("1".equals(message.getMessageType())) {
							SPManager.getInstance(mContext).put("appId", message.getFromId());
							url = "file:///" + PublicUtil.getAppFile(mContext) + File.separator + "index.html"
									+ "#/" + invokeUrl;
						}
					}
					Intent intent = new Intent(mContext, CordovaBaseActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvMsg;
			TextView tvTime;
			View detailView;
		}

	}

}
