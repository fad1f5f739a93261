/*
 * Supplies a ViewPager with one WebView fragment per exam question and carries answer checks
 * between each page's JavaScript and the progress database. The constructor stores the exam,
 * session, mode, instance id and UI handler in static fields. The static nested WebViewFragment
 * reads those fields, so building a new adapter changes what every fragment sees. verify() asks a
 * tracked fragment to check its answer. The page reports back through a prefixed JavaScript alert,
 * which ExamWCClient parses and saves.
 */
package com.quanetix.android.exams;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamPagerAdapter extends FragmentPagerAdapter {
	
	private static Exam exam;
	private static String instId;
	/**
	 * Marks alert messages that carry a JSON answer result; verify() and reselect() both emit it,
	 * and onJsAlert handles only messages starting with it.
	 */
	static final String VERIFY_PREFIX = "UB_VERIFY:";
	/**
	 * The question on screen. verify() updates it after dispatching the check, and addItemToMap
	 * trims the tracked window around it.
	 */
	private static int curPosition = 0;
	private static Handler updateExamUIHandler;
	private static int sessionId;
	private static String mode;
	/**
	 * Tracked fragments by position; wvfList holds the same keys sorted, so the lowest or highest
	 * can be dropped.
	 */
	private HashMap<Integer, WebViewFragment> wvfMap = new HashMap<Integer, WebViewFragment>();
	private TreeSet<Integer> wvfList = new TreeSet<Integer>();
	
	public ExamPagerAdapter(Exam exam, FragmentManager fm, int sessionId, String mode, String instId, Handler updateExamUIHandler) {
        super(fm);
        ExamPagerAdapter.exam = exam;
        ExamPagerAdapter.sessionId = sessionId;
        ExamPagerAdapter.mode = mode;
        ExamPagerAdapter.instId = instId;
        ExamPagerAdapter.updateExamUIHandler = updateExamUIHandler;
    }

	@Override
    public Fragment getItem(int position) {
        WebViewFragment wvf = WebViewFragment.newInstance(position);
        return wvf;
    }
    
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.i("UB_EXAM", "instantiateItem: " + position);
		WebViewFragment wvf = (WebViewFragment)super.instantiateItem(container, position);
		addItemToMap(wvf, position);
		return wvf;
	}
	
	/**
	 * Only a new position causes trimming. At the first question just the two lowest positions are
	 * kept, and at the last question the two highest. Elsewhere, while more than three remain,
	 * positions beyond curPosition±1 are dropped. Example: curPosition 5 with {4,5,6,7} removes 7,
	 * leaving {4,5,6}; curPosition 0 with {0,1,2} removes 2.
	 */
	private void addItemToMap(WebViewFragment wvf, int position) {
		if(!wvfMap.containsKey(position)) {
			wvfMap.put(position, wvf);
			wvfList.add(position);

			if(curPosition == 0 && wvfList.size() > 2) {
				// keep the first two in the map if we are at the beginning
				while(wvfList.size() > 2) {
					int removedPos = wvfList.pollLast();
					wvfMap.remove(removedPos);
				}
			} else if(curPosition == (exam.getNumQuestions() - 1) && wvfList.size() > 2) {
				// if we are at the end, remove the first items
				while(wvfList.size() > 2) {
					int removedPos = wvfList.pollFirst();
					wvfMap.remove(removedPos);
				}				
			} else if(wvfList.size() > 3) {
				while(wvfList.size() > 3 && wvfList.last() > curPosition+1) {
					int removedPos = wvfList.pollLast();
					wvfMap.remove(removedPos);
				}
				while(wvfList.size() > 3 && wvfList.first() < curPosition-1) {
					int removedPos = wvfList.pollFirst();
					wvfMap.remove(removedPos);
				}
			}
		}
	}
	
	/**
	 * If positionToVerify is no longer tracked nothing is checked, but curPosition still moves to
	 * newPosition so later trimming centres on it.
	 */
	public void verify(int positionToVerify, int newPosition) {
		String wvfListStr = "";
		for(int i : wvfList) {
			wvfListStr += "" + i + "[" + (wvfMap.get(i).wv == null ? "" : "wv") + "],";
		}
		Log.i("UB_EXAM", "verify() wvfListStr: " + wvfListStr + " verifying: " + positionToVerify + ", new position: " + newPosition);
		WebViewFragment wvf = wvfMap.get(positionToVerify);
		if(wvf != null) {
			wvf.verify(positionToVerify != newPosition);
		}
		curPosition = newPosition;	
	}
	
    @Override
    public int getCount() {
        return exam.getNumQuestions();
    }

    public static class WebViewFragment extends Fragment {
    	
        public int itemPosition;
        public WebView wv = null;
        
        static WebViewFragment newInstance(int i) {
        	WebViewFragment f = new WebViewFragment();
            Bundle args = new Bundle();
            args.putInt("itemPosition", i);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            itemPosition = args != null ? args.getInt("itemPosition") : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Context c = inflater.getContext();
        	wv = new WebView(c);
        	wv.getSettings().setJavaScriptEnabled(true);
        	// Passes itemPosition+1, so index 0 appears in the page as question 1.
        	String html = exam.getQuestion(itemPosition).getHtml(c, itemPosition+1, mode);
        	wv.loadDataWithBaseURL("", html, "", "", "");
        	wv.setWebChromeClient(new ExamWCClient());
        	wv.setWebViewClient(new ExamWebViewClient());
        	return wv;
        }

        public class ExamWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("guess://")) {
					ExamActivity.linkToRecActivity(url, getActivity());
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("jjj", "onPageFinished, session: " + sessionId + ", mode: " + mode + ", instId: " + instId);
				
				// reselect any choices that we've already answered
				Context c = wv.getContext();
				ExamProgressDB db = ExamProgressDB.getDB(c);
				String ans = db.getAnswer(exam.getUTID(), sessionId, exam.getQuestion(itemPosition).code, instId);
				if(ans != null && ans.length() > 0) {
					// did we finish the exam? if so, we can highlight the correct answers
					boolean showCorrect = false;
					String lclMode = mode;
					boolean examCompleted = db.isExamCompleted(exam.getUTID(), sessionId, instId);
					if(mode.equals("test") && examCompleted) {
						showCorrect = true;
						lclMode = "study";
					}
					reselect(ans, lclMode, showCorrect);
				}
				super.onPageFinished(view, url);
			}
			
        }
        
       public class ExamWCClient extends WebChromeClient {
        	   @Override
        	   public boolean onJsAlert(WebView view, String url, String m, final JsResult result) {
        		   try {
        			   if(m.startsWith(VERIFY_PREFIX)) {
        				   String s = m.substring(VERIFY_PREFIX.length());
        				   JSONObject jsonObj = new JSONObject(s);
        				   String choice, correct, message;
        				   choice = jsonObj.getString("choice");
        				   correct = jsonObj.getString("correct");
        				   message = jsonObj.getString("message");
        				   result.confirm();
        				   Log.i("UB_EXAM", "question num: " + itemPosition + ", choice: " + choice + ", correct:" + correct + ", message: " + message);
        				   int qCode = exam.getQuestion(itemPosition).code;
        				   ExamProgressDB.getDB(wv.getContext()).updateQuestion(exam.getUTID(), sessionId, qCode, choice, correct, instId);
        				   exam.updateQuestionStatus(getActivity(), sessionId, instId);
        				   if(ExamPagerAdapter.updateExamUIHandler != null) {
        					   updateExamUIHandler.sendEmptyMessageDelayed(0, 100);
        				   }
        				   return true;
        			   }
        		   } catch(JSONException je) {
        			   Log.e("UB_EXAM", "je: " + je);
        		   }
        		   
        		   return false;
        	   }
        }
        
        /**
         * The ternary covers the whole || expression, so answers are displayed only when staying
         * on the same question outside test mode. The Guess.verify result arrives in onJsAlert.
         */
        public void verify(boolean changingQuestions) {
			 boolean displayAnswers = changingQuestions || mode.equals("test") ? false : true;
			 Log.i("jjj", "verify() mode: " + mode + ", displayAnswers: " + displayAnswers);
			 wv.loadUrl("javascript: alert('" + VERIFY_PREFIX + "' + JSON.stringify(Guess.verify(" + displayAnswers + ")))");
		 }
        
       	/**
       	 * The Guess.reselect result also returns as a VERIFY_PREFIX alert, so onJsAlert saves the
       	 * replayed answer again.
       	 */
       	public void reselect(String answerList, String lclMode, boolean showCorrect) {
       		boolean displayAnswers = lclMode.equals("test") ? false : true;
       		Log.i("jjj", "reselect() lclMode: " + lclMode + ", displayAnswers: " + displayAnswers);
       		wv.loadUrl("javascript: alert('" + VERIFY_PREFIX + "' + JSON.stringify(Guess.reselect('" 
       				+ answerList + "', " + displayAnswers + ")));" 
       				+ (showCorrect ? "Guess.showCorrectAnswers('" + answerList + "');" : ""));
       	}
    }
    
}
