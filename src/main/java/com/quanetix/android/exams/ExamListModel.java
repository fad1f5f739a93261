/*
 * Adapts a list of Exam objects to list rows, each showing the exam's title, description and a
 * progress label. The list starts empty, and each row's layout comes from ListModel's
 * getRelativeLayout.
 */
package com.quanetix.android.exams;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.ListModel;

import java.util.ArrayList;

public class ExamListModel extends ListModel {
	private Activity activity;
	private ArrayList<Exam> exams;

	public ExamListModel(Activity activity, ContentCategory cc) {
		this.activity = activity;
		this.exams = new ArrayList<Exam>();
	}

	@Override
	public int getCount() { return exams.size(); }

	@Override
	public Object getItem(int position) { return exams.get(position); }

	/**
	 * Ids are the row positions.
	 */
	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout listItemRL = getRelativeLayout(activity, convertView, R.layout.exam_list_item_rl);		
		TextView examTitleTV      = (TextView)listItemRL.findViewById(R.id.exam_title_tv);
		TextView examDescrTV      = (TextView)listItemRL.findViewById(R.id.exam_descr_tv);
		TextView examProgressTV   = (TextView)listItemRL.findViewById(R.id.exam_progress_tv);

		// getItem returns Object, so this cast relies on the list holding only Exam objects.
		Exam exam = (Exam)getItem(position);

		examTitleTV.setText(exam.title);
		examDescrTV.setText(exam.description);
		examProgressTV.setText("0%");
		
		return listItemRL;
	}	
}
