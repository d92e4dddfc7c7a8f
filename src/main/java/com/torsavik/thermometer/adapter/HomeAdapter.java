/*
 * Renders one card per ProbeBean with a channel title, a food or timer label, the set target, a
 * start/stop button and a ColorArcProgressBar showing the reading. Binding depends on the global
 * Constant.IS_CONNECTED and Constant.DEVICE_UNIT flags and on each bean's setStatus, which selects
 * an empty card, a temperature target or a countdown timer. Button and settings taps report the
 * probe id, not the adapter position, to the OnItemClickListener. onTouch tracks whether a finger
 * is down on a button, and setNotifyDataSetChanged skips refreshing during that time so the
 * pressed button is not rebound mid-touch.
 */
package com.torsavik.thermometer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.entity.Constant;
import com.torsavik.thermometer.view.ColorArcProgressBar;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.dateUtils.DateUtil;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnTouchListener {
    private Context mContext;
    private List<ProbeBean> mList;
    private Typeface typeface_n;
    private Typeface typeface_h;
    private int mSelectPosition = -1;
    private OnItemClickListener listener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on any row's button; one flag is
     * shared by all rows.
     */
    private boolean isClick;

    public HomeAdapter(Context context, List<ProbeBean> list) {
        this.mContext = context;
        this.mList = list;
        typeface_n = Typeface.createFromAsset(mContext.getAssets(),"fonts/UnidreamLED.ttf");
        typeface_h = Typeface.createFromAsset(mContext.getAssets(),"fonts/DIN_Condensed_Bold.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_probe, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProbeBean bean = mList.get(position);

        // These bar defaults apply when disconnected: dashes, zero elapsed time, no unit and an
        // arc of 0 out of 100.
        String value = "---";
        String value_set = "00:00:00";
        String unit = "";
        int maxValues = 100;
        int currentValues = 0;
        Log.e("TAG","連接斷開="+ Constant.IS_CONNECTED);
        // While disconnected, only the bar is reset to gray defaults. The icon, labels, tags and
        // listeners keep whatever the recycled view last held.
        if (!Constant.IS_CONNECTED) {
            ((ViewHolder) holder).bar.setCurrentValues(currentValues, value, value_set);
            ((ViewHolder) holder).bar.setCurrentValuesColor(ContextCompat.getColor(mContext,R.color.text_gray),ContextCompat.getColor(mContext,R.color.text_gray));
            ((ViewHolder) holder).bar.setTitle(unit);
        } else {
            //setStatus:0-空閒,1-目標,2-計時
            if (bean.getSetStatus() == 0){
                ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext,R.mipmap.home_pic));
                ((ViewHolder) holder).item_food.setText(mContext.getString(R.string.select_recipe));
                // An idle probe shows placeholder dashes in the current unit and leaves the arc at
                // 0 of 100.
                if (Constant.DEVICE_UNIT){
                    ((ViewHolder) holder).item_set.setText("_ _ _ °F");
                }else {
                    ((ViewHolder) holder).item_set.setText("_ _ _ °C");
                }
            }else if (bean.getSetStatus() == 1){
                // In the alarm state the icon is indexed by both the food icon and the degree
                // icon. Otherwise a gray icon is indexed by the food icon alone.
                if (bean.isAlarmDegree()){
                    ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext,Constant.ICON_DEGREE[bean.getIcon()][bean.getDegreeIcon()]));
                }else {
                    ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext,Constant.ICON_DEGREE_GRAY[bean.getIcon()]));
                }
                // Icons 0 to 8 take their label from FOOD_NAME_ARRAY. Higher icons show either the
                // generic temperature label or the bean's own name.
                if (bean.getIcon() < 9){
                    ((ViewHolder) holder).item_food.setText(mContext.getString(Constant.FOOD_NAME_ARRAY[bean.getIcon()]));
                }else {
                    if (bean.isDefaultDegree()){
                        ((ViewHolder) holder).item_food.setText(mContext.getString(R.string.temperature));
                    }else {
                        ((ViewHolder) holder).item_food.setText(bean.getDegreeName());
                    }
                }
                // isMinTemp selects a min~max display. Celsius divides the set values by 10 (605
                // shows as 60), and Fahrenheit passes the raw values to Utils.getIntCtoF.
                if (bean.isMinTemp()){
                    if (Constant.DEVICE_UNIT){
                        ((ViewHolder) holder).item_set.setText(Utils.getIntCtoF(bean.getSetMinTemp())+"~"+Utils.getIntCtoF(bean.getSetMaxTemp())+"°F");
                    }else {
                        ((ViewHolder) holder).item_set.setText(bean.getSetMinTemp()/10+"~"+bean.getSetMaxTemp()/10+"°C");
                    }
                }else {
                    if (Constant.DEVICE_UNIT){
                        ((ViewHolder) holder).item_set.setText(Utils.getIntCtoF(bean.getSetMaxTemp())+"°F");
                    }else {
                        ((ViewHolder) holder).item_set.setText(bean.getSetMaxTemp()/10+"°C");
                    }
                }
                // The arc runs from 0 to the max target divided by 10. When bit 0 of
                // getIsBarHasTempOrTimer is clear there is no reading, so the arc stays empty.
                maxValues = bean.getSetMaxTemp()/10;
                currentValues = bean.getTemp()/10;
                if ((bean.getIsBarHasTempOrTimer() & 0x01) == 0){
                    currentValues = 0;
                }
            }else {
                // Any setStatus other than 0 or 1 is rendered as a timer.
                if (bean.isAlarmTime()){
                    ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.home_timer));
                }else {
                    ((ViewHolder) holder).item_icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.home_timer_n));
                }
                if (bean.isDefaultDegree()){
                    ((ViewHolder) holder).item_food.setText(mContext.getString(R.string.timer));
                }else {
                    ((ViewHolder) holder).item_food.setText(bean.getDegreeName());
                }
                ((ViewHolder) holder).item_set.setText(DateUtil.secondToDate(bean.getTimer()));
                // The timer arc shows remaining seconds: a 600 s timer that has run 150 s gives
                // currentValues 450 of 600.
                maxValues = bean.getTimer();
                currentValues = maxValues - bean.getTimerRunningTime();
            }
            ((ViewHolder) holder).item_title.setText(mContext.getString(R.string.ch)+(bean.getId() + 1));
            value = "---";
            value_set = "00:00:00";
            unit = "";
            ((ViewHolder) holder).bar.setCurrentValuesColor(ContextCompat.getColor(mContext,R.color.black),ContextCompat.getColor(mContext,R.color.text_gray));
            // Bit 0 of getIsBarHasTempOrTimer gates the reading text. Celsius uses integer
            // division of the raw temperature by 10.
            if ((bean.getIsBarHasTempOrTimer() & 0x01) != 0) {
                if (Constant.DEVICE_UNIT){
                    unit = "°F";
                    value = Utils.getStringCtoF(bean.getTemp());
                }else {
                    unit = "℃";
                    value = String.valueOf(bean.getTemp()/10);
                }
                if (bean.getSetStatus() == 1) {
                    if (bean.isMinTemp()) {
                        // The checks compare raw values, so the unit setting does not affect them.
                        // A reading above the max, or below the min for a range, turns red.
                        if (bean.getTemp() > bean.getSetMaxTemp() || bean.getTemp() < bean.getSetMinTemp()) {
                            ((ViewHolder) holder).bar.setCurrentValuesColor(ContextCompat.getColor(mContext,R.color.red),ContextCompat.getColor(mContext,R.color.text_gray));
                        }
                    } else {
                        if (bean.getTemp() > bean.getSetMaxTemp()) {
                            ((ViewHolder) holder).bar.setCurrentValuesColor(ContextCompat.getColor(mContext,R.color.red),ContextCompat.getColor(mContext,R.color.text_gray));
                        }
                    }
                } else if (bean.getSetStatus() == 2) {

                }
            }else {
                ((ViewHolder) holder).bar.setCurrentValuesColor(ContextCompat.getColor(mContext,R.color.white_fonts),ContextCompat.getColor(mContext,R.color.text_gray));
            }
            // Any nonzero flag shows the formatted running time under the reading, except while
            // isStart is true, when it stays 00:00:00.
            if (bean.getIsBarHasTempOrTimer() != 0) {
                if (bean.isStart()) {
                    value_set = "00:00:00";
                } else {
                    value_set = DateUtil.secondToDate(bean.getTimerRunningTime());
                }
            }
            ((ViewHolder) holder).bar.setTitle(unit);
            // Raises the arc maximum to the current value so the bar never passes full. For
            // example, a current value of 120 against a max of 100 makes both 120.
            if (currentValues >= maxValues){
                maxValues = currentValues;
            }
            ((ViewHolder) holder).bar.setMaxValues(maxValues);
            ((ViewHolder) holder).bar.setCurrentValues(currentValues, value, value_set);
            ((ViewHolder) holder).linear_set.setTag(bean.getId());
            ((ViewHolder) holder).item_btn.setTag(bean.getId());
            // isStart true shows the start label on shape_btn_bg_g; false shows the stop label on
            // shape_btn_bg_o.
            if (bean.isStart()){
                ((ViewHolder) holder).item_btn.setText(mContext.getString(R.string.start));
                ((ViewHolder) holder).item_btn.setBackgroundResource(R.drawable.shape_btn_bg_g);
            }else {
                ((ViewHolder) holder).item_btn.setText(mContext.getString(R.string.stop));
                ((ViewHolder) holder).item_btn.setBackgroundResource(R.drawable.shape_btn_bg_o);
            }
            ((ViewHolder) holder).item_btn.setOnClickListener(this);
            ((ViewHolder) holder).item_btn.setOnTouchListener(this);
            ((ViewHolder) holder).linear_set.setOnClickListener(this);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView item_title,item_food,item_set, item_btn;
        LinearLayout linear_set;
        ImageView item_icon;
        ColorArcProgressBar bar;

        public ViewHolder(View itemView) {
            super(itemView);
            item_title = itemView.findViewById(R.id.item_title);
            item_icon = itemView.findViewById(R.id.item_icon);
            item_food = itemView.findViewById(R.id.item_food);
            linear_set = itemView.findViewById(R.id.linear_set);
            item_set = itemView.findViewById(R.id.item_set);
            item_btn = itemView.findViewById(R.id.item_btn);
            bar = itemView.findViewById(R.id.bar);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Tags hold bean.getId(), so the listener's position argument is the probe id, which
            // is one less than the channel number shown in item_title.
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

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only updates isClick; the method returns false for every action, so the button's click
        // listener still fires after ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isClick = true;
                log("Item: ACTION_DOWN");
                break;
            case MotionEvent.ACTION_MOVE:
                log("Item: ACTION_MOVE");
                break;
            case MotionEvent.ACTION_CANCEL:
                log("Item: ACTION_CANCEL");
                isClick = false;
                break;
            case MotionEvent.ACTION_UP:
                isClick = false;
                log("Item: ACTION_UP");
                break;
        }
        return false;
    }

    private void log(String content){
    }

    /**
     * Lets callers check whether a button press is in progress before they refresh.
     */
    public boolean isClick(){
        return isClick;
    }

    /**
     * Refreshes all rows unless a button is pressed. A skipped refresh is not queued, so a later
     * call has to redraw.
     */
    public void setNotifyDataSetChanged(){
        if (!isClick)
            notifyDataSetChanged();
    }
}
