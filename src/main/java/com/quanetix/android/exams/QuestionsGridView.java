/*
 * Shows the exam's questions as a scrollable grid of numbered cells, three per row. populate()
 * clears and rebuilds the grid on each call. Tapping a cell sends its zero-based question index to
 * the given Handler.
 */
package com.quanetix.android.exams;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetix.android.R;

public class QuestionsGridView extends ScrollView {

	private LinearLayout ll;
	
	public QuestionsGridView(Context context) {
		super(context);
		ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);		
	}
	
	public void populate(Context context, Exam exam, LayoutInflater li, final Handler questionItemClickHandler) {
		int numQuestions = exam.getNumQuestions(),
			numItemsInRow = 3;
		ll.removeAllViews();
		// Rounds up: 7 questions give 7/3 = 2 plus 1 = 3 rows, or 9 cells, of which the last two
		// are padding.
		int numRows = (numQuestions) / numItemsInRow + (numQuestions % numItemsInRow == 0 ? 0 : 1),
			qCtr = 0;
		for(int row = 0; row < numRows; row++) {
			LinearLayout rowLL = new LinearLayout(getContext());
			for(int col = 0; col < numItemsInRow; col++) {
				RelativeLayout itemRL = (RelativeLayout) li.inflate(R.layout.exam_q_grid_item_rl, null);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Equal weights split each row's width evenly among its three cells.
				lp.weight = 1;
				if(qCtr < numQuestions) {
					TextView itemTV = (TextView) itemRL.findViewById(R.id.tv);
					itemTV.setText("" + (qCtr+1));

					// A final copy gives each listener its own index; the cell labelled 1 sends
					// arg1 = 0.
					final int questionNum = qCtr;
					itemRL.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Message msg = new Message();
							msg.arg1 = questionNum;
							questionItemClickHandler.sendMessage(msg);
						}
					});
				} else {
					RelativeLayout outerRl = (RelativeLayout) itemRL.findViewById(R.id.outer_rl);
					// INVISIBLE, not GONE, so padding cells still take space and the last row
					// lines up with the rows above.
					outerRl.setVisibility(View.INVISIBLE);
				}
				rowLL.addView(itemRL, lp);
				qCtr++;
			}
			ll.addView(rowLL);
		}
		
	}
	
}
