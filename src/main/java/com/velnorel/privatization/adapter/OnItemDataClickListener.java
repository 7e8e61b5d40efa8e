package com.velnorel.privatization.adapter;

/**
 * 列表行的单击监听器（与 ItemClickListener 相同：被点的视图与该行的数据）
 */
public interface OnItemDataClickListener extends ItemClickListener {
}
