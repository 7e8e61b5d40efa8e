package com.velnorel.privatization.adapter;

/**
 * 列表行内控件的单击监听器（与 ItemClickListener 同一签名）
 */
public interface OnItemViewClickListener extends ItemClickListener {
}
