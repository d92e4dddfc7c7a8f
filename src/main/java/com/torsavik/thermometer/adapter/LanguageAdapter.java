/*
 * Shows LanguageBean entries as item_language rows, each with the language name and a check mark
 * visible on every bean flagged isSelect. If several beans are flagged, several rows are marked.
 * Selection state lives in the beans. A tap only reports the row position from the view tag to the
 * OnItemClickListener, and the caller updates the flags and notifies the adapter.
 */
package com.torsavik.thermometer.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.bean.LanguageBean;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private List<LanguageBean> mList;
    private OnItemClickListener listener;

    public LanguageAdapter(Context context, List<LanguageBean> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LanguageBean bean = mList.get(position);
        ((ViewHolder) holder).item_name.setText(bean.getLanguage());
        ((ViewHolder) holder).item_language.setTag(position);
        ((ViewHolder) holder).item_language.setOnClickListener(this);
        // Visibility is set in both branches on every bind because rows are recycled and may carry
        // an earlier row's state.
        if (bean.isSelect()){
            ((ViewHolder) holder).iv_select.setVisibility(View.VISIBLE);
        }else {
            ((ViewHolder) holder).iv_select.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView item_name;
        ImageView iv_select;
        FrameLayout item_language;
        public ViewHolder(View itemView) {
            super(itemView);
            item_language = itemView.findViewById(R.id.item_language);
            iv_select = itemView.findViewById(R.id.iv_select);
            item_name = itemView.findViewById(R.id.item_name);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The position is the one stored at the row's last bind. Without a listener, taps do
            // nothing.
            int pos = (int) v.getTag();
            listener.onClick(v, pos);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }
}
