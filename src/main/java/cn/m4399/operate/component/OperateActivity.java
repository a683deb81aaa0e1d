package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The activity that hosts the SDK's pages (login, web pages, customer service...) over the game.
 */
public class OperateActivity extends AbsActivity {
}
