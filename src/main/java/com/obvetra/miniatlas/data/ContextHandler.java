/*
 * Package-private interface for any object that can supply an Android Context.
 */
package com.obvetra.miniatlas.data;

import android.content.Context;

interface ContextHandler {
	Context getContext();
}
