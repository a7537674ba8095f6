/*
 * Adapts the activity's shared VisitiorRecord list to rows of the ebei_visitor_record_item layout.
 * It keeps the caller's list reference rather than a copy, so changes the activity makes, followed
 * by notifyDataSetChanged, show up in the rows. getView reuses recycled rows through a ViewHolder
 * stored in each row's tag, and formats the dates and visit count for display.
 */
package com.talvifen.doorapp.view.opendoor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.StringUtil;

import java.util.List;

public class VisitorRecordAdapter extends BaseAdapter {

    private Context mContext;
    private List<VisitiorRecord> visitiorRecordList;

    public VisitorRecordAdapter(Context context, List<VisitiorRecord> records) {
        mContext = context;
        visitiorRecordList = records;
    }

    @Override
    public int getCount() {
        return visitiorRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return visitiorRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated and its six TextViews are looked up once and cached in the tag. A
        // recycled row reuses that holder without repeating the lookups.
        if (convertView == null) {
            convertView = (LayoutInflater.from(mContext)).inflate(R.layout.ebei_visitor_record_item,
                    null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
            holder.timesText = (TextView) convertView.findViewById(R.id.tv_times);
            holder.daysText = (TextView) convertView.findViewById(R.id.tv_days);
            holder.reasonText = (TextView) convertView.findViewById(R.id.tv_reason);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        VisitiorRecord info = visitiorRecordList.get(position);

        holder.nameText.setText(info.getVisitorName());
        holder.numberText.setText(info.getVisitorPhone());
        if (!StringUtil.isEmpty(info.getExpiryDate())) {
            String enddate=info.getExpiryDate();
            // Longer values are cut to their first ten characters. A "yyyy-MM-dd HH:mm:ss" string,
            // for instance, keeps only its date part; shorter values are shown whole.
            if(enddate.length()>10){
                enddate=enddate.substring(0, 10);
            }
            holder.daysText.setText("有效期至：" +enddate );
        } else {
            // An empty or missing expiry date clears the text, so a recycled row does not keep the
            // previous record's value.
            holder.daysText.setText("");
        }
        holder.reasonText.setText(info.getVisitorReason());

        // The creation date is cut to its first ten characters the same way as the expiry date.
        String date=info.getCreateDate();
        if(date.length()>10){
            date=date.substring(0, 10);
        }
        holder.dateText.setText(date);

        String times = "";

        if (!StringUtil.isStringNullOrEmpty(info.getAvailableNum())) {
            // The parsed count is halved with integer division, so "7" shows 3 and "4" shows 2. A
            // null or empty count leaves the label with nothing after it.
            times = "" + MathUtil.parseInt(info.getAvailableNum()) / 2;
        }
        holder.timesText.setText("次数：" + times);

        return convertView;
    }

    /**
     * Holds the six row views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        private TextView nameText;
        private TextView numberText;
        private TextView timesText;
        private TextView daysText;
        private TextView reasonText;
        private TextView dateText;
    }
}
