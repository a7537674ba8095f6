/*
 * Shows one owner's visitor records in a pull-to-refresh list and returns the tapped record to the
 * caller. onCreate reads ownerId from the launching Intent, builds the list and starts the first
 * load. Each refresh posts the ownerId as JSON and parses the reply in the background into a list
 * private to the listener. onSuccess then copies that into the list shared with the adapter.
 * Picking a row puts that VisitiorRecord in a result Intent with RESULT_OK and closes the screen.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.opendoor.bean.PostRecordBean;
import com.talvifen.doorapp.view.opendoor.bean.RecordBean;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.XmlToJson;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class VisitorRecordActivity extends BaseActivity implements View.OnClickListener {

	private PullToRefreshListView pullListView = null;
	private ListView listView = null;
	private BaseAdapter listAdapter = null;
	private List<VisitiorRecord> visitiorRecordList = null;
	private Context mContext;

	private HttpOperateServiceRx mHttpOperateServiceRx;
	private String ownerId;
	private CommonTitleBar commonTitleBar;
	
	private CommonAlertDialogFragment loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_pulltorefreshlistview);
		// The activity is kept as the Context for toasts, the loading dialog and the HTTP call.
		mContext=this;
		// The service interface is built once per activity from the JSON Retrofit instance and
		// reused by every refresh.
		mHttpOperateServiceRx= HttpService.getInstance().getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);
		Intent intent = getIntent();
		if(intent!=null){
			// If the extra is absent, ownerId stays null and is passed on unchanged to each
			// request.
			ownerId = intent.getStringExtra("ownerId");
		}
		init();
		initData();
	}

	private void init() {
		commonTitleBar=(CommonTitleBar)findViewById(R.id.view_title);
		commonTitleBar.setTitle(getString(R.string.ebei_fksq_record));
		// The list is created before the adapter, so both hold the same instance. Later clear and
		// addAll calls change it in place, and notifyDataSetChanged redraws the rows.
		visitiorRecordList = new ArrayList<VisitiorRecord>();
		pullListView = (PullToRefreshListView) findViewById(R.id.listView);
		listView = pullListView.getRefreshableView();
		listAdapter = new VisitorRecordAdapter(this, visitiorRecordList);
		listView.setAdapter(listAdapter);
		listView.setDivider(null);
		listView.setSelector(R.color.ebei_transparent);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// Only pull-down refresh is enabled, so the empty pull-up callback is never needed.
		pullListView.setPullLoadEnabled(false);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshData();
				// Completion is signalled straight after refreshData returns, not from the
				// response callbacks; the loading dialog covers the wait.
				pullListView.onPullDownRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes the shared list directly, the same way the adapter's
				// getItem does.
				VisitiorRecord info = visitiorRecordList.get(position);
				Intent intent = new Intent();
				intent.putExtra("visitiorRecord", info);
				// The record travels as a Serializable extra under "visitiorRecord" to whichever
				// screen started this one for a result.
				setResult(RESULT_OK, intent);	
				finish();
			}
		});
	}

	private void initData() {
		refreshData();
	}

	private void refreshData() {
		downSecondListTask();
	}

	@Override
	public void onClick(View v) {

	}
	
	private void downSecondListTask() {
		showLoadingDialog(getString(R.string.ebei_loading));
		Map<String, Object> params = new HashMap<>();
		params.put("ownerId", ownerId);
		// The body is a PostRecordBean carrying the owner id, serialized by Gson and sent as UTF-8
		// JSON.
		PostRecordBean bean=new PostRecordBean();
		bean.setOwnerId(ownerId);
		Gson gson = new Gson();
		String json = gson.toJson(bean);
		RequestBody body = RequestBody.create(
				MediaType.parse("application/json; charset=utf-8"), json);
		Call<ResponseBody> call=mHttpOperateServiceRx.getVisitorRecord(body);
		HttpService.getInstance().executeHttp(mContext,call, new HttpListener<String>() {
			
			// State is handed from the background step to onSuccess through these two fields.
			// resultInt is 0 when parsing did not finish, 1 when records were found and 2 when the
			// reply held none. Each refresh creates a new listener, so resultInt starts at 0 every
			// time.
			private ArrayList<VisitiorRecord> visitiorRecords=new ArrayList<VisitiorRecord>();
			private int resultInt = 0;
			
			@Override
			public void onStart() {
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
				// Errors go through the same path as a reply. If nothing was parsed, resultInt is
				// still 0, so the failure toast shows and the list is cleared.
				onSuccess(null);
			}

			@Override
			public void onSuccess(String result) {
				if(isLoadingDialogShow()){
					dismissLoadingDialog();
				}
				// For example, three parsed records give 1 and replace the shown list. Zero
				// records give 2, which shows the empty-data toast and clears the list. Anything
				// else shows the network failure toast and also clears the list.
				if(resultInt==1){
					visitiorRecordList.clear();
					visitiorRecordList.addAll(visitiorRecords);
					listAdapter.notifyDataSetChanged();
				}else if(resultInt==2){
					showCustomToast(getResources().getString(R.string.ebei_data_null));
					visitiorRecordList.clear();
					listAdapter.notifyDataSetChanged();
				}else{
					showCustomToast(R.string.ebei_network_load_failure);
					visitiorRecordList.clear();
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onDoInBackground(String json) {
				super.onDoInBackground(json);
				// Clearing first keeps a repeated background call on the same listener from
				// duplicating records.
				visitiorRecords.clear();
				// Gson maps the whole reply onto RecordBean, and each DataBean is copied field by
				// field into a VisitiorRecord.
				RecordBean bean = new Gson().fromJson(json, RecordBean.class);
				VisitiorRecord info;
				RecordBean.DataBean recordData;
				for (int i = 0; i < bean.getData().size(); i++) {
					info = new VisitiorRecord();
					recordData = bean.getData().get(i);
					info.setVisitorName(recordData.getVisitor());
					info.setVisitorReason(recordData.getVisitReason());
					info.setVisitorPhone(recordData.getTelephone());
					info.setExpiryDate(recordData.getAvailDate());
					info.setNid(recordData.getVisitId());
					// The available number is turned into text by concatenation, so 6 becomes "6".
					info.setAvailableNum(recordData.getAvailNumber() + "");
					info.setCreateDate(recordData.getCreateDate());
					visitiorRecords.add(info);
				}
				if (visitiorRecords != null && visitiorRecords.size() > 0) {
					resultInt=1;
				}else{
					resultInt=2;
				}
				// In a second pass, the same text is run through XmlToJson. If that yields JSON,
				// the reply is also parsed as a JSON array, and each object goes through
				// VisitiorRecord.initWithJson and is appended after the Gson records; resultInt is
				// then recomputed. Any exception in this pass is only printed and leaves the first
				// pass's records and resultInt as they were.
				XmlToJson xmlToJson = new XmlToJson.Builder(json).build();
				if(xmlToJson.toJson()!=null){
					try {
						JSONArray array=new JSONArray(json);
						JSONObject jsonObject;
						for (int i = 0; i < array.length(); i++) {
							jsonObject=array.getJSONObject(i);
							info = new VisitiorRecord();
							info.initWithJson(jsonObject.toString());
							visitiorRecords.add(info);
						}	
						if (visitiorRecords != null && visitiorRecords.size() > 0) {
							resultInt=1;
						}else{
							resultInt=2;
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}, String.class, false);
   }
	
	private void showCustomToast(int resId) {
		ViewUtil.toastMsg(mContext, getString(resId));
	}
	
	private void showCustomToast(String msg) {
		ViewUtil.toastMsg(mContext, msg);
	}
	
	/**
	 * The dialog is kept in a field so that onSuccess can check and dismiss it.
	 */
	private void showLoadingDialog(String msg) {
		loadingDialog=ViewUtil.showProgressDialog(mContext,-1,R.string.ebei_loading);
	}
	
	private boolean isLoadingDialogShow() {
		// The null check covers the case where no dialog has been created yet.
		return loadingDialog!=null&&loadingDialog.isShowing();
	}
	
	private void dismissLoadingDialog() {
		ViewUtil.dismissDialog(loadingDialog);
	}

}
