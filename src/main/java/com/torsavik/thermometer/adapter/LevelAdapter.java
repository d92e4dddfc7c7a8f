/*
 * Shows a list of PreferenceBean entries as RecyclerView rows, each with an icon, a level name and
 * a temperature, and passes row taps to a listener the caller supplies. onCreateViewHolder
 * inflates one row layout and onBindViewHolder fills it from the bean at that position. Binding
 * also tags the row frame with its position, and onClick reads that tag back to report which row
 * was tapped. The constructor keeps the caller's list by reference, so after changing that list
 * the caller must call the adapter's notify methods.
 */
package com.torsavik.thermometer.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.bean.PreferenceBean;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.Utils;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context mContext;
    private int mSelectPosition = -1;
    private List<PreferenceBean> mList;

    public LevelAdapter(Context context, List<PreferenceBean> list) {
        mContext = context;
        mList = list;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout item_level;

        ImageView iv_icon;

        TextView tv_name;

        TextView tv_temp;

        public ViewHolder(View itemView) {
            super(itemView);
            item_level = itemView.findViewById(R.id.item_level);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_temp = itemView.findViewById(R.id.tv_temp);
        }
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_livel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder
            , int position) {
        // The icon comes from a two-level table, indexed first by the bean's degree id and then by
        // its icon index; either index out of range throws ArrayIndexOutOfBoundsException, and so
        // does a level outside PRE_NAME.
        PreferenceBean bean = mList.get(position);
        ((ViewHolder) holder).iv_icon.setImageDrawable(ContextCompat.getDrawable(mContext, Constant.ICON_DEGREE[bean.getDegreeId()][bean.getIcon()]));
        ((ViewHolder) holder).tv_name.setText(mContext.getString(Constant.PRE_NAME[bean.getLevel()]));
        // Constant.DEVICE_UNIT is a global unit switch: true converts the stored value with
        // Utils.getIntCtoF, and false divides it by 10 with integer division, so a stored 253
        // shows as 25°C.
        if (Constant.DEVICE_UNIT){
            ((ViewHolder) holder).tv_temp.setText(Utils.getIntCtoF(bean.getTemp()) + "°F");
        }else {
            ((ViewHolder) holder).tv_temp.setText(bean.getTemp()/10 + "°C");
        }
        ((ViewHolder) holder).item_level.setTag(position);
        ((ViewHolder) holder).item_level.setOnClickListener(this);
        // The background follows each bean's own isSelect flag, gray when selected, so selection
        // must be set on the beans before the rows are bound.
        if (bean.isSelect()){
            ((ViewHolder) holder).item_level.setBackgroundResource(R.drawable.shape_item_bg_gray);
        }else {
            ((ViewHolder) holder).item_level.setBackgroundResource(R.drawable.shape_item_bg);
        }

    }

    public  void setSelectPosition(int p) {
        mSelectPosition = p;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the adapter position written during binding; a row keeps its old tag
            // after an insert or removal until it is bound again.
            int position = (Integer) v.getTag();
            listener.onClick(v, position);
        }
    }

    public interface OnItemClickListener {

        void onClick(View view, int position);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }
}
