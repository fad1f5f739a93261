package com.quanetix.android.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks heading colours for section levels 0 to 3 out of CSS rules for h2.h, h2.h2, h2.h3 and
 * h2.h4, falling back to fixed defaults.
 */
public class SectionLevelStyle {
	
	private static final String LEVEL_0_DEFAULT_FONT_COLOR = "#FFFFFF";
	private static final String LEVEL_0_DEFAULT_BACKGROUND_COLOR = "#62798f";
	private static final String LEVEL_0_DEFAULT_HIGHLIGHT_COLOR = "#FFFFFF00";
	
	private static final String LEVEL_1_DEFAULT_FONT_COLOR = "#314d74";
	private static final String LEVEL_1_DEFAULT_BACKGROUND_COLOR = "#eff1f4";
	private static final String LEVEL_1_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
	
	private static final String LEVEL_2_DEFAULT_FONT_COLOR = "#62798f";
	private static final String LEVEL_2_DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
	private static final String LEVEL_2_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
	
	private static final String LEVEL_3_DEFAULT_FONT_COLOR = "#314d74";
	private static final String LEVEL_3_DEFAULT_BACKGROUND_COLOR = "#FFFFFF";
	private static final String LEVEL_3_DEFAULT_HIGHLIGHT_COLOR = "#0000FF";
	
	public static final int MAX_NUM_LEVELS = 4;
	
	private final String LEVEL_0_BACKGROUND_PATTERN = "h2.h\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	/**
	 * [^background-] is a character class that matches one character which is not one of those
	 * letters or '-'. It is not a negative lookahead: it only requires that the character just
	 * before "color", when "color" does not directly follow the opening brace, is none of them.
	 */
	private final String LEVEL_0_FONT_PATTERN = "h2.h\\s*\\{(?:[^}]*[^background-])?color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_1_BACKGROUND_PATTERN = "h2.h2\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_1_FONT_PATTERN = "h2.h2\\s*\\{(?:[^}]*[^background-])?color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_2_BACKGROUND_PATTERN = "h2.h3\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_2_FONT_PATTERN = "h2.h3\\s*\\{(?:[^}]*[^background-])?color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_3_BACKGROUND_PATTERN = "h2.h4\\s*\\{[^}]*background-color\\s*:\\s*([^\\s;]*)";
	private final String LEVEL_3_FONT_PATTERN = "h2.h4\\s*\\{(?:[^}]*[^background-])?color\\s*:\\s*([^\\s;]*)";
	
	
	private String backgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
	private String fontColor = LEVEL_0_DEFAULT_FONT_COLOR;
	
	public SectionLevelStyle(){
		
	}
	
	public String getBackgroundColor(){
		return backgroundColor;
	}
	
	public String getFontColor(){
		return fontColor;
	}
	
	/**
	 * Levels outside 0 to 3 leave the current colour unchanged. A value that is not found or is
	 * not hex gives that level's default, not the previous colour.
	 */
	public String setFontColorForLevel(String css, int level){
		String newFontColor = fontColor;
		String tempColor;
		switch (level){
		case 0 : 
			tempColor = findColor(LEVEL_0_FONT_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newFontColor = tempColor;
			}else{
				newFontColor = LEVEL_0_DEFAULT_FONT_COLOR;
			}
			break;
		case 1:
			tempColor = findColor(LEVEL_1_FONT_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newFontColor = tempColor;
			}else{
				newFontColor = LEVEL_1_DEFAULT_FONT_COLOR;
			}
			break;
		case 2:
			tempColor = findColor(LEVEL_2_FONT_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newFontColor = tempColor;
			}else{
				newFontColor = LEVEL_2_DEFAULT_FONT_COLOR;
			}
			break;
		case 3: 
			tempColor = findColor(LEVEL_3_FONT_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newFontColor = tempColor;
			}else{
				newFontColor = LEVEL_3_DEFAULT_FONT_COLOR;
			}
			break;
		}
		fontColor = newFontColor;
		return newFontColor;
	}
	
	public String setBackgroundColorForLevel(String css, int level){
		String newBackgroundColor = backgroundColor;
		String tempColor;
		switch (level){
		case 0 : 
			tempColor = findColor(LEVEL_0_BACKGROUND_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newBackgroundColor = tempColor;
			}else{
				newBackgroundColor = LEVEL_0_DEFAULT_BACKGROUND_COLOR;	
			}
			break;
		case 1:
			tempColor = findColor(LEVEL_1_BACKGROUND_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newBackgroundColor = tempColor;
			}else{
				newBackgroundColor = LEVEL_1_DEFAULT_BACKGROUND_COLOR;	
			}
			break;
		case 2:
			tempColor = findColor(LEVEL_2_BACKGROUND_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newBackgroundColor = tempColor;
			}else{
				newBackgroundColor = LEVEL_2_DEFAULT_BACKGROUND_COLOR;	
			}
			break;
		case 3: 
			tempColor = findColor(LEVEL_3_BACKGROUND_PATTERN,css);
			if(!tempColor.equals("") && isHex(tempColor)){
				newBackgroundColor = tempColor;
			}else{
				newBackgroundColor = LEVEL_3_DEFAULT_BACKGROUND_COLOR;	
			}
			break;
		}
		backgroundColor = newBackgroundColor;
		return newBackgroundColor;
	}
	
	private String findColor(String needle, String haystack){
		String color = "";
		Pattern pattern = Pattern.compile(needle);
		Matcher matcher = pattern.matcher(haystack);
		// When a rule appears more than once, the last match wins, in line with CSS cascade order.
		while(matcher.find()) {
			color = matcher.group(1);
		}
		return color;
	}
	
	private boolean isHex(String s) {
		// Only six- to eight-digit hex values are accepted, so short forms like "#fff" and colour
		// names fall back to the default.
		return s.matches("#[0-9a-fA-F]{6,8}");
	}
	
	/**
	 * Returns default background color based on the passed in integer level. 
	 * @param level No logic to check
	 * @return String HTML hex color value beginning in '#' 
	 */
	public static String getDefaultBackgroundColor(int level) {
		String color;
		
		switch (level) {
		case 0:
			color = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
			break;
		case 1:
			color = LEVEL_1_DEFAULT_BACKGROUND_COLOR;
			break;
		case 2:
			color = LEVEL_2_DEFAULT_BACKGROUND_COLOR;
			break;
		case 3:
			color = LEVEL_3_DEFAULT_BACKGROUND_COLOR;
			break;
		default:
			// Just saying it is level 0 for a safe fallback but no reason to believe a caller would use it
			color = LEVEL_0_DEFAULT_BACKGROUND_COLOR;
		}
		return color;
	}
	
	/**
	 * Returns default font color based on the passed in integer level. 
	 * @param level No logic to check
	 * @return String HTML hex color value beginning in '#' 
	 */
	public static String getDefaultFontColor(int level) {
		String color;
		
		switch (level) {
		case 0:
			color = LEVEL_0_DEFAULT_FONT_COLOR;
			break;
		case 1:
			color = LEVEL_1_DEFAULT_FONT_COLOR;
			break;
		case 2:
			color = LEVEL_2_DEFAULT_FONT_COLOR;
			break;
		case 3:
			 color = LEVEL_3_DEFAULT_FONT_COLOR;
			break;
		default:
			// Just saying it is level 0 for a safe fallback but no reason to believe a caller would use it
			color = LEVEL_0_DEFAULT_FONT_COLOR;
		}
		return color;
	}
	
	/**
	 * Returns default highlight color based on the passed in integer level. 
	 * @param level No logic to check
	 * @return String HTML hex color value beginning in '#' 
	 */
	public static String getDefaultHighlightColor(int level) {
		String color;
		
		switch (level) {
		case 0:
			color = LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
			break;
		case 1:
			color = LEVEL_1_DEFAULT_HIGHLIGHT_COLOR;
			break;
		case 2:
			color = LEVEL_2_DEFAULT_HIGHLIGHT_COLOR;
			break;
		case 3:
			color = LEVEL_3_DEFAULT_HIGHLIGHT_COLOR;
			break;
		default:
			// Just saying it is level 0 for a safe fallback but no reason to believe a caller would use it
			color = LEVEL_0_DEFAULT_HIGHLIGHT_COLOR;
		}
		return color;
	}
}
