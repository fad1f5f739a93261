/*
 * Records analytics for the app: one FirebaseAnalytics instance is created on first use and kept
 * in a static field. Each event is named after a view and carries its action, screen, label and
 * whether the app is a preview or full version, with the enums supplying view names and standard
 * actions.
 */
package com.quanetix.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetix.android.utility.PropsLoader;

@SuppressWarnings("ALL")
public class UBAndroid extends Application {
   public static final String TAG = "GoogleAnalytics";
   private static FirebaseAnalytics firebaseAnalytics = null;

   public enum AnalyticsView {
      drugeffects_view,
      druginteractions_view,
      drugselection_view,
      home_view,
      grasp_view,
      index_view,
      review_prompt,
      medline_view,
      notes_view,
      settings,
      search_fulltext,
      search_index,
      topic_view,
      favorites_view,
      recents_view,
      iap_view
   }

   public enum AnalyticsAction {
      displayed,
      update,
      support,
      feedback,
      rate_app,
      about_us,
      mobile_subs,
      all_apps
   }

   /**
    * Creates the instance on the first call and returns that same one afterwards.
    */
   public static FirebaseAnalytics getFirebaseAnalytics(final Context context) {
      if (firebaseAnalytics == null) { firebaseAnalytics = FirebaseAnalytics.getInstance(context); }
      return firebaseAnalytics;
   }

   public void logFirebaseAnalyticsEvent(final AnalyticsView view, final String action, final String screen, final String label) {
      final Context context = getApplicationContext();
      final PropsLoader props = PropsLoader.getProperties(context);
      final String viewName = view.name();
      // action must not be null; an empty action is logged as displayed, while the bundle below
      // stores action as passed.
      final String actionOrDefault = (action.equals("") ? AnalyticsAction.displayed.name() : action);
      final String previewOrFull = props.previewOrFullForAnalytics();

      Log.i(TAG, "FB Analytics for view->[" + viewName + "] action->[" + actionOrDefault + "] screen->[" + screen + "] label->[" + label + "] previewOrFull->[" + previewOrFull + "]");

      Bundle b = new Bundle();
      b.putString("view", viewName);
      b.putString("action", action);
      b.putString("screen", screen);
      b.putString("label", label);
      b.putString("previewOrFull", previewOrFull);
      // The event name is the view's enum name, for example home_view.
      getFirebaseAnalytics(context).logEvent(viewName, b);
   }

   public static final int BUILD_NUM = 263;
}
