package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;

import java.util.ArrayList;

/**
 * The table of contents of a Journal in the record view: one row per article (title, then
 * authors and source); tapping a row sends that article (a WebRecord) to the handler.
 */
public class JournalTOCView {

	private final Activity activity;
	private final ListView lv;
	private ArrayList<JournalArticle> articles = new ArrayList<JournalArticle>();
	private LayoutInflater inflater;

	public JournalTOCView(Activity activity) {
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		lv = new ListView(activity);
		lv.setBackgroundColor(Color.WHITE);
		lv.setCacheColorHint(Color.WHITE);
	}

	public ListView getListView() {
		return lv;
	}

	public void displayTOC(LayoutInflater li, final Handler articleHandler, Journal journal) {
		inflater = li;
		articles = journal.getArticles(activity);
		lv.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return articles.size();
			}

			@Override
			public Object getItem(int position) {
				return articles.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView != null ? convertView
						: inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				JournalArticle ja = articles.get(position);
				TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
				tv1.setTextColor(Color.BLACK);
				tv2.setTextColor(Color.DKGRAY);
				tv1.setText(ja.getTitle(activity));
				String authors = ja.getAuthors(), source = ja.getSource();
				tv2.setText((authors == null ? "" : authors) + (authors != null && source != null ? " " : "")
						+ (source == null ? "" : source));
				return v;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = new Message();
				msg.obj = articles.get(position);
				articleHandler.sendMessage(msg);
			}
		});
	}
}
