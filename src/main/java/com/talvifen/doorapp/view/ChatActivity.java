/*
 * Lists one row for each message type, showing the newest message of that type and its unread
 * count; tapping a row opens MessageActivity for that type. loadMessageTypes reads the local
 * message store on a background thread and swaps fresh lists into mTypeList and mUnreadMap, which
 * TypeAdapter reads. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * calls loadMessageTypes again whenever a message arrives or a count changes.
 */
package com.talvifen.doorapp.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：     消息：按消息类型列出最新一条消息和未读条数，点击进入该类型的消息列表
 */
public class ChatActivity extends BaseActivity {

    private Context mContext;
    private ListView mListView;
    /**
     * Holds one message per type, newest first; it is replaced as a whole, never edited in place,
     * after each load.
     */
    private List<EMessage> mTypeList = new ArrayList<>();
    /**
     * Maps each message type to its unread count, and shares its keys with the types in mTypeList.
     */
    private Map<String, Integer> mUnreadMap = new LinkedHashMap<>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate reads its status-bar flag from the bundle it is given, so a bundle
        // is created when none exists and filled before the super call.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", getIntent().getBooleanExtra("IS_FIT_STATUS_BAR", true));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_listview);
        mContext = this;
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.view_title);
        titleBar.setTitle(getString(R.string.ebei_message));
        titleBar.setBtnBackVisible(false);
        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new TypeAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, MessageActivity.class);
                // Reads the row's type from the same list the adapter draws, so the position
                // matches what is on screen.
                intent.putExtra("MESSAGE_TYPE_ID", mTypeList.get(position).getMessageType());
                startActivity(intent);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_MESSAGE_RECEIVE");
        filter.addAction("ACTION_MESSAGE_COUNT_CHANGE");
        // Either action triggers a full reload; the receiver is paired with the unregisterReceiver
        // call in onDestroy.
        PublicUtil.registerAppReceiver(this, mReceiver, filter);
        loadMessageTypes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessageTypes();
        }
    };

    /**
     * Builds new collections inside the task and assigns them only in onPostExecute, on the main
     * thread, so the adapter never sees a list that is half filled.
     */
    private void loadMessageTypes() {
        new AsyncTask<Void, Void, Void>() {
            private List<EMessage> typeList = new ArrayList<>();
            private Map<String, Integer> unreadMap = new LinkedHashMap<>();

            @Override
            protected Void doInBackground(Void... params) {
                EMessageDao messageDao = EMessageDao.getInstance();
                // 按时间倒序，每种类型取最新的一条
                for (EMessage message : messageDao.queryList(false, null, null, null, null, null, "time desc", null)) {
                    // The map doubles as a seen-set. Because rows come newest first, the first
                    // message of each type is the one kept. For example, with rows A (type 1,
                    // newest), B (type 2) and C (type 1, oldest), the list becomes [A, B] and C is
                    // skipped.
                    if (!unreadMap.containsKey(message.getMessageType())) {
                        typeList.add(message);
                        // The count covers only messages whose readFlag is '0', and one query runs
                        // for each distinct type.
                        unreadMap.put(message.getMessageType(), messageDao.queryCount("messageType = ? and readFlag = '0'",
                                new String[]{message.getMessageType()}));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // When several loads overlap on the thread pool, the one that finishes last sets
                // what is shown.
                mTypeList = typeList;
                mUnreadMap = unreadMap;
                mAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    class TypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse; every field is set
            // again on each call, so recycled rows show no stale data.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_chat_item, parent, false);
            }
            EMessage message = mTypeList.get(position);
            ((TextView) convertView.findViewById(R.id.tvTitle)).setText(message.getFromName());
            ((TextView) convertView.findViewById(R.id.tvMsg)).setText(message.getContent());
            // An empty or missing time shows a blank label instead of being parsed.
            String time = message.getTime();
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(StringUtil.isStringNullOrEmpty(time) ? ""
                    : com.talvifen.doorapp.qqim.util.TimeUtil.getChatTimeStrWithTimeMillis(TimeUtil.getTimeMillis(time)));
            Integer unread = mUnreadMap.get(message.getMessageType());
            TextView tvUnread = (TextView) convertView.findViewById(R.id.tvUnread);
            tvUnread.setText(String.valueOf(unread));
            // The badge text is set even when the count is null, but the badge stays hidden unless
            // the count is above zero.
            tvUnread.setVisibility(unread != null && unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
