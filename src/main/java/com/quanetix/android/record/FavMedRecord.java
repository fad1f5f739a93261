/*
 * Wraps either a saved Record or a MEDLINE savable so both can sit in one favorites list; each
 * constructor sets exactly one of rec and medSave. Title and time are copied at construction and
 * drive sorting: compareTo orders by title ignoring case, and compareDateTo puts the newest first.
 * getTitle(Context), getCategory, setTime and setAnchor pass through to whichever object is
 * wrapped, checking rec first.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDBSavable;

import java.sql.Date;

/**
 * Favorites can be an actual Record, or Medline.  This class handles both.
 */
public class FavMedRecord implements Comparable<FavMedRecord>
{
    Record rec = null;
    MedlineDBSavable medSave = null;
    private String title;
    /**
     * Captured once in the constructor; setTime writes to the wrapped object and does not change
     * this value.
     */
    long time;
    private int updatedCount = 0;

    public FavMedRecord(Context c, MedlineDBSavable mdbs)
    {
        title = mdbs.getDisplayString();
        time = mdbs.getSaveDate();
        medSave = mdbs;
    }
    public FavMedRecord(Context c, Record r)
    {
        title = r.getTitle(c);
        time = r.getTime();
        rec = r;
    }
    public CharSequence getDisplayString()
    {
        return null;
    }
    public String getTitle()
    {
        return title;
    }
    public long getTime()
    {
        return time;
    }
    public int compareTo(FavMedRecord another)
    {
        return title.toLowerCase().compareTo(another.getTitle().toLowerCase());
    }
    /**
     * The reversed comparison puts later times first. With this time at 200 and the other at 100,
     * Date(100).compareTo(Date(200)) is negative, so this entry sorts ahead.
     */
    public int compareDateTo(FavMedRecord date)
    {
        Date d1 = new Date(getTime());
        Date d2 = new Date(date.getTime());
        return d2.compareTo(d1);
    }
    public Record getRecord()
    {
        return rec;
    }

    /**
     * Only Record and Citation wrappers take an anchor; any other MEDLINE savable leaves the call
     * with no effect.
     */
    public void setAnchor(String anchor)
    {
        if (rec != null)
        {
            rec.setAnchor(anchor);
        }
        else if (medSave != null && medSave instanceof Citation)
        {
            Citation c = (Citation)medSave;
            c.setAnchor(anchor);
        }
    }

    public MedlineDBSavable getMedlineSavable()
    {
        return medSave;
    }

    public void setUpdatedCount(int updatedCountIn)
    {
        updatedCount = updatedCountIn;
    }
    public int getUpdatedCount()
    {
        return updatedCount;
    }

    public void setTime(long time)
    {
        if (rec != null)
            rec.setTime(time);
        else if (medSave != null)
            medSave.setSaveDate(time);
    }

    /**
     * Reads the title live from the wrapped object, unlike getTitle(), which returns the copy
     * taken at construction.
     */
    public String getTitle(Context context)
    {
        if (rec != null)
            return rec.getTitle(context);
        else if (medSave != null)
            return medSave.getDisplayString();
        else
            return null;
    }

    public Category getCategory(Context context)
    {
        if (rec != null)
            return rec.getCategory(context);
        else if (medSave != null)
            return new MedlineCategory(context);
        else
            return null;
    }

    @Override
	public String toString()
	{
		if (rec != null)
			return "rec: " + rec.id + ", " + rec.getCatCode() + ", " + rec.title;
		else if (medSave != null)
			return "medSave: " + medSave.getKeyString();
		else
			return super.toString();
	}
}
