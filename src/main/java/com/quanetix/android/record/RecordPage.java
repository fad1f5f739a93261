/*
 * Turns one compressed record into HTML that can be displayed, including its images and videos.
 * The constructor does all the work once: it decompresses the bytes with a DeCompressor and then
 * passes the text through a fixed chain of string rewrites. Each rewrite takes the previous result
 * as input, so the order of the chain matters. The finished text and a flag saying whether it
 * contains a table are kept in two fields and read through the getters. The static helpers need
 * only a Context and a string, so they can be called without building a record.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.videos.ContentVideo;

public class RecordPage
{
    /**
     * Prefix of the anchors that depalmify makes from `<a l="app:`; convertImageLinks searches for
     * it.
     */
    private final static String IMAGE_TAG_LINK_START = "<a href=\"img:";
    /**
     * Matches the start of any img tag; loadInlineImages searches for it.
     */
    private final static String IMAGE_TAG_START = "<img";
    /**
     * Starts with VIDEO_TAG_START, so a video link source is also a plain video source tag.
     */
    private final static String VIDEO_TAG_LINK_START = "<source type=\"video/mp4\" src=\"vid:";
    private final static String VIDEO_TAG_START = "<source type=\"video/mp4\"";

    /**
     * Holds the result of the whole pipeline, or a fixed message when there is no data; it is
     * never null.
     */
    private String page = "";
    /**
     * Set only from the text after convertSpecial, before the list and media passes add their own
     * markup.
     */
    private boolean hasTable = false;

    /**
     * Runs the full pipeline, so the object is ready to read as soon as it is built.
     */
    public RecordPage(final Context context, final int bundleNum,
            final String userId, final String recTitle, final int recordOffset,
            final byte[] data, boolean oracleBible)
    {
        hasTable = false;

        // With null data none of the passes run, so hasTable stays false.
        if (data == null)
        {
            page = "Problem with data";
        }
        else
        {
            // The decompressor is chosen from the data itself, and the same object both
            // decompresses and converts specials, so both steps agree on how the record is
            // encoded.
            final DeCompressor decompressor = DeCompressor.getDecompressor(
                    context, data, recordOffset, oracleBible);
            page = decompressor.decompress(context, data, recordOffset, 6);
            // fixLess runs on the raw text, before any pass inserts markup, so only angle brackets
            // from the record itself are looked at.
            page = fixLess(page);
            page = removePalm(page);
            page = page.replace("\n", "<br/>");
            page = decompressor.convertSpecial(page);
            // The search is case-sensitive, and it also matches tags such as `<tablex` because
            // only the prefix is checked.
            if (page.indexOf("<table") != -1)
            {
                hasTable = true;
            }
            // fixHang needs the `<t>` tags intact; depalmify does not touch them, but they must
            // survive until here.
            page = fixHang(page);
            // depalmify must run before convertImageLinks, because it rewrites `<a l="app:` into
            // the `<a href="img:` prefix that convertImageLinks looks for.
            page = depalmify(page);
            // Inline images are resolved before image links, so the img tags that
            // convertImageLinks inserts are not scanned again by loadInlineImages.
            page = loadInlineImages(context, page);
            page = convertImageLinks(context, page);
            // Videos follow the same rule: the source tags that convertVideoLinks inserts are
            // added after loadInlineVideos has already run.
            page = loadInlineVideos(context, page);
            page = convertVideoLinks(context, page);
        }
    }

    /**
     * Rewrites each `<t>` as the start of a one-item list, and each `</t>` as its end. The item
     * gets class "hang" when its text starts with a short entity, a bullet or a dash; otherwise it
     * gets "rescontent". For example, "<t>&nbsp;x</t>" becomes `<ul><li
     * class="hang">&nbsp;x</li></ul>`.
     */
    private String fixHang(final String ins)
    {
        String in = ins;
        final int len = in.length();
        // Each `<t>` is consumed, never copied, except when it sits at the very end of the text.
        int tagLoc = in.indexOf("<t>");
        StringBuffer out = new StringBuffer(in.length());
        int start = 0;
        while (tagLoc != -1)
        {
            // Copies the text between the previous tag and this one. The "<t>" itself is not
            // included.
            out.append(in.substring(start, tagLoc));

            // a <t> element too close to the end of the record is left as is
            if (tagLoc + 5 >= len)
            {
                // Copying resumes at the tag, so the final append copies "<t>" unchanged. Because
                // the test allows at most two characters after "<t>", every later charAt(tagLoc +
                // 3) lies inside the string.
                start = tagLoc;
                break;
            }

            // the list item class depends on the content after the <t> element
            if (in.charAt(tagLoc + 3) == '&')
            {
                // an entity right after <t> becomes a hanging indent
                int end = in.indexOf(';', tagLoc + 3);
                // only if the entity ends within a few characters
                if (end <= tagLoc + 10 && end != -1)
                {
                    out.append("<ul><li class=\"hang\">");
                    // The ';' is left out here but copied later, because start is set to end. This
                    // gives "&nbsp" followed by ";", so the entity stays whole.
                    out.append(in.substring(tagLoc + 3, end));
                    start = end;
                }
                else
                {
                    // Any other '&' text is copied from position tagLoc + 3 by the next pass of
                    // the loop.
                    out.append("<ul><li class=\"rescontent\">");
                    start = tagLoc + 3;
                }
            }
            else if (in.charAt(tagLoc + 3) == '\u2022'
                    || in.charAt(tagLoc + 3) == '\u2013')
            {
                // a bullet or dash right after <t> becomes a hanging indent
                int end = tagLoc + 4;
                out.append("<ul><li class=\"hang\">");
                // The bullet or dash is written now and start moves past it, so it is not written
                // twice.
                out.append(in.substring(tagLoc + 3, end));
                start = end;
            }
            else
            {
                if (in.charAt(tagLoc + 3) == '<')
                {
                    // This finds the next "<img src=" anywhere after the tag. Only a match exactly
                    // at tagLoc + 3 means the item opens with an image.
                    int end = in.indexOf("<img src=", tagLoc + 3);
                    if (end == tagLoc + 3)
                    {
                        // The img tag is expected to close with "/>". The whole tag, including
                        // those two characters, goes into the list item.
                        end = in.indexOf("/>", tagLoc + 3);
                        out.append("<ul><li class=\"rescontent\">");
                        out.append(in.substring(tagLoc + 3, end + 2));
                        // Copying resumes right after the end of "/>", so the text following the
                        // img tag is kept.
                        start = end + 2;
                    }
                    else
                    {
                        out.append("<ul><li class=\"rescontent\">");
                        start = tagLoc + 3;
                    }
                }
                else
                {
                    out.append("<ul><li class=\"rescontent\">");
                    start = tagLoc + 3;
                }
            }
            // The search continues from start, so text that has already been copied is not
            // searched again.
            tagLoc = in.indexOf("<t>", start);
        }
        out.append(in.substring(start));
        // Every `</t>` is replaced, including one whose `<t>` was left as it was at the end of the
        // text.
        return out.toString().replace("</t>", "</li></ul>");
    }

    /**
     * Finds each `<a href="img:...">...</a>` link and resolves its href through BundleImage and
     * ResourceBundle. The link's contents are replaced by an img tag that points to the image
     * file. If the image cannot be created, the link is replaced by an error message. If the url
     * or the bundle number cannot be read, the link is kept as it was.
     */
    private String convertImageLinks(final Context context, final String page)
    {
        String result = page;
        try
        {
            int imgLoc;
            int pagePos = 0;
            final int TAG_START_LEN = IMAGE_TAG_LINK_START.length();
            final StringBuilder sb = new StringBuilder();
            int linkEndLoc;

            do
            {
                imgLoc = page.indexOf(IMAGE_TAG_LINK_START, pagePos);
                if (imgLoc != -1)
                {
                    // add the text between the previous image link and this one
                     sb.append(page.substring(pagePos, imgLoc));

                    // get image link
                    linkEndLoc = page.indexOf("</a>", imgLoc + TAG_START_LEN);
                    // The link runs from the prefix through its closing `</a>`. Text between the
                    // anchor tags is thrown away if the image resolves.
                    String oldImgLink = page.substring(imgLoc,
                            linkEndLoc + "</a>".length());
                    // use double quotes around all attributes
                    oldImgLink = oldImgLink.replace('\'', '"');
                    // Index and number errors about this one link are caught here, so the other
                    // links still get converted.
                    try
                    {
                        // The first double quote in the link belongs to href, because the link
                        // starts with `<a href="`. The url therefore includes the "img:" prefix.
                        int quote1Loc = oldImgLink.indexOf('"') + 1;
                        int quote2Loc = oldImgLink.indexOf('"', quote1Loc);
                        // get the url for the image link
                        String imgUrl = oldImgLink.substring(quote1Loc, quote2Loc);
                        String[] imageLinkInfo = BundleImage
                                .processImageUrl(imgUrl);
                        // Only a result with exactly three parts is used. Any other result leaves
                        // the link as it was.
                        if (imageLinkInfo == null || imageLinkInfo.length != 3)
                        {
                            sb.append(oldImgLink);
                        }
                        else
                        {
                            final StringBuilder reasonForNullImage = new StringBuilder();
                            // The second part is parsed as the bundle number. If it is not an
                            // integer, the NumberFormatException below keeps the original link.
                            final ContentImage img = ResourceBundle
                                    .getResourceBundle(context,
                                            Integer.parseInt(imageLinkInfo[1]))
                                    .createImage(context, imageLinkInfo[0],
                                            imageLinkInfo[1], imageLinkInfo[2],
                                            reasonForNullImage);
                            if (img == null)
                            {
                                sb.append(ResourceBundle.getImageErrorMessage(
                                        imageLinkInfo, reasonForNullImage));
                            }
                            else
                            {
                                // Keeps the opening anchor tag up to its first '>', so the link
                                // target stays the same; only the clickable contents become the
                                // image.
                                sb.append(oldImgLink.substring(0,
                                        oldImgLink.indexOf('>') + 1)
                                        + "<img src=\""
                                        + img.getFullFileName(context)
                                        + "\"></a>");
                            }
                        }
                    }
                    catch (final IndexOutOfBoundsException ioobe)
                    {
                        Log.e("ub", "RecordPage.convertImageLinks: " + ioobe);
                        sb.append(oldImgLink);
                    }
                    catch (final NumberFormatException nfe)
                    {
                        Log.e("ub", "RecordPage.convertImageLinks: " + nfe);
                        sb.append(oldImgLink);
                    }
                    // Replacing ' with " does not change the length, so this lands just past the
                    // link's `</a>` in the original page.
                    pagePos = imgLoc + oldImgLink.length();
                }
            }
            while (imgLoc != -1);

            // Appends whatever text follows the last link.
            sb.append(page.substring(pagePos));
            result = sb.toString();
        }
        catch (final IndexOutOfBoundsException ioobe)
        {
            // An index error outside the inner try returns the page as it was passed in, and
            // conversions already built in sb are dropped.
            Log.e("ub", "RecordPage.convertImageLinks: " + ioobe);
        }
        return result;
    }

    /**
     * Finds each video source tag with a "vid:" src, through its `</video>`. Each one is handled
     * the same way as an image link, but a ContentVideo is created through ResourceBundle.
     */
    private String convertVideoLinks(final Context context, final String page)
    {
        String result = page;
        try
        {
            int videoLoc;
            int pagePos = 0;
            final int TAG_START_LEN = VIDEO_TAG_LINK_START.length();
            final StringBuilder sb = new StringBuilder();
            int linkEndLoc;

            do
            {
                videoLoc = page.indexOf(VIDEO_TAG_LINK_START, pagePos);
                if (videoLoc != -1)
                {
                    // add the text between the previous video link and this one
                     sb.append(page.substring(pagePos, videoLoc));

                    // get video link
                    linkEndLoc = page.indexOf("</video>", videoLoc + TAG_START_LEN);
                    // The span runs to the first `</video>` after the prefix, so any markup
                    // between the source tag and that closing tag is part of it.
                    String oldVideoLink = page.substring(videoLoc,
                    		linkEndLoc + "</video>".length());
                    // use double quotes around all attributes
                    oldVideoLink = oldVideoLink.replace('\'', '"');
                    try
                    {
                        int quote1Loc = oldVideoLink.indexOf('"') + 1;
                        int quote2Loc = oldVideoLink.indexOf('"', quote1Loc);
                        // get the url for the video link
                        String videoUrl = oldVideoLink.substring(quote1Loc, quote2Loc);
                        String[] videoLinkInfo = BundleImage
                                .processImageUrl(videoUrl);
                        if (videoLinkInfo == null || videoLinkInfo.length != 3)
                        {
                            sb.append(oldVideoLink);
                        }
                        else
                        {
                            final StringBuilder reasonForNullVideo = new StringBuilder();
                            final ContentVideo video = ResourceBundle
                                    .getResourceBundle(context,
                                            Integer.parseInt(videoLinkInfo[1]))
                                    .createVideo(context, videoLinkInfo[0],
                                            videoLinkInfo[1], videoLinkInfo[2],
                                            reasonForNullVideo);
                            if (video == null)
                            {
                                sb.append(ResourceBundle.getImageErrorMessage(
                                        videoLinkInfo, reasonForNullVideo));
                            }
                            else
                            {
                                // Keeps the first tag up to its '>' and then appends a new source
                                // tag pointing at the video file. Anything else before `</video>`
                                // is dropped.
                                sb.append(oldVideoLink.substring(0,
                                        oldVideoLink.indexOf('>') + 1)
                                        + "<source type=\"video/mp4\" src=\""
                                        + video.getFullFileName(context)
                                        + "\"></video>");
                            }
                        }
                    }
                    catch (final IndexOutOfBoundsException ioobe)
                    {
                        Log.e("ub", "RecordPage.convertVideoLinks: " + ioobe);
                        sb.append(oldVideoLink);
                    }
                    catch (final NumberFormatException nfe)
                    {
                        Log.e("ub", "RecordPage.convertVideoLinks: " + nfe);
                        sb.append(oldVideoLink);
                    }
                    // The quote swap does not change the length, so this is the position just past
                    // `</video>` in the page.
                    pagePos = videoLoc + oldVideoLink.length();
                }
            }
            while (videoLoc != -1);

            sb.append(page.substring(pagePos));
            result = sb.toString();
        }
        catch (final IndexOutOfBoundsException ioobe)
        {
            Log.e("ub", "RecordPage.convertImageLinks: " + ioobe);
        }
        return result;
    }

    /*
     * drop the closing </palm> tags and the <ppc> and </ppc> tags
     */
    private String removePalm(final String ins)
    {
        // Each `<palm>` opening tag is kept with its contents; only the matching closing tag is
        // removed.
        String in = ins;
        int palmLoc = in.indexOf("<palm>");
        final StringBuffer out = new StringBuffer(in.length());
        int start = 0;
        while (palmLoc != -1)
        {
            // Copies the text before the `<palm>`. The opening tag itself is copied by the next
            // append.
            out.append(in.substring(start, palmLoc));
            // copy up to the closing tag and skip the 7 characters of </palm>
            final int palmEndLoc = in.indexOf("</palm>", palmLoc);
            out.append(in.substring(palmLoc, palmEndLoc));
            start = palmEndLoc + 7;
            // The next search starts after the removed closing tag.
            palmLoc = in.indexOf("<palm>", start);
        }
        out.append(in.substring(start));
        in = out.toString();
        in = in.replace("<ppc>", "");
        return in.replace("</ppc>", "");
    }

    /*
     * escape less than signs that do not start a tag
     */
    private String fixLess(final String in)
    {
        // A < is treated as a tag only if a > comes before the next <, and the character after it
        // is '/' or has a code of 'A' or higher. Any other < becomes &lt;. For example, "a<3"
        // becomes "a&lt;3".
        int ltLoc = in.indexOf('<');
        // Escaping inserts three characters at each replaced '<', so all later searches use out
        // rather than in, keeping positions correct.
        final StringBuffer out = new StringBuffer(in);
        while (ltLoc != -1)
        {
            // Both searches start right after this '<', so a '>' that comes before it plays no
            // part.
            final int gtLoc = out.indexOf(">", ltLoc + 1);
            final int nextLtLoc = out.indexOf("<", ltLoc + 1);
            if (gtLoc == -1
                    || (nextLtLoc != -1 && nextLtLoc < gtLoc))
            {
                out.setCharAt(ltLoc, '&');
                out.insert(ltLoc + 1, "lt;");
                // The escaped '<' is now '&', so the search from the same spot finds the next '<'.
                ltLoc = out.indexOf("<", ltLoc);
            }
            else
            {
                // ltLoc + 1 is valid here, because a '>' exists after ltLoc. For "a<3>", '3' sorts
                // below 'A', so it becomes "a&lt;3>". For "<b>" the 'b' passes, so the tag is
                // kept.
                if (out.charAt(ltLoc + 1) >= 'A' || out.charAt(ltLoc + 1) == '/')
                {
                    // No '<' can lie between here and gtLoc, because nextLtLoc is not before
                    // gtLoc. So the search jumps past the whole tag.
                    ltLoc = out.indexOf("<", gtLoc);
                }
                else
                // otherwise make into &lt; since it may be a real less than
                // sign
                {
                    // Catches cases such as "<>" or "< x>", where the character after '<' sorts
                    // below 'A' and is not '/'.
                    out.setCharAt(ltLoc, '&');
                    out.insert(ltLoc + 1, "lt;");
                    ltLoc = out.indexOf("<", ltLoc);
                }
            }
        }

        return out.toString();
    }

    /*
     * convert palm formatting tags to html
     */
    public static String depalmify(final String page)
    {
        // `<a l="app:` must be replaced before `<a l="`, which is its prefix; otherwise app links
        // would become `<a href="ap:app:`. All replacements are case-sensitive, so `<s>` and `<S>`
        // map to different tags.
        return page.replace("<s>", "<sub>").replace("<I>", "<b><i>").replace("</I>", "</i></b>")
                .replace("</s>", "</sub>").replace("<S>", "<sup>")
                .replace("</S>", "</sup>")
                .replace("<a l=\"app:", "<a href=\"img:")
                .replace("<a l=\"", "<a href=\"ap:")
                .replace("<col c=", "<font color=").replace("</col>", "</font>");
    }

    /*
     * replace the image urls in the record's img tags with the file names of
     * the images loaded from the bundle
     */
    public static String loadInlineImages(final Context context, final String page)
    {
        // If a tag outside the inner try cannot be cut out, this untouched page is returned.
        String result = page;
        int imgLoc;
        int pagePos = 0;
        try
        {
            final int TAG_START_LEN = IMAGE_TAG_START.length();
            final StringBuilder sb = new StringBuilder();
            int imgEndLoc;

            do
            {
                // Every tag starting with "<img" is processed, whatever attributes follow.
                imgLoc = page.indexOf(IMAGE_TAG_START, pagePos);
                if (imgLoc != -1)
                {
                    // add the text between the previous image and this one
                    sb.append(page.substring(pagePos, imgLoc));

                    // get image tag
                    imgEndLoc = page.indexOf('>', imgLoc + TAG_START_LEN);
                    String oldImgTag = page.substring(imgLoc, imgEndLoc + 1);
                    // use double quotes around all attributes
                    oldImgTag = oldImgTag.replace('\'', '"');
                    try
                    {
                        // The first "src" in the tag marks the attribute, and the quoted value
                        // after it is taken as the url.
                        int srcLoc = oldImgTag.indexOf("src");
                        int srcQuote1Loc = oldImgTag.indexOf('"', srcLoc) + 1;
                        int srcQuote2Loc = oldImgTag.indexOf('"', srcQuote1Loc);
                        // get the url for the image
                        String imgUrl = oldImgTag.substring(srcQuote1Loc, srcQuote2Loc);
                        String[] imageLinkInfo = BundleImage
                                .processImageUrl(imgUrl);
                        // Only a result with three parts is used; any other result leaves the tag
                        // unchanged.
                        if (imageLinkInfo == null || imageLinkInfo.length != 3)
                        {
                            sb.append(oldImgTag);
                        }
                        else
                        {
                            final StringBuilder reasonForNullImage = new StringBuilder();
                            final ContentImage img = ResourceBundle
                                    .getResourceBundle(context,
                                            Integer.parseInt(imageLinkInfo[1]))
                                    .createImage(context, imageLinkInfo[0],
                                            imageLinkInfo[1], imageLinkInfo[2],
                                            reasonForNullImage);
                            if (img == null)
                            {
                                sb.append(ResourceBundle.getImageErrorMessage(
                                        imageLinkInfo, reasonForNullImage));
                            }
                            else
                            {
                                // Only the quoted value is swapped, and every other attribute is
                                // kept. For example, `<img src='u' alt='a'>` becomes `<img src="F"
                                // alt="a">`, where F is the image's full file name.
                                sb.append(oldImgTag.substring(0, srcQuote1Loc));
                                final String newImgSrcLink = img.getFullFileName(context);
                                sb.append(newImgSrcLink);
                                sb.append(oldImgTag.substring(srcQuote2Loc));
                            }
                        }
                    }
                    catch (final IndexOutOfBoundsException ioobe)
                    {
                        sb.append(oldImgTag);
                        Log.e("ub", "RecordPage.loadInlineImages: " + ioobe);
                    }
                    catch (final NumberFormatException nfe)
                    {
                        Log.e("ub", "RecordPage.loadInlineImages: " + nfe);
                    }
                    // The quote swap does not change the length, so this is just past the tag's
                    // '>' in the page.
                    pagePos = imgLoc + oldImgTag.length();
                }
            }
            while (imgLoc != -1);

            // Appends the text after the last img tag.
            sb.append(page.substring(pagePos));
            result = sb.toString();
        }
        catch (final IndexOutOfBoundsException ioobe)
        {
            Log.e("ub", "RecordPage.loadInlineImages: " + ioobe);
        }
        return result;
    }

    /*
     * replace the video urls in the record's video source tags with the file
     * names of the videos loaded from the bundle
     */
    public static String loadInlineVideos(final Context context, final String page)
    {
        // Mirrors loadInlineImages for video source tags, but the url is split by processVideoUrl
        // and a ContentVideo is created.
        String result = page;
        int videoLoc;
        int pagePos = 0;
        try
        {
            final int TAG_START_LEN = VIDEO_TAG_START.length();
            final StringBuilder sb = new StringBuilder();
            int videoEndLoc;

            do
            {
                videoLoc = page.indexOf(VIDEO_TAG_START, pagePos);
                if (videoLoc != -1)
                {
                    // add the text between the previous video and this one
                    sb.append(page.substring(pagePos, videoLoc));

                    // get video tag
                    videoEndLoc = page.indexOf('>', videoLoc + TAG_START_LEN);
                    // The tag ends at its first '>' and is not required to close with "/>".
                    String oldVideoTag = page.substring(videoLoc, videoEndLoc + 1);
                    // use double quotes around all attributes
                    oldVideoTag = oldVideoTag.replace('\'', '"');
                    try
                    {
                        // "src" does not occur inside the word "source", so this finds the
                        // attribute itself.
                        int srcLoc = oldVideoTag.indexOf("src");
                        int srcQuote1Loc = oldVideoTag.indexOf('"', srcLoc) + 1;
                        int srcQuote2Loc = oldVideoTag.indexOf('"', srcQuote1Loc);
                        // get the url for the video
                        String videoUrl = oldVideoTag.substring(srcQuote1Loc, srcQuote2Loc);
                        String[] videoLinkInfo = BundleImage.processVideoUrl(videoUrl);
                        if (videoLinkInfo == null || videoLinkInfo.length != 3)
                        {
                            sb.append(oldVideoTag);
                        }
                        else
                        {
                            final StringBuilder reasonForNullVideo = new StringBuilder();
                            final ContentVideo video = ResourceBundle
                                    .getResourceBundle(context,
                                            Integer.parseInt(videoLinkInfo[1]))
                                    .createVideo(context, videoLinkInfo[0],
                                            videoLinkInfo[1], videoLinkInfo[2],
                                            reasonForNullVideo);
                            if (video == null)
                            {
                                sb.append(ResourceBundle.getImageErrorMessage(
                                        videoLinkInfo, reasonForNullVideo));
                            }
                            else
                            {
                                // Keeps everything up to and including the opening quote. The rest
                                // of the tag is copied from the closing quote onward.
                                sb.append(oldVideoTag.substring(0, srcQuote1Loc));
                                final String newVideoSrcLink = video.getFullFileName(context);
                                sb.append(newVideoSrcLink);
                                sb.append(oldVideoTag.substring(srcQuote2Loc));
                            }
                        }
                    }
                    catch (final IndexOutOfBoundsException ioobe)
                    {
                        sb.append(oldVideoTag);
                        Log.e("ub", "RecordPage.loadInlineVideos: " + ioobe);
                    }
                    catch (final NumberFormatException nfe)
                    {
                        Log.e("ub", "RecordPage.loadInlineVideos: " + nfe);
                    }
                    // The length is unchanged by the quote swap, so this stays aligned with the
                    // page.
                    pagePos = videoLoc + oldVideoTag.length();
                }
            }
            while (videoLoc != -1);

            sb.append(page.substring(pagePos));
            result = sb.toString();
        }
        catch (final IndexOutOfBoundsException ioobe)
        {
            // An index error outside the inner try returns the page as it was passed in, and the
            // partly built sb is discarded.
            Log.e("ub", "RecordPage.loadInlineImages: " + ioobe);
        }
        return result;
    }

    /**
     * Both getters return values fixed by the constructor; nothing changes them afterwards.
     */
    public String getPage() { return page; }
    public boolean getHasTable() { return hasTable; }
}
