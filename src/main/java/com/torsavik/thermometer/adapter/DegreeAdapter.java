/*
 * Binds a list of DegreeBean entries to item_degree rows in a RecyclerView. Each row shows an icon
 * from Constant.ICON_DEGREE_SELECT and a two-line label made of the bean's name and either its
 * temperature setting or its timer. setEdit toggles an edit mode that reveals a selection mark on
 * rows after the first nine and rebinds every row. Row taps go through the adapter's own onClick,
 * which reads the position stored as the row tag and forwards it to the registered
 * OnItemClickListener.
 */
package com.torsavik.thermometer.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.dateUtils.DateUtil;

import java.util.List;

public class DegreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private List<DegreeBean> mList;
    private OnItemClickListener listener;
    /**
     * Read during binding and changed only through setEdit, so a full rebind follows every change.
     */
    private boolean isEdit;

    public DegreeAdapter(Context context, List<DegreeBean> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_degree, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DegreeBean bean = mList.get(position);
        // Rows 0 to 8 never show the selection mark, even in edit mode. From row 9 on, the mark
        // appears only while editing, with the selected or unselected drawable chosen by
        // bean.isSelect().
        if (position > 8) {
            if (isEdit) {
                ((ViewHolder) holder).iv_select.setVisibility(View.VISIBLE);
                if (bean.isSelect()) {
                    ((ViewHolder) holder).iv_select.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.perference_delete_s));
                } else {
                    ((ViewHolder) holder).iv_select.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.perference_delete_n));
                }
            } else {
                ((ViewHolder) holder).iv_select.setVisibility(View.GONE);
            }
        } else {
            ((ViewHolder) holder).iv_select.setVisibility(View.GONE);
        }
        ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext, Constant.ICON_DEGREE_SELECT[bean.getIcon()]));
        String value;
        // Temperature entries build their text from their settings, while other entries show the
        // name over the timer seconds formatted by DateUtil.secondToDate.
        if (bean.isTempOrTimer()){
            // Default entries hide the selection mark again, overriding the edit-mode choice made
            // above, and show the food name indexed by their icon instead of stored values.
            if (bean.isDefault()){
                ((ViewHolder) holder).iv_select.setVisibility(View.GONE);
                ((ViewHolder) holder).item_tv.setText(mContext.getString(Constant.FOOD_NAME_ARRAY[bean.getIcon()]));
            }else {
                // Range entries show min~max; the others show only the max temperature.
                if (bean.isRange()){
                    if (Constant.DEVICE_UNIT) {
                        value = bean.getDegreeName() + "\n" + Utils.getStringCtoF(bean.getMinTemp()) + "~" + Utils.getStringCtoF(bean.getMaxTemp()) + "°F";
                    }else {
                        // Celsius divides the stored values by 10 with integer division, so 255
                        // and 300 render as 25~30°C. Fahrenheit mode passes the raw values to
                        // Utils.getStringCtoF instead.
                        value = bean.getDegreeName() + "\n" + bean.getMinTemp() / 10 + "~" + bean.getMaxTemp() / 10 + "°C";
                    }
                }else {
                    if (Constant.DEVICE_UNIT) {
                        value = bean.getDegreeName() + "\n" + Utils.getStringCtoF(bean.getMaxTemp()) + "°F";
                    }else {
                        value = bean.getDegreeName() + "\n" + bean.getMaxTemp() / 10 + "°C";
                    }
                }
                ((ViewHolder) holder).item_tv.setText(value);
            }
        }else {
            value = bean.getDegreeName() + "\n" + DateUtil.secondToDate(bean.getTimer());
            ((ViewHolder) holder).item_tv.setText(value);
        }
        ((ViewHolder) holder).item_degree.setTag(position);
        ((ViewHolder) holder).item_degree.setOnClickListener(this);
    }

    /**
     * notifyDataSetChanged makes every visible row re-evaluate its selection mark under the new
     * mode.
     */
    public void setEdit(boolean b){
        this.isEdit = b;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the four views of item_degree once per inflated row, so binding needs no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView item_icon,iv_select;
        TextView item_tv;
        RelativeLayout item_degree;
        public ViewHolder(View itemView) {
            super(itemView);
            item_tv = itemView.findViewById(R.id.item_tv);
            iv_select = itemView.findViewById(R.id.iv_select);
            item_icon = itemView.findViewById(R.id.item_icon);
            item_degree = itemView.findViewById(R.id.item_degree);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag is the adapter position boxed as an Integer at the row's last bind, and the
            // listener receives that value. Taps are ignored while no listener is set.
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
