/*
 * Has no members of its own and behaves exactly as WebViewActivity.
 */
package com.elrotro.mgarden.ui;

import com.elrotro.mgarden.ui.web.WebViewActivity;

public class MessageCenterActivity extends WebViewActivity {
}
