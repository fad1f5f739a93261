package com.quanetix.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamPagerAdapter;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.exams.Question;
import com.quanetix.android.exams.ServerPolling;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

public class ExamActivity extends AppCompatActivity 
{		
	public static final String EXAM_LOG_TAG = "UB_EXAM";
	/**
	 * The three "ap:" URLs match the hrefs that getExamInfoHTML writes, so the summary WebView's
	 * client can recognise its own links by exact match or prefix.
	 */
	private static final String GO_TO_QUESTION_URL = "ap:goToQuestion";
	private static final String RESET_URL = "ap:reset";
	private static final String SUBMIT_URL = "ap:submit";
	
	/**
	 * Static, so it is shared by every instance and by linkToRecActivity; the most recently
	 * created ExamActivity decides its value.
	 */
	private static boolean comingFromRecActivity = false;
	
	private Menu m_menu;
	private ViewFlipper vf = null;
	private WebView examIntroWV = null;
	private IndexRecord examIntroIR = null;
	private ViewPager vp = null;
	private WebView examInfoWV = null;
	private WebViewClient examInfoWVC = null;
	private ContentCategory cat = null;
	private RelativeLayout examInfoRL = null;
	private Exam exam = null; 
	/**
	 * Stays -1 until initExam fetches a session, and is handed to the pager adapter and the
	 * progress database calls.
	 */
	private int sessionId = -1;
	/**
	 * Kept so that a reset from the summary page rebuilds the exam with the same random-question
	 * count used at start.
	 */
	private int numRandQuestions;
	private String mode = "study";
	private String instId = null;
	private ExamPagerAdapter epa = null;
	/**
	 * previousPosition and buttonClicked let the page-change listener tell a button-driven page
	 * change from a swipe, so verify runs once per move.
	 */
	private int previousPosition;
	private boolean buttonClicked;	
	private boolean hitSubmitOnce = false;	
	// favorites
	private RecordDBListModel favoritesModel = null;	

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{   		
	    super.onCreate(savedInstanceState);
	    
        ActionBar ab = getSupportActionBar();	    
	    ab.setDisplayHomeAsUpEnabled(true);        
	    ab.setLogo(R.drawable.img_nothing);
	    
	    setContentView(R.layout.exams_activity_rl);
	    Bundle intentBundle = getIntent().getExtras();
	    
	    // All view setup and listeners depend on the extras; without them none of the fields below
	    // are assigned.
	    if (intentBundle != null) {
	    	// init views
			vf = (ViewFlipper) findViewById(R.id.exams_vf);	    
			vp = (ViewPager) findViewById(R.id.exams_vp);
			
			examIntroWV = (WebView) findViewById(R.id.exam_intro_wv);
			examIntroWV.getSettings().setJavaScriptEnabled(true);
			examInfoWV = (WebView) findViewById(R.id.exam_info_wv);
			examInfoWV.getSettings().setJavaScriptEnabled(true);
	    	
	    	examIntroIR = (IndexRecord) intentBundle.get(UBActivity.IntentExtraField.record.name());
	    	cat = (ContentCategory) examIntroIR.getCategory(this);
	    	
	    	// stuff we always do if we created the ExamActivity  
		    examIntroIR.reset();
		    examIntroIR.processHTML(this);    
		    String introHTML = examIntroIR.getHTML(); 
		    
		    // check if we're coming from RecordActivity (jump to question) 
		    // or starting exam from index (no jump)
		    String examLink = intentBundle.getString(UBActivity.IntentExtraField.exam_link.name()); 
		    // An exam_link extra means the caller was a record page, so later article links are
		    // returned to it instead of opening a new activity.
		    comingFromRecActivity = (examLink != null);
	    
		    exam = cat.getExam(this, examIntroIR.getExamId(this)); 	    
			updateActionBar();
		    examIntroWV.loadDataWithBaseURL("", introHTML, "", "", "");
    
		    WebViewClient examIntroWVC = new WebViewClient() {
		    	
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			
	    			boolean showInfoView = false;
	    			int questionToStartWith = 0;
	    			
	    			// if this is a guess link, pull out the parameters and start the exam
	    			if (url.startsWith("guess://")) {
	    				Log.i(EXAM_LOG_TAG, "guess url: " + url);
		        		url = url.replace("guess://", "http://");
	    				try {
	    					URL u = new URL(url);		    					
	    					String[] pairsStrArr = u.getQuery().split("&");
	    					
	    					HashMap<String,String> pairs = new HashMap<String,String>();
	    					for (String pair : pairsStrArr) {
	    						int idx = pair.indexOf("=");
	    						pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx+1), "UTF-8"));
	    					}
	    					// "mode" wins over "testMode"; if neither is present, mode keeps
	    					// whatever value it already had (study at first).
	    					if (pairs.containsKey("mode")) {
	    						mode = pairs.get("mode");	
	    					} else if (pairs.containsKey("testMode")) {
	    						mode = pairs.get("testMode");
	    					}
	    					ServerPolling.getInstance().setMode(mode);
	    					
	    					if (pairs.containsKey("instID")) {
	    						instId = pairs.get("instID");
	    					} else {
	    						// links without instID fall back to the mode
	    						instId = mode;
	    					}
	    					// Reset on each link so a link without "random" does not reuse an
	    					// earlier count; a non-numeric value also leaves 0.
	    					numRandQuestions = 0;
	    					if (pairs.containsKey("random")) {
	    						try {
	    							numRandQuestions = Integer.parseInt(pairs.get("random"));
	    						} catch (NumberFormatException nfe) {
	    							nfe.toString();
	    						}
	    					}   
	    					// Only the exact string "YES" turns on the summary view; a missing key
	    					// compares as false.
	    					showInfoView = "YES".equals(pairs.get("isInfoView"));
	    					// initExam returns the question index the exam should open on, used by
	    					// beginExam below.
	    					questionToStartWith = initExam(instId, numRandQuestions);    									    					
	    				} catch (MalformedURLException e) {
	    					Log.e(EXAM_LOG_TAG, e.toString());
	    				} catch (UnsupportedEncodingException e) {
	    					Log.e(EXAM_LOG_TAG, e.toString());
	    				} catch (NumberFormatException nfe) {
	    					Log.e(EXAM_LOG_TAG, "ExamActivity.onCreate: " + nfe.toString());
	    				}
	    				
	    				// Reached even after a parse exception, so the exam still begins with
	    				// whatever mode and start index were set.
	    				if (exam != null) {	    					
	    					beginExam(exam, mode, questionToStartWith);
	    					if (showInfoView) {
	    						showExamSummary();
	    						vf.setDisplayedChild(2);
	    						int curItem = vp.getCurrentItem();
	    						epa.verify(curItem, curItem);
	    					} else {
	    						vf.setDisplayedChild(1);
	    					}
	    					invalidateOptionsMenu();
	    				}
	    			} else {	    				
	    				// Any other link leaves the activity; returning true keeps the intro
	    				// WebView from loading it itself.
	    				linkToRecActivity(url, ExamActivity.this);	    				
	    			}   	    			
	    			return true;
	    		}
	    	};
	    	examIntroWV.setWebViewClient(examIntroWVC);
	    		    	
		    vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageScrollStateChanged(int status) { }
		
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		
				// A button press has already called verify before changing pages, so only swipes
				// verify here, from the last recorded page to the new one.
				@Override
				public void onPageSelected(int menuIndex) {		
					if (buttonClicked) {		
						buttonClicked = false;
						previousPosition = menuIndex;
					} else {					
						epa.verify(previousPosition, menuIndex);
						previousPosition = menuIndex;
					}
				}		    	
		    });

		    ImageButton prevButton = (ImageButton) findViewById(R.id.previous_b);
		    prevButton.setOnClickListener(new View.OnClickListener() {				 		    	
				public void onClick(View v) {		
					if (vp != null) {
						int curItem = vp.getCurrentItem();
						// Going back from the first question verifies it in place and returns to
						// the intro page instead of paging.
						if (curItem == 0) {
							epa.verify(0, 0);
							vf.setDisplayedChild(0);	
							invalidateOptionsMenu();
						} else {
							epa.verify(curItem, curItem-1);
							buttonClicked = true;
							vp.setCurrentItem(curItem-1);
						}
					}
				}			
			});
		    
		    ImageButton nextButton = (ImageButton) findViewById(R.id.next_b);
		    nextButton.setOnClickListener(new View.OnClickListener() {			    	
		    	@Override
				public void onClick(View v) {		
					if (vp != null) {
						int curItem = vp.getCurrentItem();
						// On the last question, e.g. index 9 of 10, Next verifies it and shows the
						// summary page rather than paging.
						int lastQ = exam.getNumQuestions()-1;
						if (curItem == lastQ) {
							epa.verify(lastQ, lastQ);
							vf.setDisplayedChild(2);	
							invalidateOptionsMenu();
						} else {
							epa.verify(curItem, curItem+1);
							buttonClicked = true;
							vp.setCurrentItem(curItem+1);
						}
					}					

				}
			});	
		    
		    
		    hitSubmitOnce = false;
		    examInfoWVC = new WebViewClient() {
		    	
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			boolean urlHandled = false;
	    			
	    			// Study mode closes the current session as completed, other modes reset it;
	    			// initExam then gets a session and question set again with the same instId and
	    			// count, and the view returns to the intro.
	    			if (url.equals(RESET_URL)) {
	    				if (mode.equals("study")) {	    					
	    					ExamProgressDB.getDB(ExamActivity.this).completeExam(exam.getUTID(), sessionId, instId, mode);
	    				} else {
	    					ExamProgressDB.getDB(ExamActivity.this).resetExam(exam.getUTID(), sessionId, instId);
	    				}
	    				initExam(instId, numRandQuestions);
	    				updateExamUI();
		    			vf.setDisplayedChild(0);
		    			invalidateOptionsMenu();
		    			urlHandled = true;
	    			} else if (url.equals(SUBMIT_URL)) {
	    				// update exam status to complete
	    				ExamProgressDB.getDB(ExamActivity.this).completeExam(exam.getUTID(), sessionId, instId, mode);	    				
	    				updateExamUI();
	    				Log.i("jjj", "examInfoWVC submit: " + url);
	    				urlHandled = true;
	    			} else if (url.startsWith(GO_TO_QUESTION_URL)) {	    				
		    			// go to given question number	    				
	    				String qNumStr = url.substring(GO_TO_QUESTION_URL.length());
	    				
	    				int qNum = 0;
	    				try {
	    					qNum = Integer.parseInt(qNumStr);
	    				} catch (NumberFormatException nfe) {	    					
	    					Log.e(EXAM_LOG_TAG, nfe.toString());
	    				}
	    				
	    				// A new adapter is built starting at that question, and the flipper
	    				// switches to the question pager.
	    				beginExam(exam, mode, qNum);	    				
	    				vf.setDisplayedChild(1);	    				
		    			invalidateOptionsMenu();
		    			urlHandled = true;
	    			}
	    			return urlHandled;
	    		}    		
	    	};	    	
	    	examInfoWV.setWebViewClient(examInfoWVC);
	    	
	    	// set up ui
	    	favoritesModel = new RecordDBListModel(this, new FavoritesDB(this));	    	
	    	RecordDBListModel recentsModel = new RecordDBListModel(this, new HistoryDB(this));
	    	recentsModel.addRecord(examIntroIR);
	    }
	}
	
	// Restart polling in case it was stopped.
	public void onResume() {
	    super.onResume();
	    // Polling runs only while the activity is in the foreground; onPause stops it.
	    ServerPolling.getInstance().startPolling(this);
	}

	public void onPause() {
	    super.onPause();
	    ServerPolling.getInstance().stopPolling();
	}	
	
	// Actionbar methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.exams, menu);
		m_menu = menu;
		// Menu items depend on the flipper child: home and favourite on the intro, info on the
		// questions; invalidateOptionsMenu is called after each flip to rebuild them.
		int displayedChild = vf.getDisplayedChild();
		menu.findItem(R.id.action_home).setVisible(displayedChild == 0);
		menu.findItem(R.id.action_info).setVisible(displayedChild == 1);
		MenuItem favMI = menu.findItem(R.id.action_favorite);
		favMI.setVisible(displayedChild == 0);
		if (displayedChild == 0) {
			boolean favorited = favoritesModel.containsRecord(examIntroIR);
			favMI.setIcon(favorited ? R.drawable.btn_favorite_normal_on : R.drawable.btn_favorite_normal_off);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Up steps back one flipper page; only when already on the intro does it finish the
		// activity.
		if (itemId == android.R.id.home) {
			// home
			if (!goBack()) {
				finish();
				return true;
			}
		} else if (itemId == R.id.action_home) {
			// home
			Intent i = new Intent();
    		// Result code 1 with the go_home extra asks the calling activity to return to its home
    		// screen.
    		i.putExtra(UBActivity.IntentExtraField.go_home.name(), UBActivity.IntentExtraField.go_home.name());
    		setResult(1, i);
			finish();
			return true;
		} else if (itemId == R.id.action_favorite) {
			// add to / remove from favorites
			MenuItem favMI = m_menu.findItem(R.id.action_favorite);
			// Toggles membership and swaps the icon to match the new state.
			boolean remove = favoritesModel.containsRecord(examIntroIR);
			if (!remove) {        				
				favoritesModel.addRecord(examIntroIR);        				
				favMI.setIcon(R.drawable.btn_favorite_normal_on);
			} else {        				
				favoritesModel.remove(examIntroIR);      
				favMI.setIcon(R.drawable.btn_favorite_normal_off);
			}
		} else if (itemId == R.id.action_info) {
			showExamSummary();			
		} 
		return super.onOptionsItemSelected(item);
	}	

	/****** class functions ******/		
	private int initExam(String instId, int numRandQuestions) {
		// get an exam session
		ExamProgressDB db = ExamProgressDB.getDB(this);
		sessionId = db.getExamSession(exam.getUTID(), instId, true);
		// numRandQuestions is passed on when choosing the questions for this session.
		exam.setQuestionsForCurSession(this, sessionId, instId, numRandQuestions);
		return exam.updateQuestionStatus(this, sessionId, instId);
	}	
	
	/**
	 * Replaces the action bar title with a custom view showing the exam title.
	 */
	private void updateActionBar() {
		ActionBar ab = getSupportActionBar();		
    	ab.setDisplayShowCustomEnabled(true);
    	ab.setDisplayShowTitleEnabled(false);
    	
		FrameLayout titleFL = (FrameLayout) getLayoutInflater().inflate(R.layout.exam_actionbar_title_fl, null);
    	ab.setCustomView(titleFL);

    	TextView tv = (TextView) titleFL.findViewById(R.id.tv);
    	tv.setText(exam.title); 		    	
	}
	
	/**
	 * Each call builds a fresh adapter, so pager tracking is reset to page 0; setCurrentItem is
	 * skipped for 0 because a new adapter already starts there.
	 */
	private void beginExam(Exam exam, String mode, int questionToStartWith) {
		previousPosition = 0;    			
		buttonClicked = false;		
		
		FragmentManager fm = this.getFragmentManager();
		epa = new ExamPagerAdapter(exam, fm, sessionId, mode, instId, updateExamUIHandler);
		vp.setAdapter(epa); 
		if (questionToStartWith > 0) {
			vp.setCurrentItem(questionToStartWith);
		}
		updateExamUI();
		
	}
	
	/**
	 * Verifies the current question in place before the summary is regenerated from answer state.
	 */
	private void showExamSummary() {
		vf.setDisplayedChild(2);
		int curItem = vp.getCurrentItem();
		epa.verify(curItem, curItem);
		invalidateOptionsMenu();
	}
	
	// Handed to the exam pager adapter so the exam pages can trigger a UI refresh here.
	private Handler updateExamUIHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			updateExamUI();
			return false;
		}
	});
	
	/**
	 * Rebuilds both WebViews from current progress, so it must follow any change to answers or
	 * session state.
	 */
	private void updateExamUI() {
		// update info and score views
		examIntroIR.reset();
	    examIntroIR.processHTML(this);    
	    String introHTML = examIntroIR.getHTML(); 
		examIntroWV.loadDataWithBaseURL("", introHTML, "", "", "");
		examInfoWV.loadDataWithBaseURL("", getExamInfoHTML(), "", "", "");
		
		// update # questions
		TextView tv = (TextView) findViewById(R.id.q_num_tv);
		// The counter is 1-based, e.g. pager item 2 of a 10-question exam shows "3 of 10".
		tv.setText((vp.getCurrentItem()+1) + " of " + exam.getNumQuestions());
	}

	// returns true if it successfully shows previous page
	// returns false if there are no pages left to show
	private boolean goBack() 
	{
		boolean canGoBack = false;		
		if (vf.getDisplayedChild() > 0) {
			vf.showPrevious();
			invalidateOptionsMenu();			
			
			int curItem = vp.getCurrentItem();
			epa.verify(curItem, curItem);
			
			canGoBack = true;
		}
		return canGoBack;
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// When there is nothing to go back to, the last question is verified before the default
    	// handling closes the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
		{
    		if (goBack()) {
    			return true; // if we went back, eat the back button press
    		} else {
    			if (epa != null) {
    				epa.verify(previousPosition, previousPosition);
    			}
    		}
		}
    	return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds one of three summaries: study mode shows percent complete, a reset button and
	 * correctness per question; an unsubmitted test shows a submit button and only answered or
	 * unanswered; a submitted test shows the score and correctness. Each numbered link carries the
	 * 0-based index.
	 */
	private String getExamInfoHTML() {
		String html;
		
		if (exam.getNumQuestions() > 0) {
			Question firstQ = exam.getQuestion(0);
			
			int numQuestions = exam.getNumQuestions();

			String questionsBox = "<div class=\"questions-box\">";
			// The page head comes from the first question, so styles match the question pages for
			// this mode.
			String head = firstQ.getHead(this, mode);
			String body = "<body>";
			body += "<h1 class=\"test-summary-header\">" + exam.title + "</h1>\n";							

			if (mode.equals("study")) {
				body += "<p class=\"progress-text\"><strong>" + Exam.formatFloat(exam.getPercentComplete()) + "% complete</strong></p>\n" +
						"<div class=\"action-buttons\">\n" +
						"<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">\u21ba</a>\n"+
						"<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n" +
						"</div>\n" +
						"<p class=\"summary-description\">Review your answers by tapping on \nany of the questions below.</p>\n";				

				for (int i = 0; i < numQuestions; i++) {
					Question q = exam.getQuestion(i);
					String qClass;
					if (q.getIsAnswered()) {
						qClass = q.getIsCorrect() ? "correct" : "incorrect";
					} else {
						qClass = "unselected";
					}
					questionsBox += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + qClass + "\">" + (i + 1) + "</a>\n";
				}
				questionsBox += "</div>";
				
			} else {
				boolean examSubmitted = ExamProgressDB.getDB(this).isExamCompleted(exam.getUTID(), sessionId, instId);
				if (!examSubmitted) {            										
	            	body += "<p class=\"progress-text\"><strong>" + Exam.formatFloat(exam.getPercentComplete()) + "% complete</strong></p>\n" +            										
	            			"<div class=\"action-buttons\">\n" +
	            			"<a href=\"ap:submit\" class=\"round-button prefix-icon green\">\u2713</a>\n"+
	            			"<a href=\"ap:submit\" class=\"round-button green\">Submit</a>\n" +
	            			"</div>\n" +
	            			"<p class=\"summary-description\">Review your answers by tapping on \nany of the questions below.</p>\n";            									
			          
					for (int i = 0; i < numQuestions; i++) {
						Question q = exam.getQuestion(i);
						String qClass;
						if (q.getIsAnswered()) {
							qClass = "selected";
						} else {
							qClass = "unselected";
						}
						questionsBox += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + qClass + "\">" + (i + 1) + "</a>\n";
					}
					questionsBox += "</div>";
	            } else {
	            	body += "<p class=\"progress-text\"><strong>Score: " + exam.getNumCorrect() + "/" + exam.getNumQuestions() + "</strong></p>\n" +
	            			"<div class=\"action-buttons\">\n"+
	            			"<a href=\"ap:reset\" class=\"round-button prefix-icon\" id=\"reset-test\">\u21ba</a>\n"+
	            			"<a href=\"ap:reset\" class=\"round-button\">Reset</a>\n" +
	            			"</div>\n" +
	            			"<p class=\"summary-description\">Review your answers by tapping on \nany of the questions below.</p>\n";            									
						for (int i = 0; i < numQuestions; i++) {
							Question q = exam.getQuestion(i);
							String qClass = "unselected";
							if (q.getIsAnswered()) {
								qClass = q.getIsCorrect() ? "correct" : "incorrect";
							} 												
							questionsBox += "<a href=\"ap:goToQuestion" + i + "\" class=\"" + qClass + "\">" + (i + 1) + "</a>\n";
						}
						questionsBox += "</div>";
	            }
			}
			body += questionsBox;
			body += "</body>";
			html = "<html>" + head + body + "</html>";
		} else {
			// An exam with zero questions gets this plain message instead of a summary.
			html = "<html>Could not find any questions for this test.</html>";			
		}
		return html;
	}
	
    /**
     * Strips the "batman:" prefix, then opens image links that processImageUrl resolves into
     * exactly three parts in ImageActivity. Everything else is treated as an article record.
     */
    public static void linkToRecActivity(String link, Activity activity) {    	
    	// if this is image gallery or single image, handle here
    	String tmpName = link.replace("batman:", "");
    	if (tmpName.startsWith("img:") || tmpName.startsWith("cat:") || BundleImage.isProperImageUrl(tmpName)) {

    		String[] imageLinkInfo = BundleImage.processImageUrl(tmpName);
			if (imageLinkInfo != null && imageLinkInfo.length == 3) {
				Intent i = new Intent();
				i.setClass(activity, ImageActivity.class);
				i.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imageLinkInfo);
				activity.startActivityForResult(i, 0);
				return; // we're done with the link, so get out of here
			}							
		} 
    	
		// else if we're here, this is a link to another article
	    IndexRecord linkRec = new IndexRecord(new RecordUrl(tmpName), null);
	    
	    Intent i = new Intent();
	    i.putExtra(UBActivity.IntentExtraField.record.name(), linkRec);
	    
	    // When the exam was opened from a record page, the record goes back as result code 1 and
	    // this activity finishes; otherwise a record or index-and-record activity opens, depending
	    // on tab mode.
	    if (comingFromRecActivity) {   
	    	activity.setResult(1, i);
	    	activity.finish();
	    } else { 
	    	i.setClass(activity, UBActivity.getTabMode() ? IndexAndRecActivity.class : RecordActivity.class);
	    	activity.startActivityForResult(i, 0);
	    }
	}
    
	/**
	 * Case-insensitive: "survey" gives 3, "test" gives 2 and any other string gives 1; a null
	 * argument throws NullPointerException.
	 */
	public static int examModeStringToInt(String stringMode) {
		int mode;
		if (stringMode.equalsIgnoreCase("survey")) {
			mode = 3;
		} else if (stringMode.equalsIgnoreCase("test")) {
			mode = 2;
		} else {
			mode = 1; // study default
		}
		return mode;
	}

}
