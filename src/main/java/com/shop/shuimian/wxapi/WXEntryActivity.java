/*
 * Empty activity whose behavior comes entirely from the inherited AbsWXCallbackActivity class.
 */
package com.shop.shuimian.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{
//Activity名称必须是WXEntryActivity，且位于插件包名下的wxapi目录下（如:com.mpaasdemo0427.wxapi.WXEntryActivity）
}
