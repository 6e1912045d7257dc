/*
 * Holds the signed-in user in memory. fromLogin reads the "user" object of a server answer by
 * handing it to fromDb. toJsonString writes the same keys back, so the stored text can be read
 * again with fromDb. After creation, only the display and address fields and the avatar can be
 * changed.
 */
package com.zaltero.one.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, as the server sends it ("user" of a login or profile answer) and as it is
 * kept in LoginInfo.extendinfo.
 */
public class ActiveUserInfo {

	private String userid;
	private long uid;
	private String nickname;
	private String realname;
	private String addrdetail;
	private String postcode;
	private String mobile;
	private String avatar;
	private int credits;

	public ActiveUserInfo() {
	}

	/** Reads the "user" object of a server answer. */
	public static ActiveUserInfo fromLogin(JSONObject jresult) throws JSONException {
		// Throws JSONException when the answer has no "user" object.
		return fromDb(jresult.getJSONObject("user"));
	}

	/** Reads the form that toJsonString writes. */
	public static ActiveUserInfo fromDb(JSONObject json) throws JSONException {
		ActiveUserInfo info = new ActiveUserInfo();
		// userid is the only required key, and a missing one throws. Every other key falls back to
		// a default: 0 for uid and credits, and "" for the strings.
		info.userid = json.getString("userid");
		info.uid = json.optLong("uid");
		// optString returns "" for a missing key. A null nickname does not survive a round trip:
		// put with a null value removes the key, so fromDb reads it back as "".
		info.nickname = json.optString("nickname");
		info.realname = json.optString("realname");
		info.addrdetail = json.optString("addrdetail");
		info.postcode = json.optString("postcode");
		info.mobile = json.optString("mobile");
		info.avatar = json.optString("avatar");
		info.credits = json.optInt("credits");
		return info;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userid);
			json.put("uid", uid);
			json.put("nickname", nickname);
			json.put("realname", realname);
			json.put("addrdetail", addrdetail);
			json.put("postcode", postcode);
			json.put("mobile", mobile);
			json.put("avatar", avatar);
			json.put("credits", credits);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getUserid() {
		return userid;
	}

	public long getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getAddrdetail() {
		return addrdetail;
	}

	public void setAddrdetail(String addrdetail) {
		this.addrdetail = addrdetail;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getCredits() {
		return credits;
	}
}
