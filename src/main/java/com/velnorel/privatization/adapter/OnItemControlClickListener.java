package com.velnorel.privatization.adapter;

/**
 * 列表行中某个控件的单击监听器（与 ItemClickListener 相同：被点的控件与该行的数据）
 */
public interface OnItemControlClickListener extends ItemClickListener {
}
