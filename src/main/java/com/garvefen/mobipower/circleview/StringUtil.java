/*
 * Static helpers for parsing and query building, with no shared state apart from the hexDigits
 * table. The getJson methods read org.json values and replace a missing or JSON-null entry with a
 * fixed default, and the parseNull methods do the same for Java nulls. Three methods turn bytes
 * into hex digests, and encode percent-encodes CJK characters in a URL. The two boolean-array
 * methods build comma-prefixed id lists, which generateSqlString strips and splices into a query
 * on the muscles table.
 */
package com.garvefen.mobipower.circleview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	public static JSONObject getJsonObject(JSONArray obj,int key) throws JSONException {
		// isNull is true both for an absent index and for a JSON null, so callers get an empty
		// object instead of an exception, while a present non-object value still throws.
		return obj.isNull(key)? new JSONObject() : obj.getJSONObject(key);
	}

	public static String getJsonString(JSONObject obj,String key) throws JSONException {
		return obj.isNull(key)? "" : obj.getString(key);
	}
	
	public static long getJsonLong(JSONObject obj,String key) throws JSONException {
		return obj.isNull(key)? 0: obj.getLong(key);
	}

	public static boolean getJsonBoolean(JSONObject obj,String key) throws JSONException {
		return obj.isNull(key)? false: obj.getBoolean(key);
	}

	public static JSONArray getJsonArray(JSONObject obj,String key) throws JSONException {
		return obj.isNull(key)? new JSONArray(): obj.getJSONArray(key);
	}

	public static int getJsonInt(JSONObject obj,String key) throws JSONException {
		// Unlike getJsonLong, which gives 0, a missing int reads as -1, so callers can tell it
		// apart from a stored 0.
		return obj.isNull(key)? -1: obj.getInt(key);
	}

    /**
     * Null counts as blank, and after trimming any remaining character makes the string not blank,
     * so "  " is blank.
     */
    public static boolean isNotBlank(String draft) {
        if (draft == null) {
            draft = "";
        }
        return draft.trim().length() > 0;
    }

    public static boolean isBlank(String str) {
        return !isNotBlank(str);
    }
    
    public static int parseNull(Integer value) {
        return value == null ? 0 : value.intValue();
    }
    
    /**
     * Only null and the empty string map to 0; whitespace or other non-numeric text makes
     * Double.parseDouble throw NumberFormatException.
     */
    public static double parseNullToDouble(String string){
    	return string == null || string.length() == 0 ? 0 : Double.parseDouble(string);
    }
    
    public static Long parseNull(Long asLong) {
        return asLong == null ? 0 : asLong;
    }
    
    public static String parseNull(CharSequence cs) {
        return cs == null ? "" : cs.toString();
    }

	public static String getByteArraySHA1String(byte[] data) {
		try {
			 byte[] encode = MessageDigest.getInstance("SHA1").digest(data);

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < encode.length; i++) {
				// Pads bytes below 0x10 so each byte gives exactly two digits, e.g. 0x0a becomes
				// "0a" rather than "a"; the 20-byte SHA-1 digest therefore yields 40 characters.
				if ((encode[i] & 0xff) < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(encode[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the SHA1 algorithm is unavailable.
		return null;
	}
	
	//Encode string to md5, upper-cased with a ".jpg" suffix
	public static String encodeByMD5(String originString){  
		if (originString != null){  
			try{  
				//Create MessageDigest object for MD5  
				MessageDigest md = MessageDigest.getInstance("MD5");  
				//message digest bytes in array of byte by byte.  
				byte[] results = md.digest(originString.getBytes());  
				//converts array of bytes into an array of characters.  
				String resultString = byteArrayToHexString(results);
				// The suffix is added before upper-casing, so the result is 32 upper-case hex
				// digits followed by ".JPG"; getBytes here uses the platform default charset.
				resultString = resultString + ".jpg";
				return resultString.toUpperCase();  
			}catch (Exception ex){  
				ex.printStackTrace();  
			}  
		}  
		return null;  
	}  

	//Creating HexaDecimal values for specified bytes  
	public static String byteArrayToHexString(byte[] b){  
		StringBuffer resultSb = new StringBuffer();  
		for (int i = 0; i < b.length; i++){  
			resultSb.append(byteToHexString(b[i]));  
		}  
		return resultSb.toString();  
	}  
	// A Lookup table having values 0 to F for mapping the indices values  
	
	public static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
		"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	// Mapping indices into the lookup table  
	private static String byteToHexString(byte b){  
		int n = b;  
		// Java bytes are signed, so -1 becomes 255 here, and then 255/16=15 and 255%16=15 give
		// "ff".
		if (n < 0)  
			n = 256 + n;  
		int d1 = n / 16;  
		int d2 = n % 16;  
		return hexDigits[d1] + hexDigits[d2];  
	}  
	public static int isStringLessThanMin(String txt, int minLen,boolean isMLFlag){
        int Lenght = txt.length();
        // Returns 1 when txt is shorter than minLen and 0 otherwise; a null txt throws
        // NullPointerException.
        if(Lenght < minLen){
    		return 1;
        }
    	return 0;
	  } 	
	public static String encode(String url) {
		try {
			Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]"); 
			Matcher m = p.matcher(url);
			
			while(m.find()) {
				String tmp = m.group();
				
				// Every occurrence of the matched CJK character is replaced by its UTF-8
				// percent-encoding, three %XX groups per character; the matcher keeps scanning the
				// original string, so a repeated character is found again but has nothing left to
				// replace.
				url = url.replaceAll(tmp, URLEncoder.encode(tmp, "utf-8"));
			}
			return url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	public static String muscleBooleanToString(boolean[] part){
		StringBuffer sb = new StringBuffer();
		// Array index k maps to id k+2, except index 0, which gives id 1, and index 7, which adds
		// both 9 and 2; e.g. [true,false,false,false,false,false,false,true] yields ",1,9,2", and
		// any non-empty result starts with a comma.
		for(int i=2;i<=part.length+1;i++){
			if(part[i-2]){
				if(i == 9){
					sb.append(",").append(i).append(",").append(2);
				}else if(i == 2){
					sb.append(",").append(1);
				}else{
					sb.append(",").append(i);
				}
				
			}
		}
		return sb.toString();
	}
	
	public static String equipBooleanToString(boolean[] equip){
		StringBuffer sb = new StringBuffer();
		// Index k maps to id k+1, so [false,true,true] gives ",2,3".
		for(int i=1;i<=equip.length;i++){
			if(equip[i-1]){
				sb.append(",").append(i);
				
			}
		}
		return sb.toString();
	}
	
	public static String generateSqlString(String part, String equipment){
		String sql = "";
		if(isNotBlank(part)){
			// Drops the leading comma left by the builders above; a lone "," becomes empty and is
			// then treated as blank.
			part = part.substring(1);
		}
		if(isNotBlank(equipment)){
			equipment = equipment.substring(1);
		}
		if(isNotBlank(part) && isNotBlank(equipment)){
			// A value containing a comma is a list and needs in(...), while a single id uses =;
			// e.g. part "1,9,2" with equipment "3" takes the second branch and yields "where part
			// in(1,9,2) and equipment =3".
			if(part.contains(",") && equipment.contains(",")){
				sql = "select * from muscles where part in("+part+") and equipment in ("+equipment+")";
				return sql;
			}
			if(part.contains(",") && !equipment.contains(",")){
				sql = "select * from muscles where part in("+part+") and equipment ="+equipment;
				return sql;
			}
			if(!part.contains(",") && equipment.contains(",")){
				sql = "select * from muscles where part ="+part+ " and equipment in ("+equipment+")";
				return sql;
			}
			if(!part.contains(",") && !equipment.contains(",")){
				sql = "select * from muscles where part ="+part+" and equipment ="+equipment;
				return sql;
			}
		}
		if(isNotBlank(part) && isBlank(equipment)){
			if(!part.contains(",")){
				sql = "select * from muscles where part ="+part;
				return sql;
			}
			if(part.contains(",")){
				sql = "select * from muscles where part in("+part+")";
				return sql;
			}
		}
		if(isNotBlank(equipment) && isBlank(part)){
			if(!equipment.contains(",")){
				sql = "select * from muscles where equipment ="+equipment;
			}
			else if(equipment.contains(",")){
				sql = "select * from muscles where equipment in("+equipment+")";
			}
		}
		// With both inputs blank, the result stays the empty string.
		return sql;
	}
}
