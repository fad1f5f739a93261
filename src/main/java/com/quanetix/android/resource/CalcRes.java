package com.quanetix.android.resource;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

/** This class figures out which calculator (if any) goes with a particular category. */
public class CalcRes {
  private	int	calcCatCode = -1;		// -1 means no calculator on the device for this category
  private	int	calcIndexNum = -1;	// only make sense if calcCatCode is NOT -1!

  /** Go through the resource database to figure out if there is an appropriate calculator
   * 	for the catCode.  If there is, then "this" object will return values when
   * 	getCalcCatCode() and getCalcIndexNum() are called (otherwise they'll return -1). */
  public CalcRes(Context context, int catCode) {
    // To display a calc for this particular category, we go through every CLC resource record
    //	on this device to find every record that lists "catCode" as one of the cats for which the
    //	corresponding calculator should be shown.  Each record's extra is split on '^' into
    //	priority, category list, calculator cat code and calculator index number.
    ArrayList<String[]> extras = new ArrayList<String[]>();
    ArrayList<ResourceRec> clcResources = new ArrayList<ResourceRec>();
    // Loads every record of type "CLC" on the device. If there are none, both fields stay at -1.
    ResourceDB.getResourceDB(context).getResourcesByType(context, "CLC", clcResources, false);
    for (ResourceRec clcRR : clcResources) {  // for each record tagged as a calculator record...
      String extra = clcRR.getExtra();
      if (extra != null) {
        String[] vals = extra.split("\\^");
        // Records with fewer than four '^'-separated fields are skipped. This guarantees that
        // vals[2] and vals[3] exist below.
        if (vals.length >= 4) {
          // The category list is read as numbers (any non-digits separate them), so a record is
          // kept only when catCode is one of them: 12 does not match "112".
          if (java.util.Arrays.asList(vals[1].split("[^0-9]+")).contains("" + catCode)) {
            extras.add(vals);
          }
        }
      }
    }

    // At this point, "extras" has an entry for each CLC resource
    //	record that was tagged such that the calculator can be used for catCode.
    //	Among these, some should be preferred over others according to the
    //	value in the first element (index 0) in each such array.

    int	nodeIndex = 0;	// one of the preferred extras elements (based on priority) for catCode
    // Starting at MAX_VALUE lets any parsable priority win. The comparison is strict, so on a tie
    // the earlier record is kept. If no priority parses, nodeIndex stays 0 and the first candidate
    // is used.
    int	priority, highestPriority = Integer.MAX_VALUE;
    for (String[] candidate : extras) {
      try {
        priority = Integer.parseInt(candidate[0]);
        if (priority < highestPriority) {  // numerically smaller means higher priority
          highestPriority = priority;
          nodeIndex = extras.indexOf(candidate);
        }
      } catch (NumberFormatException nfe) {}
    }
    // With no candidates, both values stay -1 and hasCalcs() returns false.
    if (extras.size() > 0) {
      // At this point, "nodeIndex" records which element of the extras array has data
      //	we will use for this category's calculator node.
      try {
        String[] vals = extras.get(nodeIndex);
        // If vals[2] parses but vals[3] does not, calcCatCode is set while calcIndexNum stays -1.
        calcCatCode = Integer.parseInt(vals[2]);
        calcIndexNum = Integer.parseInt(vals[3]);
      } catch (NumberFormatException nfe) {
        Log.e("", "CalcRes(): " + nfe);
      }
    }
  }

  /** Returns true if the App includes a calc for the category used to create this object. */
  public boolean		hasCalcs()				{	return calcCatCode != -1;	}

  /** Returns the category code of the node that refers to the calculator
   * 	for the category used to create this object.  The returned value only makes sense if
   *    hasCalcs() returned true. */
  public int			getCalcCatCode()	{	return calcCatCode;				}

  /** Returns the array index number within the getCalcCatCode() category where the calculator node
   * 	is located.  The returned value only makes sense if hasCalcs() returned true. */
  public int			getCalcIndexNum()	{	return calcIndexNum;			}

}
