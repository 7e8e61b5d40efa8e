package com.velnorel.privatization.activity;

/**
 * 带Fragment的界面的基类（同BaseActivity）.
 */
public class BaseFragmentActivity extends BaseActivity {
}
