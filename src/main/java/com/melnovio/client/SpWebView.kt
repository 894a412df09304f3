/*
 * Plain WebView subclass used for the popup windows a page opens.
 */
package com.melnovio.client

import android.content.Context
import android.webkit.WebView

class SpWebView(context: Context) : WebView(context)
