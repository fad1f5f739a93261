/*
 * Plays one media item whose address comes from the url extra, filling the screen with a
 * MediaView, and closes when the action bar's up arrow is pressed.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.view.MediaView;

public class VideoActivity extends UBActivity {
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      Bundle b = getIntent().getExtras();
      // The launching intent must carry extras; without them getExtras returns null and this line
      // throws.
      String mediaUrl = b.getString(IntentExtraField.url.name());
      MediaView mv = new MediaView(this, mediaUrl);

      setContentView(mv.getMediaPlayerRL());
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean b = false;
      switch (item.getItemId()) {
      // The up arrow only closes this activity.
      case android.R.id.home:
         finish();
         b = true;
         break;

      default:
         b = super.onOptionsItemSelected(item);
         break;
      }
      return b;
   }
}
