package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PalmHelper;

import java.util.ArrayList;

/**
 * A CrossLinkRec is a class that describes a cross-link (LNK) resource.
 */
public class CrossLinkRec
{
    private ResourceRec rec;
    private int numberOfLinks;

    /**
     * Init a cross-link resource
     * @param recin the LNK resource.
     */
    public CrossLinkRec(ResourceRec recin)
    {
        rec = recin;
    }

    /**
     * Populates the list of link groups supplied.
     * @param context the application context.
     * @param code the id to get cross-links for.
     * @param resDB the resource database, used for links stored in following resources.
     * @param linkGroups the list of category/link ids to add to.
     * @param dbname the dbname (category name) of the category we're coming from.
     * @param quick true if we're stopping at the first link found.
     * @return true if links were found.
     * @throws ArrayIndexOutOfBoundsException if the resource is corrupt.
     */
    public boolean getLinks(
            Context context, int code, ResourceDB resDB, ArrayList<CrossLinkFinder.LinkGroup> linkGroups, String dbname, boolean quick)
        throws ArrayIndexOutOfBoundsException
    {
        // The extra field holds the two category names joined by '^'; a resource is used only if
        // the current category appears in it.
        String extra = rec.getExtra();
        // indexOf is a substring test, so the exact comparison below decides which name is the
        // other side.
        if (extra.indexOf(dbname) != -1)
        {
            String linkingCatName = "";
            StringBuilder cn1 = new StringBuilder();
            StringBuilder cn2 = new StringBuilder();
            getLNKCatNames(extra, cn1, cn2);
            if (dbname.equals(cn1.toString())) {
                // If dbname matched neither full name, this resource is not used.
                linkingCatName = cn2.toString();
            } else if (dbname.equals(cn2.toString())) {
                linkingCatName = cn1.toString();
            } else {
                return false;
            }
            CrossLinkFinder.LinkGroup linkGroup = new CrossLinkFinder.LinkGroup(linkingCatName);
            linkGroups.add(linkGroup);
            int point = 0;

            // skip the two leading bytes, then read the number of links
            byte b[] = rec.getBlob();
            point = point + 1 + 1;
            // The link count is the 4 bytes at offsets 2..5 of the blob.
            numberOfLinks = PalmHelper.getInt(b[point], b[3], b[4], b[5]);
            point += 4;

            // binary search
            int start = 0;
            int end = numberOfLinks - 1;
            int recpoint;
            int mid = 0;
            int nummatch;
            int match;
            while (start <= end)
            {
                mid = (end + start) / 2;
                // Entries are 9 bytes each after the 6-byte header: 4-byte code, 1-byte count, 4
                // bytes of payload. Entry 2 starts at 6 + 18 = 24.
                point = 6 + (9 * mid);
                nummatch = 0;
                match = 0;
                recpoint = point;
                // Past the end of the blob, match stays 0, so the search still moves on by
                // comparing code with 0.
                if (point + 4 < b.length)
                {
                    match = PalmHelper.getInt(b[point], b[point+1], b[point+2], b[point+3]);
                    // The count byte is read as unsigned (0..255).
                    nummatch = b[point+4] & 0xFF;
                    recpoint = point + 5;
                }
                if (match == code)
                {
                    // With one link the payload is the target id itself.
                    if (nummatch == 1)   // single link stored inline
                    {
                        int linkto = PalmHelper.getInt(b[recpoint], b[recpoint+1], b[recpoint+2], b[recpoint+3]);
                        // ids is used as a set: key and value are both the id, and -1 means
                        // absent.
                        if (linkGroup != null && linkGroup.ids.get(linkto, -1) == -1)
                        {
                            linkGroup.ids.put(linkto, linkto);
                            if (quick && CategoriesDB.getCategoriesDB(context)
                                    .findIndexRecords(context, linkingCatName, linkGroup.ids).size() > 0)
                                return true;
                        }
                        // Codes are taken as unique, so the search stops at the first match.
                        break;
                    }
                    // Otherwise the payload's byte 1 is a resource offset and bytes 2..3 the start
                    // of a list of 4-byte ids; file 0 means this blob.
                    int file = b[recpoint+1];   // links listed at fileOffset, in this or a following resource
                    int fileOffset = PalmHelper.getShort(b[recpoint+2], b[recpoint+3]);
                    if (file == 0)
                    {
                        int tpoint = fileOffset;
                        for (int tctr = 0; tctr < nummatch; tctr++)
                        {
                            int linkto = PalmHelper.getInt(
                                    b[tpoint], b[tpoint+1], b[tpoint+2], b[tpoint+3]);
                            if (linkGroup != null && linkGroup.ids.get(linkto, -1) == -1)
                                linkGroup.ids.put(linkto, linkto);
                            tpoint += 4;
                        }
                        if (quick && CategoriesDB.getCategoriesDB(context)
								.findIndexRecords(context, linkingCatName, linkGroup.ids).size() > 0)
                            return true;
                    }
                    else
                    {
                        int rid = rec.getIDasInt();
                        // The list lives in the resource whose id is this one plus file, e.g. id
                        // 500 with file 2 reads resource 502.
                        ResourceRec recn = resDB.getResourceByID(context, rid + file);
                        if (recn != null)
                        {
                            byte b2[] = recn.getBlob();
                            int tpoint = fileOffset;
                            for (int tctr = 0; tctr < nummatch; tctr++)
                            {
                                int linkto = PalmHelper.getInt(b2[tpoint], b2[tpoint+1], b2[tpoint+2], b2[tpoint+3]);
                                if (linkGroup != null && linkGroup.ids.get(linkto, -1) == -1)
                                    linkGroup.ids.put(linkto, linkto);
                                tpoint += 4;
                            }
                            if (quick && CategoriesDB.getCategoriesDB(context)
									.findIndexRecords(context, linkingCatName, linkGroup.ids).size() > 0)
                                return true;
                        }
                    }
                    // A missing following resource just yields no links for this code.
                    break;
                }
                if (code < match)
                    end = mid-1;
                else if (code > match)
                    start = mid+1;
            }
        }
        return false;
    }

    /**
     * For a given CrossLink (LNK) resource extra field, gets the names of the two categories in it.
     * @param extra from an LNK resource.
     * @param cn1 will be filled with the first category name.
     * @param cn2 will be filled with the second category name.
     */
    public static void getLNKCatNames(String extra, StringBuilder cn1, StringBuilder cn2)
    {
        // Without a '^' both builders are left unchanged; only the first '^' splits the names.
        int caretLoc = extra.indexOf('^');
        if (caretLoc != -1)
        {
            String catName1 = extra.substring(0, caretLoc);
            String catName2 = extra.substring(caretLoc + 1);
            if (cn1 != null)
                cn1.append(catName1);
            if (cn2 != null)
                cn2.append((catName2));
        }
    }

}
