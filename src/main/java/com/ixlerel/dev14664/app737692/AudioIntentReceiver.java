/*
 * Receives broadcasts but ignores every intent, because onReceive has an empty body.
 */
package com.ixlerel.dev14664.app737692;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
