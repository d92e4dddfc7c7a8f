package com.torsavik.thermometer.view;

import java.io.Serializable;

/**
 * 轮式布局项目项。
 */
public interface WheelItem extends Serializable {
    /**
     * @return text to show for this item
     */
    String getName();
}
