package com.quanetix.android.search;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * BMSearchRanker calculates the BestMatch rank for search results.
 */
public class BMSearchRanker {
	// BestMatch variables to be configured for tf-idf calculations
	private double lengthFactor = 0.75, termFactor = 1.2;
	private double avgCount = 0, documentCount = 0;

	/**
	 * Constructor for specifying the average count of words in a document and the number of documents. These variables will be used
	 * in the calculation of the search ranking
	 * 
	 * @param avgCount
	 * @param documentCount
	 */
	public BMSearchRanker(double avgCount, double documentCount) {
		this.avgCount = avgCount;
		this.documentCount = documentCount;
	}

	/**
	 * rank calculation for a list of search results, results are in SearchResult in the rank variable. also calculates idf (used later for
	 * BestMatch factor also)
	 * 
	 * @param sList
	 *            result of calling search
	 */
	public void rankList(ArrayList<SearchResult> sList) {
		double[][] idf = null;

		// just assign the idf to pass to each rank calculation
		if (sList.size() > 0) {
			// get the idf values in a double array to pass to the rank for each result
			int[] matchinfo = sList.get(0).getMatchinfo();
			int p = matchinfo[0], c = matchinfo[1];

			idf = new double[p][c];
			for (int i = 0; i < c; i++)
				for (int j = 0; j < p; j++) {
					int s = matchinfo[4 + j * c * 3 + i * 3]; /* Documents containing the phrase */
					idf[j][i] = inverseDocFrequency(s);
				}
		} else {
			idf = null;
			return;
		}

		for (int i = 0; i < sList.size(); i++) {
			rank(sList.get(i), idf);
		}

	}

	/**
	 * Calcuates the rank factor specifically for the passed SearchResult
	 * 
	 * @param sResult
	 */
	private void rank(SearchResult sResult, double[][] idf) {
		int[] matchinfo = sResult.getMatchinfo();

		double score = 0.0;
		int c = matchinfo[1]; /* Number of columns in FTS3 table */

		int nphrase = matchinfo[0]; /* Number of phrases in query */

		for (int i = 0; i < c; i++) {
			for (int j = 0; j < nphrase; j++) {
				double idf_val = idf[j][i];
				double x = matchinfo[2 + j * c * 3 + i * 3];
				double tf_val = x;
				if (tf_val != 0) {
					double tf = tf_val * idf_val;
					double bm = bestmatch(tf, sResult.getWordCount());
					double csBM = idf_val * bm;
					score += csBM;
				}

			}
		}

		sResult.setRank(score);
	}

	private double inverseDocFrequency(int n_t) {
		double idf = 0.0;
		double n = documentCount;
		double df = n_t * 1.0;

		idf = Math.log10((n - df + .5) / (df + .5));
		return idf;
	}

	private double bestmatch(double tf_idf, double doclen) {
		double score = 0;

		double k = tf_idf;

		score = (k * (termFactor + 1))
				/ (tf_idf + termFactor * (1.0 - lengthFactor + lengthFactor * (doclen / avgCount)));

		return score;
	}
}
