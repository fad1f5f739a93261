package com.quanetix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/** The BestMatch rule: more hits, shorter documents and rarer phrases rank higher. */
public class BMSearchRankerTest {

	/** A result of a one-column table: per phrase {hits in row, hits in all rows, docs with hits}. */
	private static SearchResult result(int docid, int wordCount, int... perPhrase) {
		int p = perPhrase.length / 3;
		int[] mi = new int[2 + perPhrase.length];
		mi[0] = p;
		mi[1] = 1;
		System.arraycopy(perPhrase, 0, mi, 2, perPhrase.length);
		return new SearchResult(101, docid, mi, "snippet", "title " + docid, wordCount);
	}

	private static ArrayList<SearchResult> rank(SearchResult... rs) {
		ArrayList<SearchResult> list = new ArrayList<SearchResult>();
		Collections.addAll(list, rs);
		new BMSearchRanker(100, 20).rankList(list);
		Collections.sort(list);
		return list;
	}

	@Test
	public void moreHitsAndShorterDocumentsRankFirst() {
		ArrayList<SearchResult> list = rank(result(1, 100, 1, 6, 3), result(2, 100, 4, 6, 3), result(3, 50, 1, 6, 3));
		assertEquals(2, list.get(0).getDocid());
		assertEquals(3, list.get(1).getDocid());
		assertEquals(1, list.get(2).getDocid());
		assertTrue(list.get(2).getRank() > 0);
	}

	@Test
	public void rarerPhraseWeighsMore() {
		// two phrases: the first is in 2 of 20 documents, the second in 8
		ArrayList<SearchResult> list = rank(result(1, 100, 0, 3, 2, 1, 9, 8), result(2, 100, 1, 3, 2, 0, 9, 8));
		assertEquals(2, list.get(0).getDocid());
		assertTrue(list.get(0).getRank() > list.get(1).getRank());
	}

	@Test
	public void emptyListIsLeftAlone() {
		ArrayList<SearchResult> list = new ArrayList<SearchResult>();
		new BMSearchRanker(100, 20).rankList(list);
		assertTrue(list.isEmpty());
	}
}
