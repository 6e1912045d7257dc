/*
 * Static helpers that turn loosely typed request text into numbers, dates, timestamps and trimmed
 * strings, falling back to a caller default whenever parsing throws, and that format numbers and
 * dates back to text. The string checkParam is the base step: the date and URL helpers call it
 * first, so blank, "undefined" and "null" input reach the parsers as an empty string and fail over
 * to the default. The remaining methods stand alone: file-type codes from an extension, bitmap
 * sample sizes, a random size, geo distance in kilometres, decimal rounding, phone masking and a
 * capped most-recent-first JSON key list. No state is held beyond the three shared formatters.
 */
package com.zaltero.one.util;

import android.graphics.BitmapFactory;
import android.location.Location;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ParamUtil
{
  /**
   * Shared by every call; grouping with no fraction digits, so 1234567.8 formats as "1,234,568",
   * with separators taken from the default locale.
   */
  private static final DecimalFormat intFormat = new DecimalFormat("#,###");
  private static final DecimalFormat floatFormat = new DecimalFormat("0.00");

  /**
   * Whole-number output; with DecimalFormat's default half-even rounding 2.5 gives "2" and 3.5
   * gives "4".
   */
  private static final DecimalFormat floatFormat2 = new DecimalFormat("0");

  /**
   * Returns "0" when the formatter rejects the argument, for example null or a non-numeric object,
   * which makes DecimalFormat throw IllegalArgumentException.
   */
  public static String formatInt(Object sRequestParam)
  {
    String s = "0";
    try
    {
      s = intFormat.format(sRequestParam);
    }
    catch (Exception e)
    {
    }
    return s;
  }

  /**
   * Always two fraction digits, so 3.14159 gives "3.14" and 5 gives "5.00"; unformattable input
   * yields "0.00".
   */
  public static String formatFloat(Object sRequestParam)
  {
    String s = "0.00";
    try
    {
      s = floatFormat.format(sRequestParam);
    }
    catch (Exception e)
    {
    }
    return s;
  }

  public static String formatFloat2(Object sRequestParam)
  {
    String s = "0";
    try
    {
      s = floatFormat2.format(sRequestParam);
    }
    catch (Exception e)
    {
    }
    return s;
  }

  /**
   * Treats null, blank and the literal words "undefined" and "null" (after trimming) as absent and
   * returns the default untouched; any other value comes back trimmed, so "  abc " gives "abc".
   */
  public static String checkParam(String sRequestParam, String sDefaultValue)
  {
    String result = sDefaultValue;
    if ((sRequestParam != null) && (!sRequestParam.trim().equals("")) && 
      (!sRequestParam.trim().equals("undefined")) && 
      (!sRequestParam.trim().equals("null"))) {
      result = sRequestParam.trim();
    }
    return result;
  }

  /**
   * Null, non-numeric or out-of-range text makes parsing throw and yields defOut; spaces are
   * trimmed first, so " 42 " gives 42.
   */
  public static Long checkLong(String input, long defOut)
  {
    Long result = null;
    try {
      result = Long.parseLong(input.trim());
    }
    catch (Exception e) {
      result = defOut;
    }
    return result;
  }
  public static Integer checkInteger(String input, int defOut) {
    Integer result = null;
    try {
      result = Integer.parseInt(input.trim());
    }
    catch (Exception e) {
      result = defOut;
    }
    return result;
  }
  /**
   * Values outside -32768..32767, such as "40000", throw NumberFormatException and fall back to
   * defOut.
   */
  public static Short checkShort(String input, short defOut) {
    Short result = null;
    try {
      result = Short.parseShort(input.trim());
    }
    catch (Exception e) {
      result = defOut;
    }
    return result;
  }
  public static Float checkFloat(String input, float defOut) {
    Float result = null;
    try {
      result = Float.parseFloat(input.trim());
    }
    catch (Exception e) {
      result = defOut;
    }
    return result;
  }
  /**
   * Boolean.parseBoolean never throws, so any text other than a case-insensitive "true" gives
   * false; only a null input, failing at trim, returns defOut.
   */
  public static boolean checkBoolean(String input, boolean defOut) {
    boolean result = false;
    try {
      result = Boolean.parseBoolean(input.trim());
    }
    catch (Exception e)
    {
      result = defOut;
    }
    return result;
  }

  /**
   * Unlike the two-argument overload, failure yields null, so callers must check before unboxing.
   */
  public static Long checkLong(String input) {
    Long result = null;
    try {
      result = Long.valueOf(input.trim());
    }
    catch (Exception e) {
      result = null;
    }
    return result;
  }

  /**
   * Primitive twins of checkLong, checkInteger and checkShort with the same trim-then-parse
   * fallback; which overload runs depends on the static type of the default argument.
   */
  public static long checkParam(String input, long defOut) {
    long result = 0L;
    try {
      result = Long.parseLong(input.trim());
    }
    catch (Exception e)
    {
      result = defOut;
    }
    return result;
  }

  public static int checkParam(String input, int defOut) {
    int result = 0;
    try {
      result = Integer.parseInt(input.trim());
    }
    catch (Exception e)
    {
      result = defOut;
    }
    return result;
  }

  public static short checkParam(String input, short defOut) {
    short result = 0;
    try {
      result = Short.parseShort(input.trim());
    }
    catch (Exception e)
    {
      result = defOut;
    }
    return result;
  }

  public static Timestamp checkParam(String input)
  {
    // Defaults to the moment of the call, so unparsable input becomes the current time.
    return checkParam(input, new Timestamp(System.currentTimeMillis()));
  }

  public static String checkUrl(String input)
  {
    // Every ampersand is escaped, so an existing "&amp;" becomes "&amp;amp;".
    return checkParam(input, "").replaceAll("&", "&amp;");
  }

  /**
   * Tries the dashed pattern first and the compact eight-digit pattern only when that throws; if
   * both fail, including for blank input reduced to "" by checkParam, out is returned.
   * SimpleDateFormat parses from the start of the text, so trailing text such as a time part is
   * ignored.
   */
  public static Timestamp checkParam(String input, Timestamp out) {
    Timestamp result = null;
    try {
      String sTime = checkParam(input, "");
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date date = format.parse(sTime);
        result = new Timestamp(date.getTime());
      } catch (Exception e) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = format.parse(sTime);
        result = new Timestamp(date.getTime());
      }
    } catch (Exception e) {
      result = out;
    }
    return result;
  }

  /**
   * Only the dashed pattern is accepted; anything else gives null rather than a default.
   */
  public static Date checkDate(String input) {
    Date result = null;
    try {
      String sTime = checkParam(input, "");
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      result = format.parse(sTime);
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  /**
   * An invalid or null pattern throws inside the try as well, so it also returns null.
   */
  public static Date checkDate(String input, String format) {
    Date result = null;
    try {
      String sTime = checkParam(input, "");
      SimpleDateFormat mformat = new SimpleDateFormat(format);
      result = mformat.parse(sTime);
    } catch (Exception e) {
      result = null;
    }
    return result;
  }

  public static String checkParam(Date input, String output) {
    return checkParam(input, output, "yyyy-MM-dd");
  }

  /**
   * A null date or one at epoch zero counts as absent and returns output; a blank formats falls
   * back to the dashed pattern, and formatting uses GlobalConstant.locale.
   */
  public static String checkParam(Date input, String output, String formats) {
    String result = output;
    if ((input != null) && (input.getTime() != 0L)) {
      String format = checkParam(formats, "yyyy-MM-dd");
      result = new SimpleDateFormat(format, GlobalConstant.locale).format(input);
    }
    return result;
  }

  /**
   * Returns 2 for image, 3 for video and 5 for audio extensions, matched case-insensitively on the
   * text after the last dot; everything else, including txt, null and paths whose last dot is at
   * index 0 or 1 such as "a.png", keeps 4.
   */
  public static int getFileType(String path) {
    int fileType = 4;
    String ext = "";
    if ((path != null) && (path.lastIndexOf(".") > 1)) {
      ext = ext + path.substring(path.lastIndexOf(".") + 1);
      ext = ext.toLowerCase();

      if (("png".equals(ext)) || ("jpg".equals(ext)) || 
        ("jpeg".equals(ext)) || ("gif".equals(ext)) || 
        ("bmp".equals(ext)))
      {
        fileType = 2;
      }else if (("avi".equals(ext)) || ("flv".equals(ext)) || 
        ("f4v".equals(ext)) || ("mpg".equals(ext)) || 
        ("mp4".equals(ext)) || ("rmvb".equals(ext)) || 
        ("rm".equals(ext)) || ("mkv".equals(ext)) || 
        ("vob".equals(ext)) || ("ts".equals(ext)) || 
        ("wmv".equals(ext)) || ("3gp".equals(ext)) || 
        ("mpeg".equals(ext)) || ("ram".equals(ext))) {
        fileType = 3;
      }else if (("mp3".equals(ext)) || ("wav".equals(ext)) || ("ogg".equals(ext)) || 
        ("wma".equals(ext)) || ("wave".equals(ext)) || 
        ("midi".equals(ext)) || ("midi".equals(ext)) || ("mp2".equals(ext)) || 
        ("aac".equals(ext)) || ("amr".equals(ext)) || ("ape".equals(ext)) || 
        ("flac".equals(ext)) || ("m4a".equals(ext))) {
        fileType = 5;
      }else if ("txt".equals(ext)) {
        fileType = 4;
      }
    }
    return fileType;
  }
  
  /**
   * Rounds the initial estimate up to a power of two while it is at most 8 (5 becomes 8, 3 becomes
   * 4) and above that up to a multiple of 8 (10 becomes 16). mx is passed as the minimum side
   * length and my as the pixel budget, and -1 disables either bound.
   */
  public static int computeSampleSize(BitmapFactory.Options options, int mx, int my)
  {
    int initialSize = computeInitialSampleSize(options, mx, my);

    int roundedSize = 1;
    if (initialSize <= 8) {
      while (roundedSize < initialSize) {
        roundedSize <<= 1;
      }
    } else {
      roundedSize = (initialSize + 7) / 8 * 8;
    }

    return roundedSize;
  }

  /**
   * lowerBound is the smallest factor that fits the pixel budget and upperBound the largest that
   * keeps both sides at least minSideLength. For a 4000x3000 image with a budget of 1,000,000
   * pixels, lowerBound is ceil(sqrt(12)) = 4; with no side limit 4 is returned, while a side limit
   * of 500 gives upperBound min(8, 6) = 6, which is returned. When the bounds cross, lowerBound
   * wins.
   */
  public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
    double w = options.outWidth;
    double h = options.outHeight;

    int lowerBound = maxNumOfPixels == -1 ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
    int upperBound = minSideLength == -1 ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

    if (upperBound < lowerBound)
    {
      return lowerBound;
    }

    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
      return 1;
    }
    if (minSideLength == -1) {
      return lowerBound;
    }

    return upperBound;
  }
  
  /**
   * Math.random lies in [0, 1), so the rounded result spans 512 to 2700 inclusive.
   */
  public static long getRandomSize()
  {
	  int Min=512;
	  int Max=2700;
	 return Math.round(Math.random()*(Max-Min)+Min);
  }

  /**
   * Location.distanceBetween puts the distance in metres in results[0]; it is returned in
   * kilometres, and as 0 if the call throws.
   */
  public static double calcGeoDistance(double lat1, double lng1, double lat2, double lng2)
  {
    double result = 0.0D;
    try {
      float[] results = new float[3];
      Location.distanceBetween(lat1, lng1, lat2, lng2, results);
      result = results[0];
    } catch (Exception e) {
      result = 0.0D;
    }

    return result / 1000.0D;
  }

  /**
   * new BigDecimal(double) keeps the exact binary value, so 2.675, stored as slightly less, rounds
   * to 2.67 at scale 2.
   */
  public static double RoundDecimal(double dValue, int iDecCnt) {
    BigDecimal objBigD1 = new BigDecimal(dValue);
    // Half-even, so 2.5 at scale 0 gives 2.0 and 3.5 gives 4.0.
    BigDecimal objBigD2 = objBigD1.setScale(iDecCnt, RoundingMode.HALF_EVEN);
    return objBigD2.doubleValue();
  }
  
  /**
   * Input that StringUtils.isBlank reports as blank comes back as ""; values shorter than 6
   * characters are returned unchanged, and longer ones keep only the first and last three
   * characters, so "12345678901" becomes "123***901".
   */
  public static String showMobileStr(String mobile) {
  	String result = "";

  	if (StringUtils.isBlank(mobile)) {
  		mobile = "";
  	} else if (mobile.length() >= 6) {
  		result += mobile.substring(0, 3);
  		result += "***";
  		result += mobile.substring(mobile.length() - 3, mobile.length());

  		mobile = result;
  	}
  	return mobile;
  }
  
  
  // Puts key first, then the existing distinct entries, keeping at most 20 in total.
  public static String addKeyToArray(JSONArray dataArray,String key) throws JSONException{
  	// An empty input array is appended to in place and returned; otherwise a new array is built
  	// and dataArray itself is left unchanged.
  	if(dataArray.length()==0){
  		dataArray.put(key);
  		return dataArray.toString();
  	}else{
  		// A key already present is dropped from its old position, so ["b","a"] with key "a" gives
  		// ["a","b"]. The size cap is checked before each read, so once 20 entries are collected
  		// the rest of the old array is skipped.
  		JSONArray newDataArray =new JSONArray();
  		newDataArray.put(key);
  		ArrayList<String> addedList=new ArrayList<String>();
  		addedList.add(key);
  		int len=dataArray.length();
  		for(int i=0;i<len;i++){
  			if(newDataArray.length()<20){
  			 String copyKey=dataArray.getString(i);
  			 if(!addedList.contains(copyKey)){
  				 addedList.add(copyKey);
  				 newDataArray.put(copyKey);
  			 }
  			}else{
  				break;
  			}
  			
  		}
  		return newDataArray.toString();
  	}
  }
  
}
