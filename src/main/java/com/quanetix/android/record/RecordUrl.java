package com.quanetix.android.record;

/**
 * @category A record code and toc location and section location
 *
 * Class that separates these for a record url into component parts for easy
 * access
 */
public class RecordUrl
{
    private int code = 0;
    private int toc = 0;
    private String section = "0";

    public RecordUrl(final String url)
    {
        init(url);
    }

    public RecordUrl(final int code)
    {
        init("" + code);
    }

    public RecordUrl(final int code, final int section)
    {
        init(code + "-" + section);
    }

    public RecordUrl(final int code, final String section)
    {
        init(code + "-" + section);
    }

    public RecordUrl(final int code, final int toc, final String section)
    {
        init(code + "-" + toc + "-" + section);
    }

    /**
     * Any prefix of letters and colons is removed before parsing. For example, "ap:12-3-4.1" gives
     * code 12, toc 3 and section "4.1".
     */
    private void init(String url)
    {
        // remove leading letters and colons of the prefix
        while (url.length() > 0
                && (Character.isLetter(url.charAt(0)) || url.charAt(0) == ':'))
            url = url.substring(1);

        this.code = 0;
        this.toc = 0;
        this.section = "0";
        // The limit of 3 keeps any further dashes inside the section. For example, "1-2-3-4" gives
        // the section "3-4".
        final String[] strs = url.trim().split("-", 3);
        if (strs.length == 1)
        {
            // A code that is not numeric becomes -1, while a toc that is not numeric becomes 0.
            this.code = getIntOrFail(strs[0]);
            this.toc = 0;
            this.section = "0";
        }
        else if (strs.length == 2)
        {
            this.code = getIntOrFail(strs[0]);
            this.toc = 0; // default
            this.section = strs[1];
        }
        else if (strs.length > 2)
        {
            this.code = getIntOrFail(strs[0]);
            this.toc = getIntOrFail(strs[1], 0);
            this.section = strs[2];
        }
    }

    private int getIntOrFail(String s)
    {
        return getIntOrFail(s, -1);
    }

    private int getIntOrFail(String s, int defaultInt)
    {
        int value = defaultInt;
        try
        {
            value = Integer.parseInt(s);
        }
        catch (NumberFormatException nfe)
        {
        }
        return value;
    }

    public int getCode()
    {
        return this.code;
    }

    public int getToc()
    {
        return this.toc;
    }

    public String getSection()
    {
        return this.section;
    }
    
    /*
     * return section truncated at first period
     * section could be something like 2.1.5, but we only care about section 2 in converting
     * these to/from verse number
     */
    public int getSectionAsInt()
    {
        int section;
        int dotLoc = this.section.indexOf('.');
        if (dotLoc != -1)
            section = getIntOrFail(this.section.substring(0, dotLoc), 0);
        else
            section = getIntOrFail(this.section, 0);
        return section;
    }

    public String getUrlString()
    {
        return "" + this.code + "-" + this.toc + "-" + this.section;
    }

    @Override
    public String toString()
    {
        return this.getUrlString();
    }

    /*
     * set anchor for current page for record load
     */
    public static String appendSectionHash(String url, String html,
            int sectionToForce)
    {
        // An existing #page anchor is kept unless a section is forced. When a section is forced, the
        // existing anchor is replaced.
        if (url.contains("#page"))
        {
            if (sectionToForce < 0)
            {
                return url;
            }
            else
            {
                url = url.substring(0, url.indexOf("#page"));
            }
        }
        if (sectionToForce >= 0)
        {
            url = url + "#page" + sectionToForce;
        }
        else
        {
            final RecordUrl requestedRecordUrl = new RecordUrl(url);
            String pageMarker = "page" + requestedRecordUrl.getSection();
            if (html != null)
            {
                // drop trailing subsections until the anchor exists in the html
                int lastDotLoc;
                // For example, if page2.1.5 is missing, page2.1 and then page2 are tried. If none
                // of them is found, the last one tried is used.
                while (!html.contains("id=\"" + pageMarker))
                {
                    lastDotLoc = pageMarker.lastIndexOf('.');
                    if (lastDotLoc == -1)
                        break;
                    pageMarker = pageMarker.substring(0, lastDotLoc);
                }
            }
            url = url + "#" + pageMarker;
        }
        return url;
    }

    public static String getAnchorFromURL(final String url)
    {
        // Only the text after the last # is returned. If there is no #, the whole url is returned.
        if (url.contains("#"))
            return url.substring(url.lastIndexOf("#") + 1);
        else
            return url;
    }

    public static String getRecordCodeFromURL(final String url)
    {
        if (url.contains("#"))
            return url.substring(0, url.lastIndexOf("#"));
        else
            return url;
    }

}
